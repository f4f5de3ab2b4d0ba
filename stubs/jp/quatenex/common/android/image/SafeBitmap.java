/*
 * Stand-in for the maker's common image library (not served by any registry): a cached bitmap (the
 * URL it was cached under is given but never read).
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

public class SafeBitmap {

    private final Bitmap bitmap;

    public SafeBitmap(Bitmap bitmap, String url) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
