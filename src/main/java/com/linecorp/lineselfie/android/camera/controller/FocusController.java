/*
 * Draws the tap-to-focus indicator over the camera preview. autoFocus moves two image views to the
 * touched point, computes the focus rectangle, and plays a start animation that turns into an
 * alpha pulse. onAutoFocus stops the pulse and shows either the focused or the failed state, and a
 * delayed runnable then fades the active view and calls clear(). Each animation listener records a
 * start flag in animationStartedFlags and acts in onAnimationEnd only if that flag is still there;
 * clear() empties the set, so the follow-up step of an interrupted animation is dropped. Every
 * method touches views or posts to them, so calls belong on the UI thread.
 */
package com.linecorp.lineselfie.android.camera.controller;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.camera.model.CameraModel;
import com.linecorp.lineselfie.android.camera.view.CameraView;
import com.linecorp.lineselfie.android.helper.FocusUtil;

import java.util.HashSet;

import jp.quatenex.android.commons.lang.LogObject;

public class FocusController {

    private static final LogObject LOG = new LogObject("FocusController");

    /**
     * Used twice: as the post delay in onAutoFocus and as the start offset of the fade in
     * clearRunnable.
     */
    private static final int CLEAR_DELAY = 1000;

    private static final String FAILED_FOCUS_ANIM_NAME = "failed";
    private static final String AUTO_FOCUS_ANIM_NAME = "auto";
    private static final String CLEAR_FOCUS_ANIM_NAME = "clear";

    private View previewLayout;
    private ImageView focusImageView;
    private ImageView focusFailedImageView;
    private ImageView currentActiveImageView;
    private Activity owner;
    private CameraModel model;

    /**
     * Holds the animation names whose onAnimationStart has fired and whose end has not yet been
     * consumed; being a set, a repeated start leaves a single entry.
     */
    private HashSet<String> animationStartedFlags = new HashSet<String>();

    /** FOR AUTO FOCUS */
    private Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted CLEAR_DELAY ms after onAutoFocus, and the fade waits another CLEAR_DELAY
            // before running for 500 ms, so with 1000 ms the indicator is gone about 2500 ms after
            // the focus result.
            Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setStartOffset(CLEAR_DELAY);
            fadeOutAnimation.setDuration(500);

