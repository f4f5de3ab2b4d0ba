/*
 * Slides views in or out along one axis, or shifts them by a pixel offset. Each time, one
 * translate animation is wrapped in a set whose listener raises the shared AnimatingAware flag at
 * start. That listener clears the flag at the end before passing only the end event to an optional
 * caller listener. Show and hide slides move by the view's own size: showing starts one full width
 * or height away and ends in place, and hiding goes the other way. The shorter overloads fill in
 * the axis and the 500 ms default.
 */
package com.linecorp.selfiecon.utils.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class TranslateAnimationUtils {


    public static final int ANI_DURATION = 500;

    enum DIRECTION {
        HORIZONTAL,
        VERTICAL
    }

    public static void startHorizontal(final View v, int visible, boolean withAnim, Animation.AnimationListener listener) {
        startDirection(v,visible,withAnim,DIRECTION.HORIZONTAL,listener);
    }

    public static void startVertical(final View v, int visible, boolean withAnim, Animation.AnimationListener listener) {
        startDirection(v,visible,withAnim,DIRECTION.VERTICAL,listener);
    }

    public static void startVertical(final View v, int visible, boolean withAnim, Animation.AnimationListener listener, int duration) {
        startDirection(v,visible,withAnim,DIRECTION.VERTICAL,listener,duration);
    }

    /**
     * Uses ANI_DURATION when no duration is given.
     */
    public static void startDirection(final View v, int visible, boolean withAnim, DIRECTION direction, Animation.AnimationListener listener) {
        startDirection(v,visible,withAnim,direction,listener,ANI_DURATION);
    }

    public static void startDirection(final View v, int visible, boolean withAnim, DIRECTION direction, final Animation.AnimationListener listener, int duration) {
        // Without animation the visibility is applied at once and the listener is never called.
        if (withAnim == false) {
            v.setVisibility(visible);
        } else {
            final TranslateAnimation transAnim;
            // Vertical slides move only along Y and horizontal slides only along X;
            // RELATIVE_TO_SELF 1.0 is one full view height or width, so a shown view enters from
            // below or from the right and a hidden one leaves that way.
            if(direction == DIRECTION.VERTICAL) {
                transAnim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, (visible == View.VISIBLE) ? 1.0f : 0.0f,
                        Animation.RELATIVE_TO_SELF, (visible == View.VISIBLE) ? 0.0f : 1.0f);
            } else {
                transAnim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, (visible == View.VISIBLE) ? 1.0f : 0.0f,
                        Animation.RELATIVE_TO_SELF, (visible == View.VISIBLE) ? 0.0f : 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            }

            // The view is made visible before starting so the slide is drawn even when the view
            // starts out hidden.
            v.setVisibility(View.VISIBLE);
            AnimationSet animSet = new AnimationSet(true);
            animSet.addAnimation(transAnim);
            animSet.setDuration(duration);
            // Only onAnimationEnd is passed on; the caller's start and repeat callbacks are never
            // called.
            animSet.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    AnimatingAware.setAnimating(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The flag is cleared before the caller's end callback runs, so that callback
                    // already sees isAnimating() return false.
                    AnimatingAware.setAnimating(false);
                    if(listener != null)
                        listener.onAnimationEnd(animation);
                }

            });

            v.startAnimation(animSet);
            // The target visibility is set right after the animation starts rather than at its
            // end, so during a hide the view already reports the hidden state while the slide is
            // still drawing.
            v.setVisibility(visible);
        }
    }

    /**
     * Slides along Y from startOffset to endOffset pixels, measured from the view's laid-out
     * position, over the fixed ANI_DURATION; without fill-after, the view draws back at its layout
     * position when done.
     */
    public static void startVerticalOffset(final View v, int startOffset, int endOffset, final Animation.AnimationListener listener) {
        final TranslateAnimation transAnim;
        transAnim = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, startOffset,
                Animation.ABSOLUTE, endOffset);
        // The view is made visible for the slide and is left visible afterwards.
        v.setVisibility(View.VISIBLE);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);
        animSet.setDuration(ANI_DURATION);
        animSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                AnimatingAware.setAnimating(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnimatingAware.setAnimating(false);
                if(listener != null)
                listener.onAnimationEnd(animation);
            }

        });
        v.startAnimation(animSet);
    }
    
    public static void startHorizontalOffset(final View v, int offset, Animation.AnimationListener listener) {
        startHorizontalOffset(v, offset, listener, ANI_DURATION);
    }
    
    /**
     * Slides along X from the view's place to offset pixels, so a negative offset moves it left;
     * like the vertical offset slide, it drops the transform at the end.
     */
    public static void startHorizontalOffset(final View v, int offset, final Animation.AnimationListener listener, int duration) {
        final TranslateAnimation transAnim;
        transAnim = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, offset,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f);
        v.setVisibility(View.VISIBLE);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);
        animSet.setDuration(duration);
        animSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                AnimatingAware.setAnimating(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnimatingAware.setAnimating(false);
                if(listener != null)
                listener.onAnimationEnd(animation);
            }

        });
        v.startAnimation(animSet);
    }
}
