/*
 * Draws a white circle outline whose stroke width and white shadow glow rise and fall over a
 * repeating 4-second cycle while animation is enabled. Each onDraw recomputes the paint from the
 * animation clock and, when animating, invalidates again, so the view keeps redrawing itself. A
 * pressed state halves the alpha and shrinks the circle by 10%.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.linecorp.selfiecon.utils.graphic.GraphicUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class GlowedCircleButton extends View {
	protected static final LogObject LOG = new LogObject("line-selfie");
	static final long INVALID_ANIMATION_TIME = -1;

	Paint paint = new Paint();

	private boolean enableAnimation;
	private long animationStartTime = INVALID_ANIMATION_TIME;
	private long animationEndTime = 0;
	private final long ANIMATION_DURATION = 4000;
	
	public GlowedCircleButton(Context context) {
		super(context);
		init();
	}

	public GlowedCircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Software layer on API 11+ so the shadow layer is drawn
		if(Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		setClickable(true);
		
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public void setEnableAnimation(boolean enable) {
		if (enableAnimation != enable) {
			enableAnimation = enable;
			if (enable) {
				// Resetting the start time makes the next draw begin a fresh cycle at its dim
				// phase.
				animationStartTime = INVALID_ANIMATION_TIME;
			}

			invalidate();
		}
	}
	
	private void updatePaint() {
		long now = AnimationUtils.currentAnimationTimeMillis();

		if (enableAnimation) {
			// A new cycle starts on the first animated draw or once the previous 4-second window
			// has passed.
			if (animationStartTime == INVALID_ANIMATION_TIME
					|| now > animationEndTime) {
				animationStartTime = now;
				animationEndTime = animationStartTime + ANIMATION_DURATION;
			}
		}
		
		float interpolatedInput = getInterpolationInput(now);
		float interpolatedValue = getEffectiveInterpolation(interpolatedInput);
		
		// Width is 1.5dp at rest and 2.5dp at the peak. With animation off the input is 1, which
		// maps to 0, so the ring is a plain 1.5dp line with no shadow.
		paint.setStrokeWidth(GraphicUtils.dipsToPixels(1.5f) + GraphicUtils.dipsToPixels(1f) * interpolatedValue);
		
		float shadowRadius = GraphicUtils.dipsToPixels(3.5f) * interpolatedValue;
		paint.setShadowLayer(shadowRadius, 0, 0, Color.WHITE);
		
		paint.setAlpha(isPressed() ? 128 : 255);
		
		// Invalidating from inside the draw path keeps frames coming for as long as animation
		// stays on.
		if (enableAnimation) {
			invalidate();
		}
	}

	private float getInterpolationInput(long now) {
		float interpolatedInput = 1f;
		if (!enableAnimation) {
			interpolatedInput = 1f;
		} else {
			// The modulo keeps the phase inside one cycle even if a draw happens late. Example:
			// 1000 ms after the start gives 0.25.
			long moduloResult = (now - animationStartTime)
					% ANIMATION_DURATION;
			
			interpolatedInput = (float) moduloResult / ANIMATION_DURATION;
		}
		return interpolatedInput;
	}

	/**
	 * Maps the phase to a trapezoid: 0 up to 0.1, a linear rise to 1 at 0.4, a hold until 0.6, a
	 * fall to 0 at 0.9, then 0. For example, 0.25 gives (0.25-0.1)/0.3 = 0.5.
	 */
	private float getEffectiveInterpolation(float interpolationInput) {
		float interpolated = 1f;
		if (interpolationInput <= 0.1f || interpolationInput >= 0.9f) {
			interpolated = 0f;
		} else if (interpolationInput >= 0.4f && interpolationInput <= 0.6f) {
			interpolated = 1f;
		} else if (interpolationInput < 0.4f) {
			interpolated = (interpolationInput - 0.1f) / 0.3f;
		} else {
			interpolated = 1 - (interpolationInput - 0.6f) / 0.3f;
		}
		return interpolated;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		updatePaint();

		// 2dp is kept back from the edge, which leaves room for the stroke and the shadow.
		float radius = getHeight() / 2 - GraphicUtils.dipsToPixels(2.0f);

		if (isPressed()) {
			radius *= 0.9f;
		}

		canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);

		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Redraws on every touch so the pressed alpha and radius appear at once.
		postInvalidate();
		return super.onTouchEvent(event);
	}

}
