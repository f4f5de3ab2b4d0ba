/*
 * Text view that switches to left gravity while drawing once its text runs to more than one line
 * or setLeftAlign(true) has been called.
 */
package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class LeftAlignIfMultilineTextView extends TextView {

	private boolean isLeftAlign = false;

	public LeftAlignIfMultilineTextView(final Context context) {
		super(context);
	}

	public LeftAlignIfMultilineTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(final Canvas canvas) {

		// Gravity is never set back, so text that later fits on one line stays left-aligned.
		if (isLeftAlign || getLineCount() > 1) {
			setGravity(Gravity.LEFT);
		}
		super.onDraw(canvas);
	}

	public void setLeftAlign(boolean isLeftAlign) {
		this.isLeftAlign = isLeftAlign;
	}

}
