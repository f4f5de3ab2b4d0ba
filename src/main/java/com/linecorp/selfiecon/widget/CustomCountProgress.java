package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.lineselfie.android.R;

/**
 * Circular progress custom progress bar. You can show custom text on the view.
 * 
 */
public class CustomCountProgress extends View {
	/**
	 * Pixels removed from the text size on each pass while the label is too wide for the circle.
	 */
	private static final float TEXT_RESIZE_VALUE = 2.0f;
	private static final int TEXT_PADDING = 5;

	private static final int PAINT_COLOR_RED = 0xFFFF3E34;
	private static final int PAINT_COLOR_GREY = 0xFFD5D9E5;
	private static final int PAINT_COLOR_GREEN = 0xFF33B440;
	private static final int PAINT_COLOR_TEXT = 0xFFC4C9DA;

	private Paint circlePaint;
	private Paint wheelPaint;
	private TextPaint textPaint;

	private RectF circleBounds = new RectF();
	private Drawable checkDrawable;

	private int totalCount = 0;
	private int progressCount = 0;
	private boolean progressInPercent = false;

	private StaticLayout textStaticLayout;

	public CustomCountProgress(Context context) {
		super(context);
		init();
	}

	public CustomCountProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomCountProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setBackgroundColor(Color.TRANSPARENT);

		checkDrawable = getContext().getResources().getDrawable(R.drawable.popup_wheel_complete);

