package com.linecorp.selfiecon.utils.anim;

import android.view.animation.Animation;

/**
 * An AnimationListener for when only the end matters; start and repeat do nothing unless
 * overridden.
 */
public abstract class EndAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
