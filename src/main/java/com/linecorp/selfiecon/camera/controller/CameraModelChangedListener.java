/*
 * Base listener for camera-screen changes whose callbacks all do nothing, so a subclass overrides
 * only the events it needs and registers with CameraEventController.
 */
package com.linecorp.selfiecon.camera.controller;

public class CameraModelChangedListener {
    public void notifyHairShapeSelected() {
    }

    public void notifyFaceShapeSelected() {
    }

    public void notifyBrightnessChanged() {
    }

    public void notifyBrightnessChangeFinished() {
    }

    public void notifyThumbStickerCreated() {
    }

    public void notifyThumbStickerDownloaded() {
    }

    public void notifyGalleryImageLoaded() {
    }

    public void notifyInitialize() {
    }

    public void notifyPictureTaken() {
    }

    public void notifyTakeModeChanged() {
    }

    public void notifySelectedFilterChanged() {
    }

    public void notifyFilterChanged() {
    }

    public void notifyTakenFinished() {
    }

    public void notifyHeadShotShapeVisibleChanged() {
    }

    public void notifyShowBrightnessSeekBar() {
    }

    /**
     * Called by CameraEventController after the sticker edit screen has been started.
     */
    public void notifyCameraDataSaved() {
    }
}