            // Fades whichever view onAutoFocus chose: the focus view on success, the failed view
            // otherwise.
            currentActiveImageView.startAnimation(fadeOutAnimation);

            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    setAnimationStartedFlag(CLEAR_FOCUS_ANIM_NAME);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end step runs only if clear() has not emptied the flags since the fade
                    // started.
                    if (isAnimationCleared(CLEAR_FOCUS_ANIM_NAME) == false) {
                        clear();
                    }
                }
            });
        }
    };

    /**
     * Stays null when autoFocus got no point or the model reports no focus-area support, so
     * callers must accept null.
     */
    private Rect focusRect;

    public Rect getFocusRect() {
        return focusRect;
    }

    private static final int INITIAL_FOCUSING_DELTA = -32;
    private static final int INITIAL_ALPHA = 255;
    private int alpha = INITIAL_ALPHA;
    private int focusingDelta = INITIAL_FOCUSING_DELTA;
    private static final int FOCUSING_INTERVAL = 50;

    private Runnable focusingRunnable = new Runnable() {
        @Override
        public void run () {
            // Removing before re-posting keeps at most one tick queued, even when run() is called
            // directly while another tick is pending.
            focusImageView.removeCallbacks(focusingRunnable);

            // Each tick moves alpha by 32 between 255 and 127: 255, 223, 191, 159, 127, then 159 …
            // 255 again, so a full cycle is 8 ticks, or 400 ms at 50 ms each. The equality checks
            // only work because 255 - 127 = 128 is exactly four steps; with other constants alpha
            // would pass both bounds and never turn around.
            if (alpha == 255) {
                focusingDelta = -32;
            } else if (alpha == 127) {
                focusingDelta = 32;
            }

            alpha += focusingDelta;
            focusImageView.setAlpha(alpha);
            focusImageView.postDelayed(focusingRunnable, FOCUSING_INTERVAL);
        }
    };

    /// METHODS ///////////////////////////

    public FocusController(Activity owner, CameraModel model, CameraView view) {
        // Views are looked up in the activity's layout, so the content view must be set before
        // construction; both indicators start hidden.
        this.owner = owner;
        this.model = model;

        this.previewLayout = owner.findViewById(R.id.camera_center_preview_layout);

        this.focusImageView = (ImageView) owner.findViewById(R.id.camera_focus_image_view);
        this.focusImageView.setVisibility(View.INVISIBLE);

        this.focusFailedImageView = (ImageView) owner.findViewById(R.id.camera_focus_failed_image_view);
        this.focusFailedImageView.setVisibility(View.INVISIBLE);

        this.currentActiveImageView = focusImageView;
    }

    private void setAnimationStartedFlag(String purpose) {
        animationStartedFlags.add(purpose);
    }

    /**
     * Returns true when the flag is absent, meaning clear() ran after the start or the start never
     * fired, and removes the flag either way so one start answers one end.
     */
    boolean isAnimationCleared (String purpose) {
        boolean ret = false;

        if (animationStartedFlags.contains(purpose) == false) {
            ret = true;
        }

        animationStartedFlags.remove(purpose);
        return ret;
    }

    public void autoFocus(boolean manualFocus, Point point) {

        // clear() cancels pending fades and pulses first; resetLayout then recenters both views,
        // and a supported touch moves them off center.
        clear();

        this.focusRect = null;

        resetLayout();

        // Without a point or focus-area support the indicator stays centred and focusRect stays
        // null.
        if (point != null && model.isFocusAreaSupported()) {
            // Touched by user
            adjustImageLayout(point, focusImageView);
            adjustImageLayout(point, focusFailedImageView);

            updateFocusRect(point);
        }

        /// Start Animation
        focusImageView.setImageResource(R.drawable.camera_focus_focusing);
        focusImageView.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(owner, R.anim.focusing_started);
        focusImageView.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                setAnimationStartedFlag(AUTO_FOCUS_ANIM_NAME);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isAnimationCleared(AUTO_FOCUS_ANIM_NAME) == false) {
                    // The pulse begins only when the start animation ends without an intervening
                    // clear().
                    focusingRunnable.run();
                }
            }
        });
    }

    private void resetLayout() {
        resetRelativeLayoutParentInCenter(focusImageView);
        resetRelativeLayoutParentInCenter(focusFailedImageView);
    }

    private void resetRelativeLayoutParentInCenter(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    }

    private void adjustImageLayout(Point point, View v) {
        // Reads the declared layout size, so both views need fixed pixel sizes; WRAP_CONTENT (-2)
        // or MATCH_PARENT (-1) would give wrong offsets.
        int focusImageWidth = v.getLayoutParams().width;
        int focusImageHeight = v.getLayoutParams().height;
        int previewWidth = previewLayout.getWidth();
        int previewHeight = previewLayout.getHeight();
        // Bounds passed are 0 and preview size minus image size: for a 100-pixel view in a
        // 720-pixel preview that is 0..620, and a tap at x = 20 gives the candidate 20 - 50 = -30.
        int left = FocusUtil.clamp(point.x - focusImageWidth / 2, 0, previewWidth - focusImageWidth);
        int top = FocusUtil.clamp(point.y - focusImageHeight / 2, 0, previewHeight - focusImageHeight);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.setMargins(left, top, 0, 0);

        /// reset center align
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
    }

    private void updateFocusRect(Point point) {
        int focusImageWidth = focusImageView.getLayoutParams().width;
        int focusImageHeight = focusImageView.getLayoutParams().height;
        int previewWidth = previewLayout.getWidth();
        int previewHeight = previewLayout.getHeight();

        // The rectangle is sized like the indicator (scale 1f) around the tap, within the
        // preview's size.
        focusRect = FocusUtil.calculateTapArea(focusImageWidth, focusImageHeight, 1f, point, previewWidth, previewHeight);
    }

    public void onAutoFocus(final boolean success) {
        // Stops the pulse and restores full opacity before showing the result, so the result image
        // is not left half-transparent.
        focusImageView.removeCallbacks(focusingRunnable);

        focusImageView.setAlpha(INITIAL_ALPHA);

        focusImageView.removeCallbacks(clearRunnable);
        // Removing first keeps a single pending fade when results arrive more than once.
        focusImageView.postDelayed(clearRunnable, CLEAR_DELAY);

        if (success) {
            currentActiveImageView = focusImageView;
            focusImageView.setImageResource(R.drawable.camera_focus_focused);

        } else {
            currentActiveImageView = focusFailedImageView;
            // On failure the fade targets the failed view, which runFailedAnimation makes visible
            // when its own animation ends.
            runFailedAnimation();
        }
    }

    private void runFailedAnimation() {
        focusImageView.setImageResource(R.drawable.camera_focus_failed);

        Animation anim = AnimationUtils.loadAnimation(owner, R.anim.focusing_failed);
        focusImageView.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                setAnimationStartedFlag(FAILED_FOCUS_ANIM_NAME);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isAnimationCleared(FAILED_FOCUS_ANIM_NAME) == false) {
                    LOG.debug("runFailedAnimation.onAnimationEnd");
                    // The failed drawable is played on the focus view first, then swapped for the
                    // dedicated failed view.
                    focusImageView.setVisibility(View.INVISIBLE);
                    focusFailedImageView.setVisibility(View.VISIBLE);

                }
            }
        });
    }

    public void clear() {
        // Flags are emptied before clearAnimation so that any end callback delivered afterwards
        // finds no flag and skips its follow-up step.
        animationStartedFlags.clear();

        currentActiveImageView = focusImageView;

        focusImageView.clearAnimation();
        focusFailedImageView.clearAnimation();

        focusImageView.setAlpha(INITIAL_ALPHA);

        focusImageView.removeCallbacks(clearRunnable);
        focusImageView.removeCallbacks(focusingRunnable);

        focusImageView.setVisibility(View.INVISIBLE);
        focusFailedImageView.setVisibility(View.INVISIBLE);
    }
}
