/*
 * Lets callers zoom immediately and read scale and minimum-scale state.
 */
package com.linecorp.lineselfie.android.edit.screenscale;

public interface ScreenZoomable {
    public void zoomImmediately(float scale);

    public float getScale();

    public float getPreservedMinScale();

    public boolean getPreservedMinScaleAppliedFlag();
}
