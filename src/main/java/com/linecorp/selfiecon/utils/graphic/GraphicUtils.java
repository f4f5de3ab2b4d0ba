/*
 * Converts density-independent units to pixels, measures point distances, and computes
 * scale-and-translate matrices that center-crop or center-fit a bitmap into a view rectangle. The
 * unit methods read the static context from setContext, which must be set first. centerFitMatrix
 * applies the scale and offsets computed by centerFitMatrixInfo, so the two agree, while
 * centerCropMatrix computes its own.
 */
package com.linecorp.selfiecon.utils.graphic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.linecorp.selfiecon.common.graphics.PointF;

public class GraphicUtils {

    private static Context context = null;

    public static void setContext(Context c) {
        context = c;
    }

    public static int dipsToPixels(float dips) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float pixels = dips * metrics.density;
        // Adding 0.5 before truncating rounds positive results half up, e.g. 3 dp at density 1.5
        // is 4.5 pixels, returned as 5.
        return (int) (pixels + 0.5f);
    }

    public static int getDimensionPixelSize(int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    public static float getDistance(PointF c1, PointF c2) {
        float x = c2.xPos - c1.xPos;
        float y = c2.yPos - c1.yPos;
        float distance = (float) Math.sqrt(x * x + y * y);
        return distance;
    }

    public static void centerCropMatrix(Matrix m, Bitmap bitmap, Rect viewRect) {
        // Resetting first means a null bitmap leaves an identity matrix rather than a stale
        // transform.
        m.reset();

        if (bitmap == null) {
            return;
        }

        int dwidth = bitmap.getWidth();
        int dheight = bitmap.getHeight();
        int vwidth = viewRect.width();
        int vheight = viewRect.height();

        float scale;
        float dx = 0, dy = 0;

        // Cross-multiplying compares aspect ratios without division; a bitmap relatively wider
        // than the view is scaled to the view height and overflows sideways.
        if (dwidth * vheight > vwidth * dheight) {
            scale = (float) vheight / (float) dheight;
            // For example, a 400x200 bitmap in a 100x100 view gets scale 0.5 and width 200, so dx
            // = -50 centers the overflow.
            dx = (vwidth - dwidth * scale) * 0.5f;
        } else {
            scale = (float) vwidth / (float) dwidth;
            dy = (vheight - dheight * scale) * 0.5f;
        }

        m.setScale(scale, scale);
        // Offsets are rounded by adding 0.5 and truncating, which moves negative values toward
        // zero: -50 becomes -49.
        m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
    }

    public static void centerFitMatrix(Matrix m, Bitmap bitmap, Rect viewRect) {
        m.reset();

        TransScaleInfo info = centerFitMatrixInfo(bitmap, viewRect);

        m.setScale(info.scale, info.scale);
        m.postTranslate(info.dx, info.dy);
    }

    /**
     * Immutable result of centerFitMatrixInfo; dx and dy are already rounded to whole pixels.
     */
    public static class TransScaleInfo {
        public final float scale;
        public final int dx;
        public final int dy;

        public TransScaleInfo(float scale, int dx, int dy) {
            this.scale = scale;
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        public String toString() {
            return "[TransScaleInfo " + Integer.toHexString(System.identityHashCode(this)) +
                    "] (scale = " + scale +
                    ", dx = " + dx +
                    ", dy = " + dy + ")";
        }
    }

    public static TransScaleInfo centerFitMatrixInfo(Bitmap bitmap, Rect viewRect) {
        if (bitmap == null) {
            // A null bitmap yields the identity transform.
            return new TransScaleInfo(1, 0, 0);
        }

        int dwidth = bitmap.getWidth();
        int dheight = bitmap.getHeight();
        int vwidth = viewRect.width();
        int vheight = viewRect.height();

        float scale;
        float dx = 0, dy = 0;

        // A bitmap narrower than the view is fitted to the view height and centered horizontally;
        // otherwise it is fitted to the width and centered vertically, so the whole bitmap stays
        // visible.
        if (((dwidth * 1.0f) / (dheight * 1.0f)) <
                ((vwidth * 1.0f) / (vheight * 1.0f))) {
            scale = (float) vheight / (float) dheight;
            // For example, a 200x400 bitmap in a 100x100 view gets scale 0.25 and width 50, so dx
            // = 25.
            dx = (vwidth - dwidth * scale) * 0.5f;
        } else {
            scale = (float) vwidth / (float) dwidth;
            dy = (vheight - dheight * scale) * 0.5f;
        }

        return new TransScaleInfo(scale, (int) (dx + 0.5f), (int) (dy + 0.5f));

    }
}
