/*
 * Draws a circular progress indicator: an optional grey ring, a coloured arc starting at twelve
 * o'clock whose sweep is progress over total, and in the centre either a count or percent text or
 * a completion check image. The count setters rebuild a centred text layout, shrinking the font
 * until it fits inside the ring, and then request a redraw. The ring bounds come from the view
 * size in onSizeChanged, or, in home-download mode, are recomputed on every draw from the shorter
 * side of the view. Green marks progress and red marks a failure.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.lineselfie.android.R;

public class CustomCountProgress extends View {

  private static final int TEXT_PADDING = 5;
  private static final float TEXT_RESIZE_VALUE = 2f;
  private static final int PAINT_COLOR_GREEN = 0xff33b440;
  private static final int PAINT_COLOR_DARK_GREEN = 0xff2ea239;
  private static final int PAINT_COLOR_RED = 0xffff3e34;

  private Drawable checkDrawable;
  private Paint wheelPaint;
  private Paint circlePaint;
  private TextPaint textPaint;
  /**
   * Null until buildStaticLayout first runs, so onDraw checks for it.
   */
  private StaticLayout textStaticLayout;
  private RectF circleBounds = new RectF();
  private int totalCount = 0;
  private int progressCount = 0;
  private boolean showText = true;
  private boolean fitCenter = false;
  private boolean showArcOnly = false;
  private boolean homeDownloadProgress = false;
  private boolean progressInPercent = false;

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
    setBackgroundColor(0x00000000);
    checkDrawable = getContext().getResources().getDrawable(R.drawable.popup_wheel_complete);

    wheelPaint = new Paint();
    wheelPaint.setAntiAlias(true);
    wheelPaint.setFilterBitmap(true);
    wheelPaint.setColor(PAINT_COLOR_GREEN);
    wheelPaint.setStyle(Paint.Style.STROKE);

    circlePaint = new Paint();
    circlePaint.setAntiAlias(true);
    circlePaint.setFilterBitmap(true);
    circlePaint.setColor(0xffd1d1d1);
    circlePaint.setStyle(Paint.Style.STROKE);

    // Both paints share one stroke width, taken from a dimension resource.
    setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.custom_progress_circle_stroke_width));

    textPaint = new TextPaint();
    textPaint.setAntiAlias(true);
    textPaint.setFilterBitmap(true);
    textPaint.setColor(PAINT_COLOR_GREEN);
    final float textSize = getContext().getResources().getDimensionPixelSize(R.dimen.custom_progress_text_size);
    textPaint.setTextSize(textSize);

    // A zero size puts a 2r square at the origin without building text; the real bounds follow in
    // onSizeChanged.
    setCircleBounds(0, 0);
  }

  public void setProgressInPercent(boolean percentage) {
      progressInPercent = percentage;
  }
  private void buildStaticLayout() {
    String progress;
    if (progressInPercent) {
        // Truncated toward zero, so 2 of 3 shows 66%; with a zero total the float division yields
        // NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
        progress = (int) ((float)progressCount/totalCount * 100) + "%";
    } else {
        progress = progressCount + "/" + totalCount;
    }
    // Restarts from the resource size each time, so an earlier, longer string does not leave the
    // font shrunk.
    final float textSize = getContext().getResources().getDimensionPixelSize(R.dimen.custom_progress_text_size);
    textPaint.setTextSize(textSize);
    while (true) {
      float width = StaticLayout.getDesiredWidth(progress, textPaint);
      // Shrinks by 2 px until the text fits the ring's inner width less a 5 px margin on each
      // side: a 100 px circle with a 6 px stroke allows 84 px.
      if (width <= circleBounds.width() - wheelPaint.getStrokeWidth() - TEXT_PADDING * 2) {
        break;
      }
      textPaint.setTextSize(textPaint.getTextSize() - TEXT_RESIZE_VALUE);
    }
    // The layout is as wide as the circle and centre-aligned, so onDraw only has to centre this
    // box in the ring.
    textStaticLayout = new StaticLayout(progress, textPaint, (int) circleBounds.width(),
        Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
  }

  /**
   * With a zero dimension the square of side 2r sits at the origin and no text is built; otherwise
   * the square is centred on the view using integer halves, and the text is rebuilt for the new
   * width.
   */
  public void setCircleBounds(int width, int height, int r) {

      if (width == 0 || height == 0) {
          circleBounds.set(0, 0, r*2, r*2);
      }
      else {
          float left = width / 2 - r;
          float top = height / 2 - r;
          float right = width / 2 + r;
          float bottom = height / 2 + r;
          circleBounds.set(left, top, right, bottom);
          buildStaticLayout();
      }
  }

  private void setCircleBounds(int width, int height) {
      int r = getContext().getResources().getDimensionPixelSize(R.dimen.custom_progress_circle_radius);
      setCircleBounds(width, height, r);
  }

  public void set(int totalCount, int progressCount) {
    this.totalCount = totalCount;
    this.progressCount = progressCount;
    buildStaticLayout();
    invalidate();
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
    buildStaticLayout();
    invalidate();
  }

  public void setProgressCount(int progressCount) {
    // Resetting the colour here clears the red failed state on the next progress update.
    wheelPaint.setColor(PAINT_COLOR_GREEN);
    this.progressCount = progressCount;
    buildStaticLayout();
    invalidate();
  }

  public void resetProgressCount() {
    setProgressCount(0);
  }

  public void onFailed() {
    wheelPaint.setColor(PAINT_COLOR_RED);
    invalidate();
  }

  public void onWaiting() {
    wheelPaint.setColor(PAINT_COLOR_DARK_GREEN);
    final int count = 60;
    setProgressCount(count);
    invalidate();
  }

  /**
   * Switches to arc-only drawing with no text, sized to fill the view; only the first flag follows
   * doProgress, while the others are set the same way on every call.
   */
  public void setHomeDownloadProgress(boolean doProgress, float strokeWidth) {
      homeDownloadProgress = doProgress;
      setStrokeWidth(strokeWidth);
      setShowArcOnly(true);
      setShowText(false);
      setFitCenter(true);
  }

  private void setShowText(boolean showText) {
      this.showText = showText;
  }

  private void setFitCenter(boolean fitCenter) {
      this.fitCenter = fitCenter;
  }

  private void setShowArcOnly(boolean showArcOnly) {
      this.showArcOnly = showArcOnly;
  }

  public void setStrokeWidth(float width) {
      wheelPaint.setStrokeWidth(width);
      circlePaint.setStrokeWidth(width);
  }

  private float getStrokeWidth() {
      return wheelPaint.getStrokeWidth();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      // In home-download mode onDraw recomputes the bounds itself, so the new size is not applied
      // here.
      if (!homeDownloadProgress) {
          setCircleBounds(w, h);
      }

      super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // draw an inner circle
    final float strokeWidth = getStrokeWidth();

    // The radius is half the shorter side, then the bounds are inset by half the stroke because
    // the stroke is centred on the path: a 200x150 view with stroke 10 gives 30..170 by 5..145.
    // The call also rebuilds the text layout on each draw, since the width is non-zero.
    if (fitCenter) {
        // shrink (w|h) of view size to ((w|h) - strokeWidth) in order to fit the circle into bounds
        int smallLen = Math.min(getWidth(), getHeight());
        setCircleBounds(getWidth(), getHeight(), (smallLen / 2));
        circleBounds.inset(strokeWidth/2f, strokeWidth/2f);
    }

    if (!showArcOnly) {
        final float cx = circleBounds.centerX();
        final float cy = circleBounds.centerY();
        final float radius = circleBounds.width() / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
    }

    // draw an arc
    float startAngle = -90;
    // -90 degrees is twelve o'clock and the sweep runs clockwise: 3 of 4 gives 270 degrees.
    float sweepAngle = 360f * ((float)progressCount/totalCount);
    // A zero total would give NaN or infinity from the division, so the arc is cleared.
    if (totalCount == 0) {
      sweepAngle = 0;
    }

    final boolean useCenter = false;
    canvas.drawArc(circleBounds, startAngle, sweepAngle, useCenter, wheelPaint);

    // draw a progress count text
    if (0 < totalCount && progressCount >= totalCount && !homeDownloadProgress) {
      // Reached once progress has reached a positive total outside home-download mode; the check
      // image is centred at its intrinsic size.
      final int left = (int) (circleBounds.left + circleBounds.width() / 2f - checkDrawable.getIntrinsicWidth() / 2);
      final int top = (int) (circleBounds.top + circleBounds.height() / 2f - checkDrawable.getIntrinsicHeight() / 2);
      final int right = left + checkDrawable.getIntrinsicWidth();
      final int bottom = top + checkDrawable.getIntrinsicHeight();
      checkDrawable.setBounds(left, top, right, bottom);
      checkDrawable.draw(canvas);
    } else {
        if (null != textStaticLayout && showText) {
            // save and restore keep the translation from affecting later drawing on this canvas.
            canvas.save();
            final float dx = circleBounds.left + circleBounds.width() / 2f - textStaticLayout.getWidth() / 2;
            final float dy = circleBounds.top + circleBounds.height() / 2f - textStaticLayout.getHeight() / 2;
            canvas.translate(dx, dy);
            textStaticLayout.draw(canvas);
            canvas.restore();
        }
    }

  }

  public int getTotalCount() {
    return totalCount;
  }
}
