/*
 * Bundles a balloon item with its text, modified minimum font size and rectangle; the constructor
 * copies the rect's values into an owned RectF.
 */
package com.linecorp.selfiecon.edit.text;

import android.graphics.RectF;

import com.linecorp.selfiecon.core.model.BalloonItem;

public class TextEditorProperties {
	public BalloonItem balloonItem;
	public RectF rect = new RectF();
	
	public String text;
	public float modifiedFontMinSize;
	
	public TextEditorProperties(BalloonItem item, RectF rect, String text, float modifiedFontMinSz) {
		balloonItem = item;
		this.rect.set(rect);
		this.text = text;
		this.modifiedFontMinSize = modifiedFontMinSz;
	}
	
}
