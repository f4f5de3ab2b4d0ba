/*
 * Coordinates the gallery screen. It owns one GalleryModel that it shares with a history
 * controller and a photo controller, and it broadcasts model changes to registered listeners. load
 * starts both loads, and each completion callback fans out to every listener registered at that
 * moment. The edit, OK and more-button handlers change model state or start the system picker,
 * then notify listeners. The owner is cast to CameraActivity for stat events, so it must be one.
 */
package com.linecorp.selfiecon.camera.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.linecorp.selfiecon.SelfieconConst;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.camera.model.GalleryModel;
import com.linecorp.selfiecon.infra.line.NStatHelper;

import java.util.ArrayList;
import java.util.List;

public class GalleryController {

    /**
     * Listeners are kept in registration order, and duplicates are notified twice. Only listeners
     * added before a load completes receive that load's update.
     */
    private List<GalleryModelChangedListener> galleryModelChangedListeners = new ArrayList<>();
    private Activity owner;
    private GalleryModel model;
    private GalleryHistoryController historyController;
    private GalleryPhotoController photoController;

    public GalleryController(Activity owner) {
        this.owner = owner;
        this.model = new GalleryModel();
        // The history controller receives this controller as well as the shared model, which gives
        // it access to the package-visible notifyHistoryItemsUpdated.
        this.historyController = new GalleryHistoryController(this.owner, this.model, this);
        this.photoController = new GalleryPhotoController(this.owner, this.model);
    }

    public GalleryModel getModel() {
        return model;
    }

    public void load() {
        historyController.loadHistoryListAsync(new GalleryHistoryController.onLoadHistoryListListener() {
            @Override
            public void onLoadCompleted() {
                notifyHistoryItemsUpdated();
            }
        });

        photoController.loadGalleryPhotoList(new GalleryPhotoController.onLoadGalleryListListener() {
            @Override
            public void onLoadCompleted() {
                notifyPhotoItemsUpdated();
            }
        });
    }

    public void registerModelChangedListener(GalleryModelChangedListener listener) {
        this.galleryModelChangedListeners.add(listener);
    }

    public void onClickGalleryEditBtn(View v) {
        // Taps are ignored while the model locks click events; in that case no stat is sent and no
        // mode change happens.
        if (!model.isLockClickEvent()) {
            NStatHelper.sendEvent(((CameraActivity) owner).getModel().isConfirmScreen() ? "tkc" : "tak",
                    "usedphotoeditbutton");
            model.setHistoryEditMode(true);
            notifyEditModeChanged();
        }
    }

    public void onClickGalleryOkBtn(View v) {
        model.setHistoryEditMode(false);
        notifyEditModeChanged();
    }

    public void onClickDeleteHistoryItem(View v, GalleryModel.HistoryItem historyItem) {
        historyController.onClickDeleteHistoryItem(v, historyItem);
    }

    /**
     * The picked image comes back through the owner's onActivityResult under REQUEST_CODE_GALLERY,
     * not through this class.
     */
    public void onClickMoreButton() {
        NStatHelper.sendEvent(((CameraActivity) owner).getModel().isConfirmScreen() ? "tkc" : "tak",
                "camerarollmorebutton");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        owner.startActivityForResult(intent, SelfieconConst.REQUEST_CODE_GALLERY);
    }

    private void notifyEditModeChanged() {
        for (GalleryModelChangedListener listener : galleryModelChangedListeners) {
            listener.notifyEditModeChanged();
        }
    }

    /**
     * Package-visible rather than private, unlike the other notifiers.
     */
    void notifyHistoryItemsUpdated() {
        for (GalleryModelChangedListener listener : galleryModelChangedListeners) {
            listener.notifyHistoryItemsUpdated();
        }
    }

    private void notifyPhotoItemsUpdated() {
        for (GalleryModelChangedListener listener : galleryModelChangedListeners) {
            listener.notifyPhotoItemsUpdated();
        }
    }
}
