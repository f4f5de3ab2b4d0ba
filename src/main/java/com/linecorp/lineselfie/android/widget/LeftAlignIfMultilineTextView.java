/*
 * A TextView that switches its gravity to left when it wraps to more than one line, or when left
 * alignment is forced.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class LeftAlignIfMultilineTextView extends TextView {
    private boolean isLeftAlign = false;
    public LeftAlignIfMultilineTextView(Context context) {
        super(context);
    }

    public LeftAlignIfMultilineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The gravity is set only here and is never set back, even if the text later fits on one
        // line.
        if (isLeftAlign || getLineCount() > 1) {
            setGravity(Gravity.LEFT);
        }
        super.onDraw(canvas);
    }
    
    public void setLeftAlign(boolean isLeftAlign) {
        this.isLeftAlign = isLeftAlign;
    }
}
