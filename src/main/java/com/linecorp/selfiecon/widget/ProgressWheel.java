package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.lineselfie.android.R;

/**
 * Spinning loading wheel: a bar arc turns around a rim circle, growing and shrinking as it goes.
 * It animates only while shown; hiding it stops the frames.
 *
 * Layout attributes (R.styleable.ProgressWheel): circleRadius, fillRadius (use the whole view
 * instead of circleRadius), barWidth, barColor, rimWidth, rimColor, spinSpeed (degrees per second)
 * and barSpinCycleTime (milliseconds for the bar to grow or shrink once).
 */
public class ProgressWheel extends View {

    private static final int DEFAULT_CIRCLE_RADIUS_DP = 28;
    private static final int DEFAULT_BAR_WIDTH_DP = 4;
    private static final int DEFAULT_RIM_WIDTH_DP = 4;
    private static final int DEFAULT_BAR_COLOR = 0xAA000000;
    private static final int DEFAULT_RIM_COLOR = 0x00FFFFFF;
    private static final float DEFAULT_SPIN_SPEED = 230.0f;
    private static final int DEFAULT_BAR_SPIN_CYCLE_TIME = 460;

    /** Shortest and longest bar, in degrees. */
    private static final float BAR_MIN_LENGTH = 16f;
    private static final float BAR_MAX_LENGTH = 270f;

    private int circleRadius;
    private boolean fillRadius;
    private int barWidth;
    private int rimWidth;
    private float spinSpeed;
    private int barSpinCycleTime;

    private final Paint barPaint = new Paint();
    private final Paint rimPaint = new Paint();
    private final RectF circleBounds = new RectF();

    private long lastFrameTime;
    /** Angle of the bar's leading end; the trailing end is one bar length behind it. */
    private float barAngle;
    /** Time into the current grow or shrink half of the cycle. */
    private long cycleTime;
    private boolean barGrowing = true;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
        try {
            circleRadius = a.getDimensionPixelSize(R.styleable.ProgressWheel_circleRadius, (int) (DEFAULT_CIRCLE_RADIUS_DP * density));
            fillRadius = a.getBoolean(R.styleable.ProgressWheel_fillRadius, false);
            barWidth = a.getDimensionPixelSize(R.styleable.ProgressWheel_barWidth, (int) (DEFAULT_BAR_WIDTH_DP * density));
            rimWidth = a.getDimensionPixelSize(R.styleable.ProgressWheel_rimWidth, (int) (DEFAULT_RIM_WIDTH_DP * density));
            spinSpeed = a.getFloat(R.styleable.ProgressWheel_spinSpeed, DEFAULT_SPIN_SPEED);
            barSpinCycleTime = a.getInt(R.styleable.ProgressWheel_barSpinCycleTime, DEFAULT_BAR_SPIN_CYCLE_TIME);
            barPaint.setColor(a.getColor(R.styleable.ProgressWheel_barColor, DEFAULT_BAR_COLOR));
            rimPaint.setColor(a.getColor(R.styleable.ProgressWheel_rimColor, DEFAULT_RIM_COLOR));
        } finally {
            a.recycle();
        }

        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = circleRadius * 2 + barWidth;
        int width = resolveSize(wanted + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(wanted + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the circle, so half a bar width is kept inside the bounds.
        float radius = fillRadius ? (Math.min(contentWidth, contentHeight) - barWidth) / 2f
                : Math.min(circleRadius, (Math.min(contentWidth, contentHeight) - barWidth) / 2f);
        float cx = getPaddingLeft() + contentWidth / 2f;
        float cy = getPaddingTop() + contentHeight / 2f;
        circleBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            // The first frame after showing again does not jump by the time spent hidden.
            lastFrameTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(circleBounds, rimPaint);

        long now = SystemClock.uptimeMillis();
        long delta = lastFrameTime == 0 ? 0 : now - lastFrameTime;
        lastFrameTime = now;
        updateBar(delta);

        float length = currentBarLength();
        // barAngle 0 is the top of the circle; the canvas counts from the right.
        canvas.drawArc(circleBounds, barAngle - 90 - length, length, false, barPaint);

        if (isShown()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void updateBar(long delta) {
        barAngle = (barAngle + spinSpeed * delta / 1000f) % 360;

        cycleTime += delta;
        if (cycleTime >= barSpinCycleTime) {
            cycleTime %= barSpinCycleTime;
            barGrowing = !barGrowing;
        }
    }

    /**
     * Bar length in degrees, eased between BAR_MIN_LENGTH and BAR_MAX_LENGTH: it grows during one
     * cycle and shrinks during the next, so the trailing end catches up while the bar shrinks.
     */
    private float currentBarLength() {
        // 0 at the start of the cycle, 1 at its end, slow at both ends.
        float t = (float) (Math.cos((cycleTime / (float) barSpinCycleTime + 1) * Math.PI) / 2 + 0.5f);
        float growth = BAR_MAX_LENGTH - BAR_MIN_LENGTH;
        return BAR_MIN_LENGTH + (barGrowing ? t : 1 - t) * growth;
    }
}
