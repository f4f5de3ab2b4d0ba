/*
 * Runs the brightness slider of the camera screen. The seek bar's progress of 0..60 is mapped to a
 * brightness of -1..1. That value is sent to the controller's event controller while dragging and
 * again when the touch ends. The layer's visibility and opacity follow the model's brightness
 * seek-bar state, refreshed through a CameraModelChangedListener registered in setController.
 * setController must be called before the user touches the slider.
 */
package com.linecorp.selfiecon.camera.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.SeekBar;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.controller.CameraModelChangedListener;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.widget.TolerantOnSeekBarChangeListener;

import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

public class CameraColorAdjustLayer {
    private static final LogObject LOG = LogTag.LOG_CAMERA;

    /**
     * Midpoint of the slider and also the divisor of the mapping, so progress 30 means brightness
     * 0.
     */
    public static final int DEFAULT_PROGRESS = 30;
    private static final int DEFAULT_PROGRESS_SNAPPING_TOLERANT = 2;

    private final CameraModel model;

    private CameraController controller;

    private final Activity owner;

    private final View rootView;

    private SeekBar brightnessSeekBar;

    public CameraColorAdjustLayer(Activity owner, View rootView, CameraModel model) {
        this.owner = owner;
        this.rootView = rootView;
        this.model = model;
        initBrightnessSeekBar(rootView);
    }

    public void setController(CameraController controller) {
        this.controller = controller;
        controller.getEventController().registerModelChangedListener(listener);
    }

    private void initBrightnessSeekBar(View brightnessLayer) {
        brightnessSeekBar = (SeekBar) brightnessLayer.findViewById(R.id.brightness_seekbar);

        // GPUImage의 경우 Brightness 값이 -1.0 에서 1.0 의 값을 가진다.
        brightnessSeekBar.setMax(DEFAULT_PROGRESS * 2);
        // Starting at the midpoint matches the model brightness of 0 set next.
        brightnessSeekBar.setProgress(DEFAULT_PROGRESS);
        model.brightness = 0f;

        SeekBar.OnSeekBarChangeListener sbl = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Uses the same mapping as while dragging: progress 45 gives (45-30)/30 = 0.5, and
                // progress 0 gives -1. The final value is reported, then onTabTakeLayer is sent.
                float brightness = ((float) seekBar.getProgress() - DEFAULT_PROGRESS) / DEFAULT_PROGRESS;
                controller.getEventController().onBrightnessChangeFinished(brightness);
                controller.getEventController().onTabTakeLayer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LOG.verbose("onProgressChanged:" + progress);

                // Any progress change marks the slider as fully shown before the new brightness
                // goes out.
                model.setBrightnessSeekBarState(CameraModel.BRIGHT_SEEKBAR_STATE.SHOW);

                float brightness = ((float) seekBar.getProgress() - DEFAULT_PROGRESS) / DEFAULT_PROGRESS;
                controller.getEventController().onBrightnessChanged(brightness);
            }
        };

        // The events reach sbl through TolerantOnSeekBarChangeListener, configured with the
        // midpoint 30 and a tolerance of 2.
        TolerantOnSeekBarChangeListener tolerantBritnessChangeListener = new TolerantOnSeekBarChangeListener(sbl);
        tolerantBritnessChangeListener.setSnapping(DEFAULT_PROGRESS, DEFAULT_PROGRESS_SNAPPING_TOLERANT);
        brightnessSeekBar.setOnSeekBarChangeListener(tolerantBritnessChangeListener);
    }

    private CameraModelChangedListener listener = new CameraModelChangedListener() {

        @Override
        public void notifyInitialize() {
            notifyShowBrightnessSeekBar();
        }

        @Override
        public void notifyTakeModeChanged() {
            notifyShowBrightnessSeekBar();
            // A new take mode, like a newly loaded gallery image below, puts the slider back at
            // the midpoint.
            brightnessSeekBar.setProgress(DEFAULT_PROGRESS);
        }

        @Override
        public void notifyBrightnessChanged() {
            notifyShowBrightnessSeekBar();
        }

        @Override
        public void notifyGalleryImageLoaded() {
            notifyShowBrightnessSeekBar();
            brightnessSeekBar.setProgress(DEFAULT_PROGRESS);
        }

        @Override
        public void notifyShowBrightnessSeekBar() {

            // SHOW draws the slider opaque, SHOW_WITH_ALPHA draws it at alpha 128 of 255, and HIDE
            // removes the layer from layout. Any other state fails the assertion and throws.
            switch (model.getBrightnessSeekBarState()) {

                case SHOW:
                    setAlpha(255);
                    rootView.setVisibility(View.VISIBLE);
                    break;

                case SHOW_WITH_ALPHA:
                    setAlpha(128);
                    rootView.setVisibility(View.VISIBLE);
                    break;

                case HIDE:
                    rootView.setVisibility(View.GONE);
                    break;

                default:
                    Assert.fail();
            }
        }

        private void setAlpha(int alpha) {

            // The casts assume the track resource is a GradientDrawable and the thumb a
            // BitmapDrawable; other types throw ClassCastException. Both drawables are fetched and
            // set anew on each call.
            GradientDrawable mid2 = (GradientDrawable) owner.getResources().getDrawable(
                    R.drawable.selfiecon_shape_take_btn_luminosity_track);
            mid2.setAlpha(alpha);
            brightnessSeekBar.setProgressDrawable(mid2);

            BitmapDrawable bitmapDrawable = (BitmapDrawable) owner.getResources().getDrawable(
                    R.drawable.take_icon_slider_bright);

            bitmapDrawable.setAlpha(alpha);
            brightnessSeekBar.setThumb(bitmapDrawable);
        }
    };
}
