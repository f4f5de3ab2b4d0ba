/*
 * Serializable pair of float coordinates that PathItem commands read when building a Path.
 */
package com.linecorp.selfiecon.camera.model.headshot;

import java.io.Serializable;

public class PointItem implements Serializable {
    private static final long serialVersionUID = 5820176479239804829L;
    public float xPos;
    public float yPos;

    public PointItem(float x, float y) {
        xPos = x;
        yPos = y;
    }

    public PointItem() {

    }
}
