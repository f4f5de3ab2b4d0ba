/*
 * Stand-in for the maker's common image library (not served by any registry): a bitmap kept with
 * the URL it was cached under.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

public class SafeBitmap {

    private final Bitmap bitmap;
    private final String url;

    public SafeBitmap(Bitmap bitmap, String url) {
        this.bitmap = bitmap;
        this.url = url;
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
