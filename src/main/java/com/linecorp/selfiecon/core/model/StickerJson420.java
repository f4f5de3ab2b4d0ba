/*
 * Holds sticker template JSON with a list of faces, image balloon placement, zoom settings,
 * sticker type and a version string.
 */
package com.linecorp.selfiecon.core.model;

import com.linecorp.selfiecon.common.graphics.Point;

import java.io.Serializable;
import java.util.List;

@Deprecated
public class StickerJson420 implements Serializable {

    /**
     * Defaults to true; faces stays null until assigned.
     */
    public boolean faceMask = true;

    public boolean imageBlnExist;

    public float imageBlnAngle;

    public Point imageBlnCenter = new Point();

    public ImageBalloonLocationType imageBlnLocation = ImageBalloonLocationType.NULL;

    public List<FaceJson> faces;

    public StickerType stickerType = StickerType.CARICATURE;

    public float zoomScale;

    public float zoomRadius;

    public Point zoomCenter = new Point();

    public String stickerId;

    public String version;
}
