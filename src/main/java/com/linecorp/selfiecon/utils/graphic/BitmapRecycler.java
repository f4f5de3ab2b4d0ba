package com.linecorp.selfiecon.utils.graphic;

import android.graphics.Bitmap;

public class BitmapRecycler {

    /**
     * Null and already recycled bitmaps are left alone.
     */
    public static void recycleSafely(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
