/*
 * Starts scale animations on a view about its own center, either one way from full size to a given
 * factor or out and back again.
 */
package com.linecorp.selfiecon.utils.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ScaleAnimationUtils {

    static final int ANI_DURATION = 500;


    enum PIVOT {
        LEFT_TOP, CENTER_TOP, RIGHT_TOP,
        LEFT_CENTER, CENTER_CENTER, RIGHT_CENTER,
        LEFT_BOTTOM, CENTER_BOTTOM, RIGHT_BOTTOM,

    }

    public static void startScale(final View v, float value, Animation.AnimationListener listener, int duration) {
        // Both pivots are 0.5 relative to the view itself, so the view grows or shrinks around its
        // center; without fill-after, the view draws at its normal size once the animation ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, value, 1, value, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setAnimationListener(listener);
        v.startAnimation(scaleAnimation);
    }


    public static void startScaleAndRevert(final View v, float value, Animation.AnimationListener listener, int duration) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, value, 1, value, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The animation plays forward once and then reversed once (repeat count 1), so each leg
        // gets half the duration and the round trip lasts duration; for example, 500 gives two 250
        // ms legs.
        scaleAnimation.setDuration(duration / 2);
        scaleAnimation.setAnimationListener(listener);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(1);
        v.startAnimation(scaleAnimation);
    }



}
