/*
 * Holds one static flag, which AlphaAnimationHelper's fade listener sets while a fade is running.
 */
package com.linecorp.lineselfie.android.helper;

public class AnimatingAwareHelper {
	private static boolean animating = false;

	public static boolean isAnimating() {
		return animating;
	}
	public static void setAnimating(boolean animating) {
		AnimatingAwareHelper.animating = animating;
	}
}
