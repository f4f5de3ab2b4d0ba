/*
 * Handles the full-resolution picture callback. Empty data is reported as a fatal camera error.
 * Otherwise a save command is queued on the shared save executor, where populateTargetImage
 * decodes the picture and rotates and mirrors it.
 */
package com.linecorp.selfiecon.camera.controller.camerasub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;

import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.view.CameraTakeUILayer;
import com.linecorp.selfiecon.utils.concurrent.HandySerialAsyncTaskEx;

import jp.quatenex.android.commons.AppConfig;

public class CameraTakePictureCallback extends CameraTakeCallback implements Camera.PictureCallback {
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (AppConfig.isDebug()) {
            LOG.info("onPictureTaken");
        }

        // Empty data is fatal: view and model are reset before the error is reported, and no
        // command is queued.
        if (data == null || data.length == 0) {
            controller.resetViewAndModel();
            controller.onCameraFatalError(new RuntimeException("onPictureTaken, data is empty"));
            return;
        }

        // Passing true makes the command read ISO straight from these picture bytes instead of
        // from a re-encoded bitmap.
        HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new SingleShotSaveCommand(data, true));
        task.executeOnExecutor(SAVE_SINGLE_EXECUTOR);
    }

    public CameraTakePictureCallback(Activity owner, CameraModel model, CameraTakeUILayer takeOverlay,
                                     CameraController controller, int deviceOrientation) {
        super(owner, model, takeOverlay, controller, deviceOrientation);
    }

    @Override
    protected Bitmap populateTargetImage(byte[] data, final int effectiveOrientation,
            boolean needToRotateTargetImage) {
        Bitmap targetImage = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // The picture bytes are decoded directly at ARGB_8888. BitmapFactory returns null for
            // undecodable data, and makeTargetImage then turns that into a null result.
            Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length, option);

            // With rotation 0, only the front-camera mirroring in makeTargetImage still applies.
            int rotation = needToRotateTargetImage ? effectiveOrientation : 0;
            targetImage = makeTargetImage(picture, rotation);


        } catch (Exception ex) {
            Log.w("hh", ex);
        }

        return targetImage;
    }
}
