/*
 * An ImageView that checks, before each draw, whether its BitmapDrawable holds a recycled bitmap.
 * If it does, it logs the view id and clears the image, because Android throws when asked to draw
 * a recycled bitmap. Drawables that are null or not bitmap-based are drawn unchanged.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.quatenex.android.commons.lang.LogObject;

public class RecycledSafeImageView extends ImageView {
    private final static LogObject LOG = new LogObject("line-selfie");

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
        } else if (! (drawable instanceof BitmapDrawable)) {
            super.onDraw(canvas);
        } else {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if (bitmap != null) {
                if (bitmap.isRecycled()) {
                    // The id is written in hex, so a view with no id (-1) logs as ffffffff.
                    LOG.warn(String.format("=== Bitmap in ImageView is Recycled at %x ===", getId()));
                    // This clears the drawable before super.onDraw runs, so the view draws empty
                    // rather than using the recycled bitmap.
                    setImageBitmap(null);
                }
            }
            super.onDraw(canvas);
        }
    }

}
