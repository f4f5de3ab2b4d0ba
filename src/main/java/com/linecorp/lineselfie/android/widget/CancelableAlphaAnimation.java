/*
 * An alpha animation from 0.4 to 1.0 over 230 ms that a flag can stop.
 */
package com.linecorp.lineselfie.android.widget;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class CancelableAlphaAnimation extends AlphaAnimation {

	public interface Constant{
		public long DURATION = 230;
		public float FROM_ALPHA = 0.4f;
		public float TO_ALPHA = 1.0f;		
	}
	private boolean canceled = false;

	public CancelableAlphaAnimation() {
		super(Constant.FROM_ALPHA, Constant.TO_ALPHA);
		setDuration(Constant.DURATION);
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		if ( canceled ) return false;
		return super.getTransformation(currentTime, outTransformation);
	}

	@Override
	public boolean hasEnded() {
		if ( canceled ) return true;
		return super.hasEnded();
	}

	/**
	 * Once set, getTransformation returns false so no further frames apply and hasEnded reports
	 * true; clearing it restores normal behavior.
	 */
	public void setCancel(boolean isCancel) {
		canceled = isCancel;
	}
}
