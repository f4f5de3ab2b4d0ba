/*
 * Drives the bottom button bar of the camera screen: gallery, shutter, next, OK and filter. Each
 * button click is forwarded to the controller's event controller. The layer updates itself only
 * through a CameraModelChangedListener registered in setController, which reads CameraModel to
 * pick the visible buttons, the bar height and the filter icon. setController must be called
 * before any click reaches the buttons, since the controller is null until then.
 */
package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.controller.CameraModelChangedListener;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.CameraTakeUIType;
import com.linecorp.selfiecon.widget.FilterIconView;

/**
 * 카메라의 Bottom에 위치한 버튼 컨트롤을 
 * 
 */
public class CameraBottomButtonsLayer {

    private final CameraModel model;
    private final View rootView;

    private CameraController controller;
    private final Button galleryBtn;
    private final Button shutterBtn;

    private final Button nextBtn;
    private final Button okBtn;

    private final FilterIconView filterBtn;

    public CameraBottomButtonsLayer(Activity owner, View rootView, CameraModel model) {
        this.model = model;
        this.rootView = rootView;
        // Raises the bar above its siblings in the parent so it draws over them.
        rootView.bringToFront();

        // init gallery btn
        galleryBtn = (Button) rootView.findViewById(R.id.take_btn_gallery);
        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGallery();
            }
        });

        // init shutter btn
        shutterBtn = (Button) rootView.findViewById(R.id.take_btn_shoot);
        shutterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShutter();
            }
        });

        nextBtn = (Button) rootView.findViewById(R.id.take_btn_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNext();
            }
        });

        okBtn = (Button) rootView.findViewById(R.id.take_btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOk();
            }
        });

        filterBtn = (FilterIconView) rootView.findViewById(R.id.take_btn_filter);
        filterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickFilter();
            }
        });
        filterBtn.setMode(true);
    }

    public void setController(CameraController controller) {
        this.controller = controller;

        // The listener field is set by its initializer when the object is built, so it is ready to
        // register here.
        controller.getEventController().registerModelChangedListener(listener);
    }

    private void onClickGallery() {
        controller.getEventController().onClickGallery();
    }

    private void onClickShutter() {
        controller.getEventController().onClickShutter();
    }

    private void onClickNext() {
        controller.getEventController().onClickNext();
    }

    private void onClickOk() {
        controller.getEventController().onClickOk();
    }

    private void onClickFilter() {
        // Advances to the next filter and wraps with the modulo: with five filters, id 4 goes back
        // to 0. Both the filter id and fromCamera come from the taken data at the model's
        // handlingIndex.
        controller.getEventController().onFilterSelected(
                (model.getTakenData(model.handlingIndex).filterId + 1) % GLRenderer.FILTERS.length,
                model.getTakenData(model.handlingIndex).fromCamera);
    }

    private void updateFilterBtn() {
        // Keeps the icon in step with the filter of the shot currently being handled.
        filterBtn.setFilterNumber(model.getTakenData(model.handlingIndex).filterId);
    }

    /**
     * 정보를 읽고, UI에 반영하는 메소드.
     */
    private void updateLayoutVisiblity() {
        // On the confirm screen the gallery and shutter buttons hide. OK replaces Next once
        // takenCount equals getStickerFaceCount, e.g. when 3 of 3 faces are taken, and only that
        // branch makes OK clickable in the model. Otherwise the shooting buttons show and both
        // Next and OK hide.
        if (model.isConfirmScreen()) {
            galleryBtn.setVisibility(View.GONE);
            shutterBtn.setVisibility(View.GONE);
            if (model.takenCount == model.getStickerFaceCount()) {
                nextBtn.setVisibility(View.GONE);
                okBtn.setVisibility(View.VISIBLE);
                model.setOkButtonClickable(true);
            } else {
                nextBtn.setVisibility(View.VISIBLE);
                okBtn.setVisibility(View.GONE);
            }
        } else {
            galleryBtn.setVisibility(View.VISIBLE);
            shutterBtn.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.GONE);
            okBtn.setVisibility(View.GONE);
        }
    }

    private void updateLayoutHeight() {
        CameraTakeUIType takeUIType = model.takeUIType;
        boolean isHeadShot = model.stickerModel.isHeadShot();
        // The height depends on the take UI type and on whether the sticker is a head shot.
        int bottomButtonsLayerHeight = takeUIType.getBottomButtonsLayerHeight(isHeadShot);
        /*
         * real layout(BottomButtonsLayer)
         */
        rootView.getLayoutParams().height = bottomButtonsLayerHeight;
    }

    /**
     * Only notifyInitialize also sets the bar height. Mode changes and gallery loads refresh
     * visibility and the icon, and filter changes refresh just the icon.
     */
    private CameraModelChangedListener listener = new CameraModelChangedListener() {

        @Override
        public void notifyInitialize() {
            updateLayoutVisiblity();
            updateLayoutHeight();
            updateFilterBtn();
        }

        @Override
        public void notifyTakeModeChanged() {
            updateLayoutVisiblity();
            updateFilterBtn();
        }

        @Override
        public void notifyGalleryImageLoaded() {
            updateLayoutVisiblity();
            updateFilterBtn();
        }

        @Override
        public void notifySelectedFilterChanged() {
            updateFilterBtn();
        }
    };
}
