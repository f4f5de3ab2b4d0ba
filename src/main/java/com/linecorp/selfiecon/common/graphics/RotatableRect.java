package com.linecorp.selfiecon.common.graphics;

import android.util.Pair;

/**
 * The four corners of a rectangle that may be rotated, each as (x, y).
 */
public class RotatableRect {

    public final Pair<Float, Float> leftTop;
    public final Pair<Float, Float> rightTop;
    public final Pair<Float, Float> leftBottom;
    public final Pair<Float, Float> rightBottom;

    /**
     * Each corner is a float[] {x, y}; the values are copied.
     */
    public RotatableRect(float[] leftTop, float[] rightTop, float[] leftBottom, float[] rightBottom) {
        this.leftTop = new Pair<Float, Float>(leftTop[0], leftTop[1]);
        this.rightTop = new Pair<Float, Float>(rightTop[0], rightTop[1]);
        this.leftBottom = new Pair<Float, Float>(leftBottom[0], leftBottom[1]);
        this.rightBottom = new Pair<Float, Float>(rightBottom[0], rightBottom[1]);
    }
}
