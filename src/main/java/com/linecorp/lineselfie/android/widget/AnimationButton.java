/*
 * An image view that plays a press animation on touch and a release animation when the finger
 * lifts, the gesture is cancelled, or the finger first slides outside the view. onTouchEvent
 * drives both animation runners, and isOutsideAnimRun keeps the release to one play per gesture.
 * Both animations are reloaded after clearAnimation drops them. The release also invalidates the
 * parent or, with invalidateAll, the root view.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;
import com.linecorp.selfiecon.utils.TouchHelper;

public class AnimationButton extends ImageView {

	private Animation pressedAnimation = null;
	private Animation releasedAnimation = null;

	/**
	 * When false, touches still run the animations but skip ImageView handling, so onTouchEvent
	 * returns false.
	 */
	private boolean directTouch = true;
	private boolean enabled = true;

	private boolean invalidateAll = false;

	private boolean buttonAnimation = true;

	/**
	 * Set when the release already played because the finger left the view, so the later up or
	 * cancel does not play it again.
	 */
	private boolean isOutsideAnimRun = false;

	public AnimationButton(Context context) {
		super(context);
		init();
	}

	public AnimationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimationButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setDirectTouch(boolean direct) {
		this.directTouch = direct;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.enabled = enabled;
	}
	
	public void setInvalidateAll(boolean invalidateAll) {
		this.invalidateAll = invalidateAll;
	}
	
	private void init() {
		setClickable(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		
		// A null event, as AnimationTextButton sends for moves inside its area, or a disabled
		// button does nothing and reports the touch unused.
		if (event == null || !enabled) return ret;
		
		if ( directTouch ) {
			ret = super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		if ( action == MotionEvent.ACTION_DOWN ) {
			runPressedAnimation();
			isOutsideAnimRun = false;
		} else if ( action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP ) {
			if ( !isOutsideAnimRun ) {
				runReleasedAnimation();
			}
			isOutsideAnimRun = false;
		} else if ( action == MotionEvent.ACTION_MOVE ) {
			if ( !TouchHelper.containsViewArea(this, event) ) {
				if ( !isOutsideAnimRun ) {
					isOutsideAnimRun = true;
					runReleasedAnimation();
				}
			}
		}
		return ret;
	}
	
	private void runPressedAnimation() {
		if(buttonAnimation) {
			// Clearing first cancels and drops both stored animations, so the next release loads a
			// fresh one.
			clearAnimation();
			pressedAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_button_pressed);
			pressedAnimation.setFillEnabled(true);
			pressedAnimation.setFillAfter(true);
			startAnimation(pressedAnimation);
		}
	}

	private void runReleasedAnimation() {
		// The release starts only while the field is null; the end listener's clearAnimation
		// resets it.
		if ( releasedAnimation == null && buttonAnimation ) {
			releasedAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_button_released);
			releasedAnimation.setFillEnabled(true);
			releasedAnimation.setFillBefore(true);
			releasedAnimation.setAnimationListener(new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if ( invalidateAll ) {
						getRootView().invalidate();
					} else {
						((View) getParent()).invalidate();
					}
					clearAnimation();
				}
			});
			startAnimation(releasedAnimation);
			
			// The parent or root is invalidated both when the release starts and when it ends;
			// getParent must be a View or the cast fails.
			if ( invalidateAll ) {
				getRootView().invalidate();
			} else {
				((View) getParent()).invalidate();
			}
		}
	}
	
	public void setButtonAnimation(boolean bool){
		buttonAnimation = bool;
	}

	@Override
	public void clearAnimation() {
		super.clearAnimation();
		if ( pressedAnimation != null ) {
			pressedAnimation.cancel();
			pressedAnimation = null;
		}
		if ( releasedAnimation != null ) {
			releasedAnimation.cancel();
			releasedAnimation = null;
		}
	}
}
