/*
 * Shows or hides a view either at once or with a fade, and the fade's listener sets the final
 * visibility and the shared AnimatingAware flag. start first clears any running animation on the
 * view. It then either applies the visibility directly or fades from 0 to 1 alpha when showing and
 * from 1 to 0 when hiding.
 */
package com.linecorp.selfiecon.utils.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AlphaAnimationUtils {

    public static final int FADE_IN_DURATION = 200;
    public static final int FADE_OUT_DURATION = 200;

    public static void start(View v, int visible, boolean withAnim) {
        start(v, visible, withAnim, FADE_IN_DURATION);
    }

    public static void start(View v, int visible, boolean withAnim, int duration) {
        v.clearAnimation();
        if (withAnim == false) {
            v.setVisibility(visible);
        } else {
            startAnimation(v, visible, duration);
        }
    }

    private static void startAnimation(View v, int visible, int duration) {
        // A view that is not visible and is asked to stay hidden gets no animation, and its
        // current visibility is left unchanged.
        if (v.getVisibility() == View.VISIBLE || visible == View.VISIBLE) {
            final AlphaAnimation alphaAnim;


            alphaAnim = new AlphaAnimation(
                    (visible == View.VISIBLE) ? 0.0f : 1.0f,
                    (visible == View.VISIBLE) ? 1.0f : 0.0f);
            alphaAnim.setDuration(duration);
            alphaAnim.setAnimationListener(new AlphaAnimationListener(visible, v));
            v.startAnimation(alphaAnim);
        }
    }

    private static final class AlphaAnimationListener implements Animation.AnimationListener {
        private final int visible;
        private final View view;

        private AlphaAnimationListener(int visible, View view) {
            this.visible = visible;
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Comparing with view.getAnimation() makes callbacks from a fade that has since been
            // cleared or replaced do nothing, so an old listener cannot change visibility.
            if(view.getAnimation() == animation) {
                AnimatingAware.setAnimating(true);
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if(view.getAnimation() == animation) {
                // Every hide request ends as GONE, even when INVISIBLE was passed.
                view.setVisibility(visible == View.VISIBLE ? View.VISIBLE : View.GONE);
                AnimatingAware.setAnimating(false);

            }
        }
    }

}
