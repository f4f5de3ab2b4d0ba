/*
 * Stand-in for the maker's common image library's bitmap helpers (not served by any registry).
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * Shrinks the bitmap until its longer side is targetLength, halving it step by step before
     * the last step so that detail is averaged rather than dropped. A bitmap whose longer side is
     * already at most targetLength comes back as it is. With recycle, the given bitmap is recycled
     * once a smaller one replaces it.
     */
    public static Bitmap scaleGracefully(Bitmap bitmap, int targetLength, boolean recycle) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= targetLength) {
            return bitmap;
        }
        float scale = (float) targetLength / longer;
        Bitmap current = bitmap;
        while (scale < 0.5f) {
            current = replace(current, Bitmap.createScaledBitmap(current,
                    Math.max(1, current.getWidth() / 2), Math.max(1, current.getHeight() / 2), true), bitmap, recycle);
            scale *= 2;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * (float) targetLength / longer));
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) targetLength / longer));
        return replace(current, Bitmap.createScaledBitmap(current, width, height, true), bitmap, recycle);
    }

    /**
     * Recycles the previous step's bitmap when it is an intermediate one, or when it is the
     * original and recycling was asked for.
     */
    private static Bitmap replace(Bitmap previous, Bitmap next, Bitmap original, boolean recycleOriginal) {
        if (next != previous && (previous != original || recycleOriginal)) {
            previous.recycle();
        }
        return next;
    }

    /**
     * Describes the bitmap for the log, as in "640x480 ARGB_8888", or "null".
     */
    public static String getBitmapToString(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        return bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig();
    }
}
