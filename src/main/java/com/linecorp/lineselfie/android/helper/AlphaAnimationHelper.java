/*
 * Shows or hides a view either at once or with an alpha fade, and keeps the AnimatingAwareHelper
 * flag true while a fade runs. Hiding always ends in View.GONE. A fade's listener applies the
 * final visibility only if its animation is still the one attached to the view.
 */
package com.linecorp.lineselfie.android.helper;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AlphaAnimationHelper {

	public static final int FADE_IN_DURATION = 100;
	public static final int FADE_OUT_DURATION = 300;

	public static void show(View v, boolean show, boolean animation) {
		int duration = show ? FADE_IN_DURATION : FADE_OUT_DURATION;
		show(v, show, animation, duration);
	}

	public static void show(View v, boolean show, boolean animation, int duration) {
		// Cancels any running fade first, so the newest call wins and the replaced animation's
		// listener ignores its own callbacks.
		v.clearAnimation();
		if (!animation) {
			v.setVisibility(show ? View.VISIBLE : View.GONE);
		} else {
			startAnimation(v, show, duration);
		}
	}

	private static void startAnimation(View v, boolean show, int duration) {
		// A fade-out is skipped when the view is not visible, leaving INVISIBLE or GONE as it was;
		// a fade-in always runs, from alpha 0 to 1.
		if (show || v.getVisibility() == View.VISIBLE) {
			Animation anim = new AlphaAnimation(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
			anim.setDuration(duration);
			anim.setAnimationListener(new AlphaAnimationListener(show, v));
			v.startAnimation(anim);
		}
	}

	private static final class AlphaAnimationListener implements Animation.AnimationListener {
		private final boolean visible;
		private final View v;

		private AlphaAnimationListener(boolean visible, View v) {
			this.visible = visible;
			this.v = v;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if(v.getAnimation() != animation) {
				return;
			}
			AnimatingAwareHelper.setAnimating(true);
			
			v.setVisibility(View.VISIBLE);			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(v.getAnimation() != animation) {
				return;
			}
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
			
			AnimatingAwareHelper.setAnimating(false);
		}
		
	}

}
