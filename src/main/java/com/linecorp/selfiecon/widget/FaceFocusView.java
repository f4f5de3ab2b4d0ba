/*
 * An ImageView that keeps a StickerView reference given by setStickerView but never draws its
 * image, since onDraw leaves the canvas untouched; it still takes part in layout and touch.
 */
package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.linecorp.selfiecon.edit.sticker.StickerView;

public class FaceFocusView extends ImageView {
	
	StickerView stickerView;

	public FaceFocusView(Context context) {
		super(context);
	}

	public FaceFocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceFocusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setStickerView(StickerView stickerView) {
		this.stickerView = stickerView;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing.
	}
	
}
