package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.controller.CameraModelChangedListener;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;

import de.greenrobot.event.EventBus;

/**
 * The cancel button and the front/back camera switch above the preview.
 */
public class CameraTopButtonsLayer {

    private final CameraModel model;

    private CameraController controller;

    private final View backBtn;
    private final View switchBtn;

    /**
     * The switch goes through controller, so setController must run before it can be clicked.
     */
    public CameraTopButtonsLayer(Activity owner, View rootView, CameraModel model) {
        this.model = model;

        // Cancel takes the same path as the back key (CameraActivity handles the event).
        backBtn = rootView.findViewById(R.id.camera_top_back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new EventBusType.CancelTakeEvent());
            }
        });

        switchBtn = rootView.findViewById(R.id.take_switch_btn);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.switchCamera();
            }
        });
    }

    public void setController(CameraController controller) {
        this.controller = controller;
        controller.getEventController().registerModelChangedListener(listener);
    }

    /**
     * The camera can only be switched while shooting, not on the confirm screen.
     */
    private void updateSwitchBtn() {
        switchBtn.setVisibility(model.isConfirmScreen() ? View.INVISIBLE : View.VISIBLE);
    }

    private CameraModelChangedListener listener = new CameraModelChangedListener() {

        @Override
        public void notifyInitialize() {
            updateSwitchBtn();
        }

        @Override
        public void notifyTakeModeChanged() {
            updateSwitchBtn();
        }

        @Override
        public void notifyGalleryImageLoaded() {
            updateSwitchBtn();
        }
    };
}
