/*
 * Bundles the state of one text edit: a balloon item, a rectangle, the text and a modified minimum
 * font size. The given rectangle is copied into this object's own instance.
 */
package com.linecorp.lineselfie.android.edit.text;

import android.graphics.RectF;

import com.linecorp.lineselfie.android.model.BalloonItem;

public class TextEditorProperties {
    public BalloonItem balloonItem;
    public RectF rect = new RectF();
    public String text;
    public float modifiedFontMinSize;

    public TextEditorProperties(BalloonItem balloonItem, RectF rect, String text, float modifiedFontMinSize) {
        super();
        this.balloonItem = balloonItem;
        this.rect.set(rect);
        this.text = text;
        this.modifiedFontMinSize = modifiedFontMinSize;
    }
}