		wheelPaint = new Paint();
		wheelPaint.setAntiAlias(true);
		wheelPaint.setFilterBitmap(true);
		wheelPaint.setColor(PAINT_COLOR_GREEN);
		wheelPaint.setStyle(Paint.Style.STROKE);

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setFilterBitmap(true);
		circlePaint.setColor(PAINT_COLOR_GREY);
		circlePaint.setStyle(Paint.Style.STROKE);
		// Both paints share one stroke width. Text fitting subtracts the wheel's stroke width from
		// the circle width.
		setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.custom_progress_circle_stroke_width));

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);
		textPaint.setColor(PAINT_COLOR_TEXT);
		float textSize = getContext().getResources().getDimensionPixelSize(R.dimen.custom_progress_text_size);
		textPaint.setTextSize(textSize);

		// With zero width and height this only sizes the bounds from the radius dimension at the
		// origin. No text layout is built until a real size arrives.
		setCircleBounds(0, 0);
	}

	/**
	 * Set progress showed in percent. Default is false.
	 * 
	 * @param progressInPercent
	 */
	public void setProgressInPercent(boolean progressInPercent) {
		this.progressInPercent = progressInPercent;
	}

	/**
	 * Set static layout for text.
	 */
	private void buildStaticLayout() {
		String text;
		if (progressInPercent) {
			// Truncated toward zero: 2 of 3 gives "66%".
			text = (int) ((float) progressCount / totalCount * 100) + "%";
		} else {
			text = progressCount + "/" + totalCount;
		}
		// Starts again from the full dimension size each time, so a shorter label can grow back
		// after an earlier shrink.
		float textSize = getContext().getResources().getDimensionPixelSize(R.dimen.custom_progress_text_size);
		textPaint.setTextSize(textSize);
		// Shrink the text until it fits inside the circle.
		while (true) {
			// Usable width is the circle width minus one stroke width and the padding on both
			// sides. For example, a 100 px circle with an 8 px stroke leaves 82 px.
			if (StaticLayout.getDesiredWidth(text, textPaint) <= circleBounds.width() - wheelPaint.getStrokeWidth()
							- TEXT_PADDING * 2) {
				textStaticLayout = new StaticLayout(text, textPaint, (int) circleBounds.width(),
								Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
				break;
			}
			textPaint.setTextSize(textPaint.getTextSize() - TEXT_RESIZE_VALUE);
		}
	}

	/**
	 * With zero width or height, the bounds sit at the origin and the text is not rebuilt.
	 * Otherwise a square of side 2 * radius is centred using integer halves, so a width of 101
	 * centres at 50.
	 */
	public void setCircleBounds(int width, int height, int radius) {

		if (width == 0 || height == 0) {
			circleBounds.set(0, 0, radius * 2, radius * 2);
		} else {
			float left = width / 2 - radius;
			float top = height / 2 - radius;
			float right = width / 2 + radius;
			float bottom = height / 2 + radius;
			circleBounds.set(left, top, right, bottom);
			buildStaticLayout();
		}
	}

	private void setCircleBounds(int width, int height) {
		setCircleBounds(
						width,
						height,
						getContext().getResources().getDimensionPixelSize(R.dimen.custom_progress_circle_radius));
	}

	/**
	 * Set new values and build static layout for text.
	 * 
	 * @param totalCount
	 * @param progressCount
	 */
	public void set(int totalCount, int progressCount) {
		this.totalCount = totalCount;
		this.progressCount = progressCount;
		buildStaticLayout();
		invalidate();
	}

	/**
	 * Set new total count and build new static layout.
	 * 
	 * @param totalCount
	 */
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
		buildStaticLayout();
		invalidate();
	}

	/**
	 * Set new progress count and rebuild static layout.
	 * 
	 * @param progressCount
	 */
	public void setProgressCount(int progressCount) {
		// Any new progress turns the wheel green again, clearing the red failed state.
		wheelPaint.setColor(PAINT_COLOR_GREEN);
		this.progressCount = progressCount;
		buildStaticLayout();

		// invalidate() may only be called on the UI thread, so calls from other threads go through
		// postInvalidate().
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	/**
	 * Shows the wheel in the failed state.
	 */
	public void onFailed() {
		// The wheel stays red until the next setProgressCount call.
		wheelPaint.setColor(PAINT_COLOR_RED);
		invalidate();
	}

	/**
	 * Set stroke width both wheel and grey circle.
	 * 
	 * @param strokeWidth
	 */
	public void setStrokeWidth(float strokeWidth) {
		wheelPaint.setStrokeWidth(strokeWidth);
		circlePaint.setStrokeWidth(strokeWidth);
	}

	/**
	 * Get current stroke width of the wheel.
	 * 
	 * @return
	 */
	private float getStrokeWidth() {
		return wheelPaint.getStrokeWidth();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		setCircleBounds(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Bounds are recomputed on every draw with the radius set to half the shorter side,
		// replacing the dimension radius used in onSizeChanged. This also rebuilds the text layout
		// each frame.
		float strokeWidth = getStrokeWidth();

		// Size of the view can be any. We need to set bounds based on the view
		// size.
		setCircleBounds(getWidth(), getHeight(), Math.min(getWidth(), getHeight()) / 2);

		// In order to draw view into center of the canvas we need to get half
		// of the line size.
		circleBounds.inset(strokeWidth / 2, strokeWidth / 2);

		// Build grey circle.
		canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(), circleBounds.width() / 2, circlePaint);

		// Build progress count depends on total and progress count.
		float sweepAngle = totalCount == 0 ? 0 : 360 * ((float) progressCount / totalCount);
		// Starts at -90 degrees (12 o'clock) and sweeps clockwise. For example, 3 of 4 sweeps 270
		// degrees.
		canvas.drawArc(circleBounds, -90, sweepAngle, false, wheelPaint);

		if (totalCount > 0 && progressCount >= totalCount) {
		}

		if (textStaticLayout != null) {
			// Translate canvas and draw text on the center of the circle.
			canvas.save();
			// Puts the centre of the layout box on the circle's centre. The layout is as wide as
			// the circle before the inset, and ALIGN_CENTER centres the text inside it.
			float dx = circleBounds.left + (circleBounds.width() / 2) - textStaticLayout.getWidth() / 2;
			float dy = circleBounds.top + (circleBounds.height() / 2) - textStaticLayout.getHeight() / 2;
			canvas.translate(dx, dy);
			textStaticLayout.draw(canvas);
			canvas.restore();
		}
	}

	public int getTotalCount() {
		return totalCount;
	}
}
