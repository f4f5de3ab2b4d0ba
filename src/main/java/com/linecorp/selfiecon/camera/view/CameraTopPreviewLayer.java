/*
 * Keeps the sticker image above the preview current from model notifications: setController
 * registers a listener with the controller's event controller, and each of its three callbacks
 * (initialise, thumb sticker created, thumb sticker downloaded) redraws the image from the model.
 * The view is filled only by those callbacks, so setController has to run before the controller
 * announces initialisation.
 */
package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.controller.CameraModelChangedListener;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

/**
 * The sticker being made, above the preview: its thumbnail until a shot has been made into a
 * preview sticker, then that preview.
 */
public class CameraTopPreviewLayer {

    private final CameraModel model;

    private CameraController controller;

    private final ImageView stickerThumb;

    public CameraTopPreviewLayer(Activity owner, View rootView, CameraModel model) {
        this.model = model;
        stickerThumb = (ImageView) rootView.findViewById(R.id.camera_sticker_thumb);
    }

    public void setController(CameraController controller) {
        this.controller = controller;
        controller.getEventController().registerModelChangedListener(listener);
    }

    /**
     * A preview bitmap in the model takes precedence; while the model returns null, the image
     * loader fills the same view from the sticker's thumbnail URL, using the sticker's loader
     * type.
     */
    private void updateStickerThumb() {
        Bitmap previewBitmap = model.getTopStickerPreviewBitmap();
        if (previewBitmap != null) {
            stickerThumb.setImageBitmap(previewBitmap);
        } else {
            StickerModel stickerModel = model.stickerModel;
            SelficonImageLoader.displayImage(stickerModel.getThumbnailImageLoaderType(), stickerModel.getThumbnailImageUrl(),
                    stickerThumb);
        }
    }

    private CameraModelChangedListener listener = new CameraModelChangedListener() {

        @Override
        public void notifyInitialize() {
            updateStickerThumb();
        }

        @Override
        public void notifyThumbStickerCreated() {
            updateStickerThumb();
        }

        @Override
        public void notifyThumbStickerDownloaded() {
            updateStickerThumb();
        }
    };
}
