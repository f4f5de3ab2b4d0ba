/*
 * Moves and scales a view from one rectangle to another in a single animation set and keeps the
 * end transform after it finishes. Start and end events are passed on to an optional caller
 * listener.
 */
package com.linecorp.selfiecon.utils.anim;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class TransScaleAnimationUtils {

    private static final int ANIM_DURATION = 300;


    public static void start(View v, Rect startRect, Rect endRect, final Animation.AnimationListener listener) {
        start(v, startRect, endRect, ANIM_DURATION, listener);
    }
    public static void start(View v, Rect startRect, Rect endRect, int duration, final Animation.AnimationListener listener) {
        // The factor comes from widths only and is used on both axes, so height follows width; for
        // example, a 100-wide start and a 200-wide end give 2.0. A start width of zero makes the
        // division non-finite.
        float scale = ((float) endRect.width()) / startRect.width();
        AnimationSet animation = new AnimationSet(true);

        TranslateAnimation transAnimation = new TranslateAnimation(startRect.left, endRect.left, startRect.top, endRect.top);
        // No pivot is given, so scaling is about the view's top-left origin, and the translation
        // uses the rects' left and top as absolute pixel deltas.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, scale, 1, scale);

        animation.addAnimation(scaleAnimation);
        animation.addAnimation(transAnimation);
        // Fill before and fill after hold the start transform before the first frame and the end
        // transform afterwards, so the view keeps drawing at endRect until its animation is
        // cleared.
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setDuration(duration);

        // The caller's start and end callbacks are called only when listener is non-null.
        animation.setAnimationListener(
                new EndAnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (listener != null) {
                            listener.onAnimationStart(animation);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
        v.startAnimation(animation);
    }


}
