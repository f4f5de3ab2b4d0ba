/*
 * Shows the tap-to-focus indicator over the camera preview and turns the tapped point into a focus
 * rectangle in camera driver coordinates. autoFocus starts a cycle: it resets both indicator
 * views, may move them to the tap, and plays a start animation that hands over to a repeating
 * alpha pulse. onAutoFocus then stops the pulse, shows a focused or failed image and schedules a
 * fade-out that ends in clear(). The listeners share a set of started-animation names, so a run
 * cut short by clear() does not go on to its next step.
 */
package com.linecorp.selfiecon.camera.controller.camerasub;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.MathUtils;

import java.util.HashSet;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraFocusController {
    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    private static final String CLEAR_FOCUS_ANIM_NAME = "clear";
    private static final String FAILED_FOCUS_ANIM_NAME = "failed";
    private static final String AUTO_FOCUS_ANIM_NAME = "auto";
    /**
     * Used as the delay before the fade-out is started, as that fade's start offset, and halved as
     * its duration, so the indicator is gone about 2500 ms after onAutoFocus.
     */
    private static final int CLEAR_DELAY = 1000;
    private static final int INITIAL_ALPHA = 255;
    /**
     * Four steps of 32 from 255 land exactly on 127, the value focusingRunnable checks to turn the
     * pulse back up.
     */
    private static final int INITIAL_FOCUSING_DELTA = -32;
    private static final int FOCUSING_INTERVAL = 50;

    private final CameraModel model;
    private final Activity owner;

    private ImageView focusImageView;
    private ImageView focusFailedImageView;
    private View previewLayout;

    /**
     * The view the fade-out animates: the focus image by default and after success, the failed
     * image after a failed focus.
     */
    private ImageView currentActiveImageView;

    public CameraFocusController(Activity owner, CameraModel model, View rootView) {
        this.owner = owner;
        this.model = model;
        this.previewLayout = owner.findViewById(R.id.take_camera_center_preview_layout);

        focusImageView = (ImageView) rootView.findViewById(R.id.take_camera_focus_image_view);
        focusImageView.setVisibility(View.INVISIBLE);

        focusFailedImageView = (ImageView) rootView.findViewById(R.id.take_camera_focus_failed_image_view);
        focusFailedImageView.setVisibility(View.INVISIBLE);

        currentActiveImageView = focusImageView;
    }

    /**
     * Reset to null on each autoFocus, so it stays null when there is no point or focus areas are
     * unsupported.
     */
    private Rect focusRect;

    public Rect getFocusRect() {
        return focusRect;
    }

    private HashSet<String> animationStartedFlags = new HashSet<String>();

    private void setAnimationStartedFlag(String animationName) {
        animationStartedFlags.add(animationName);
    }

    /**
     * True when the named animation is not marked as started; the mark is removed either way, so
     * each start allows at most one follow-up in onAnimationEnd.
     */
    boolean isAnimationCleared(String animationName) {
        boolean cleared = !animationStartedFlags.contains(animationName);
        animationStartedFlags.remove(animationName);
        return cleared;
    }

    public void autoFocus(boolean useAutoFocus, Point point) {
        clear();

        focusRect = null;

        // Centring both views first leaves the indicator in the middle of the preview when no tap
        // position is applied.
        resetLayout();

        if (point != null && model.isFocusAreaSupported()) {
            adjustImageLayout(point, focusImageView);
            adjustImageLayout(point, focusFailedImageView);
            updateFocusRect(point);
        }

        focusImageView.setImageResource(R.drawable.camera_focus_focusing);
        focusImageView.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(owner, R.anim.focusing_started);
        focusImageView.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                setAnimationStartedFlag(AUTO_FOCUS_ANIM_NAME);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Pulses only if the animation ended on its own; if clear() ran, the flag is
                // already gone and nothing follows.
                if (!isAnimationCleared(AUTO_FOCUS_ANIM_NAME)) {
                    focusingRunnable.run();
                }
            }

        });
    }

    private void resetLayout() {
        resetCenterLayoutInParent(focusImageView);
        resetCenterLayoutInParent(focusFailedImageView);
    }

    private void resetCenterLayoutInParent(View view) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
        p.setMargins(0, 0, 0, 0);
        p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    }

    private void adjustImageLayout(Point point, View v) {
        int focusWidth = v.getLayoutParams().width;
        int focusHeight = v.getLayoutParams().height;
        int previewWidth = previewLayout.getWidth();
        int previewHeight = previewLayout.getHeight();

        // Centres the view on the tap but keeps it inside the preview: with a 720-pixel preview
        // and a 120-pixel view, a tap at x=30 gives -30, kept at 0, and x=700 gives 640, kept at
        // 600.
        int left = MathUtils.clamp(point.x - focusWidth / 2, 0, previewWidth - focusWidth);
        int top = MathUtils.clamp(point.y - focusHeight / 2, 0, previewHeight - focusHeight);

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
        p.setMargins(left, top, 0, 0);
        p.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
    }

    private void updateFocusRect(Point point) {
        int focusWidth = focusImageView.getLayoutParams().width;
        int focusHeight = focusImageView.getLayoutParams().height;
        int previewWidth = previewLayout.getWidth();
        int previewHeight = previewLayout.getHeight();

        focusRect = calculateTapArea(focusWidth, focusHeight, 1f, point, previewWidth, previewHeight);
    }

    public void onAutoFocus(boolean focused) {
        // Stops the pulse and restores full alpha; any earlier pending fade is replaced so its
        // delay counts from this result.
        focusImageView.removeCallbacks(focusingRunnable);
        focusImageView.setAlpha(INITIAL_ALPHA);
        focusImageView.removeCallbacks(clearRunnable);
        focusImageView.postDelayed(clearRunnable, CLEAR_DELAY);
        if (focused) {
            currentActiveImageView = focusImageView;
            focusImageView.setImageResource(R.drawable.camera_focus_focused);
        } else {
            currentActiveImageView = focusFailedImageView;
            // Switched before the animation so the later fade acts on the failed view, which
            // replaces the focus image when this animation ends.
            runFailedAnimation();
        }
    }

    private void runFailedAnimation() {
        focusImageView.setImageResource(R.drawable.camera_focus_failed);

        Animation anim = AnimationUtils.loadAnimation(owner, R.anim.focusing_failed);
        focusImageView.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                setAnimationStartedFlag(FAILED_FOCUS_ANIM_NAME);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (!isAnimationCleared(FAILED_FOCUS_ANIM_NAME)) {
                    LOG.debug("runFailedAnimation.onAnimationEnd");
                    focusImageView.setVisibility(View.INVISIBLE);
                    focusFailedImageView.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    /**
     * Flags are emptied before clearAnimation, so any animation end reported after this point is
     * treated as cleared and its listener does nothing.
     */
    public void clear() {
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

    /**
     * Fades the active view from opaque to transparent, then calls clear() to hide both views,
     * unless clear() already ran meanwhile.
     */
    private Runnable clearRunnable = new Runnable() {

        @Override
        public void run() {
            Animation anim = new AlphaAnimation(1, 0);
            anim.setStartOffset(CLEAR_DELAY);
            anim.setDuration(CLEAR_DELAY / 2);
            currentActiveImageView.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setAnimationStartedFlag(CLEAR_FOCUS_ANIM_NAME);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!isAnimationCleared(CLEAR_FOCUS_ANIM_NAME)) {
                        clear();
                    }
                }
            });
        }
    };

    private int alpha = INITIAL_ALPHA;
    private int focusingDelta = INITIAL_FOCUSING_DELTA;

    /**
     * Pulses alpha every 50 ms: 255, 223, 191, 159, 127, then back up by 32 to 255, repeating
     * until onAutoFocus or clear() removes it. The alpha field is not reset between cycles, so a
     * new pulse resumes where the last stopped.
     */
    private Runnable focusingRunnable = new Runnable() {

        @Override
        public void run() {
            // Removing first keeps at most one pending post of this runnable.
            focusImageView.removeCallbacks(focusingRunnable);
            if (alpha == INITIAL_ALPHA) {
                focusingDelta = INITIAL_FOCUSING_DELTA;
            } else if (alpha == 127) {
                focusingDelta = 32;
            }
            alpha += focusingDelta;
            focusImageView.setAlpha(alpha);
            focusImageView.postDelayed(focusingRunnable, FOCUSING_INTERVAL);
        }
    };

    /**
     * Builds a matrix from driver space, rotated 90 degrees, to preview pixels and maps the tap
     * rectangle through its inverse; the preview centre, for example, maps back to driver (0,0).
     * The result is rounded to whole driver units.
     */
    public static Rect calculateTapArea(int focusWidth, int focusHeight, float areaMultiple, Point point, int previewWidth,
            int previewHeight) {
        int areaWidth = (int) (focusWidth * areaMultiple);
        int areaHeight = (int) (focusHeight * areaMultiple);
        int left = MathUtils.clamp(point.x - areaWidth / 2, 0, previewWidth - areaWidth);
        int top = MathUtils.clamp(point.y - areaHeight / 2, 0, previewHeight - areaHeight);

        Matrix matrix = new Matrix();
        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height).
        matrix.postScale(previewWidth / 2000f, previewHeight / 2000f);
        matrix.postTranslate(previewWidth / 2f, previewHeight / 2f);
        matrix.preRotate(90);

        RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);

        // Transform the coordinates to driver's coordinates.
        Matrix effectiveMatrix = new Matrix();
        matrix.invert(effectiveMatrix);
        effectiveMatrix.mapRect(rectF);

        Rect rect = new Rect();
        rectF.round(rect);

        return rect;
    }
}
