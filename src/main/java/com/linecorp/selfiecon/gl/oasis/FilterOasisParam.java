package com.linecorp.selfiecon.gl.oasis;

import android.graphics.Rect;

import com.linecorp.selfiecon.common.graphics.Size;

/**
 * Sizes the filters read while drawing, set by the renderer whenever its surface changes size.
 */
public class FilterOasisParam {
    /**
     * The size of the surface the filters draw on. Zero until the first surface.
     */
    public static Size screenDisplaySize = new Size(0, 0);

    /**
     * The part of the surface that shows the picture, in surface pixels.
     */
    public static Rect collageRect = new Rect();
}
