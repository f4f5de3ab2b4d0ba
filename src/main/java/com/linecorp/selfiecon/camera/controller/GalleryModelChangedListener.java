/*
 * Empty default handlers for photo, history and edit-mode change notifications, letting a subclass
 * override only those it needs.
 */
package com.linecorp.selfiecon.camera.controller;

public class GalleryModelChangedListener {
    public void notifyPhotoItemsUpdated() {
    }

    public void notifyHistoryItemsUpdated() {
    }

    public void notifyEditModeChanged() {
    }
}
