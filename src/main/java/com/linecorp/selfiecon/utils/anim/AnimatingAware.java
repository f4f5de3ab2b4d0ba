/*
 * Holds one static flag, set by the animation helpers while an animation runs and cleared when it
 * ends.
 */
package com.linecorp.selfiecon.utils.anim;

public class AnimatingAware {

	private static boolean animating = false;

	public static boolean isAnimating() {
	    return animating;
	}
	
    public static void setAnimating(boolean animating) {
        AnimatingAware.animating = animating;
    }
}
