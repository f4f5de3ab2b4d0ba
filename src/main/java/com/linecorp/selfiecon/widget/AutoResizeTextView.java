package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits on one line inside its bounds. The size it was
 * created with (from the layout) is the largest it uses; each new text or size starts again from
 * there, so a short text gets the full size back.
 */
public class AutoResizeTextView extends TextView {

    /**
     * Step, in pixels, by which the text size is lowered until the text fits.
     */
    private static final float RESIZE_STEP = 1f;

    private final float maxTextSize;
    private final TextPaint measurePaint = new TextPaint();
    private boolean needsResize;

    public AutoResizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called from the TextView constructor, before this class's fields are set; the flag
        // alone is safe to touch then.
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || needsResize) {
            int availableWidth = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int availableHeight = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            resizeText(availableWidth, availableHeight);
        }
    }

    private void resizeText(int availableWidth, int availableHeight) {
        needsResize = false;
        CharSequence text = getText();
        if (text == null || text.length() == 0 || availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        String str = text.toString();
        measurePaint.set(getPaint());

        float size = maxTextSize;
        while (size > RESIZE_STEP) {
            measurePaint.setTextSize(size);
            Paint.FontMetrics fm = measurePaint.getFontMetrics();
            if (measurePaint.measureText(str) <= availableWidth && fm.descent - fm.ascent <= availableHeight) {
                break;
            }
            size -= RESIZE_STEP;
        }

        if (size != getTextSize()) {
            // Requests another layout pass; the flag is already cleared, so that pass keeps this size.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
