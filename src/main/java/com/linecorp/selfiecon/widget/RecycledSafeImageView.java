/*
 * Image view that checks, before each draw, whether its drawable is a bitmap drawable holding a
 * recycled bitmap. If it is, the view logs its id in hex and clears the image before drawing. Any
 * other drawable, or none, is drawn unchanged.
 */
package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * ImageView that drops a recycled bitmap before drawing instead of failing on it.
 */
@Deprecated
public class RecycledSafeImageView extends ImageView {

    private static final LogObject LOG = new LogObject("ycon");

    public RecycledSafeImageView(Context context) {
        super(context);
    }

    public RecycledSafeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycledSafeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onDraw(canvas);
            return;
        }

        if (!(drawable instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Drawing a recycled bitmap makes the canvas throw, so the image is cleared first and the
        // view draws with no bitmap.
        if (bitmap != null && bitmap.isRecycled()) {
            LOG.warn(String.format("=== Bitmap in ImageView is Recycled at %x ===", getId()));
            setImageBitmap(null);
        }

        super.onDraw(canvas);

    }
}
