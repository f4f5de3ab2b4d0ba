package com.linecorp.selfiecon.widget.animateviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

/**
 * Frame for one page of an AnimateViewPager: it holds the page as its first child and draws an
 * outline around it. A pager adapter that wraps pages in it matches them by that first child.
 */
public class OutlineContainer extends FrameLayout {

    private static final float OUTLINE_WIDTH_DP = 2f;

    private final Paint outlinePaint = new Paint();

    public OutlineContainer(Context context) {
        super(context);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(OUTLINE_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The stroke is centred on the rectangle, so it is inset by half its width to stay inside.
        float inset = outlinePaint.getStrokeWidth() / 2;
        canvas.drawRect(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset, outlinePaint);
    }
}
