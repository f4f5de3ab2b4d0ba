/*
 * Serializable float x/y pair used as the points of a path segment; the no-argument constructor
 * leaves both coordinates at zero.
 */
package com.linecorp.lineselfie.android.camera.resource;

import com.linecorp.lineselfie.android.model.BaseModel;

import java.io.Serializable;

public class PointItem extends BaseModel implements Serializable {
    private static final long serialVersionUID = 5820176479239804829L;
    public float xPos;
    public float yPos;

    public PointItem(float xPos, float yPos) {
        super();
        this.xPos = xPos;
        this.yPos = yPos;
    }

    public PointItem() {
    }
}
