/*
 * Reads and sets the zoom scale and reports the lower bound and whether it applies.
 */
package com.linecorp.selfiecon.edit.screenscale;

public interface ScreenZoomable {
    public float getScale();

    public void zoomImmediately(float scale);

    public float getPreservedMinScale();

    public boolean getPreservedMinScaleAppliedFlag();
}
