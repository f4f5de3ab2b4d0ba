/*
 * Describes a sticker template parsed from JSON: type, skin and border settings, a single face
 * placement, zoom settings and image balloon placement. Enum constants carry Gson names, so
 * "caricature_low" in the JSON becomes CARICATURE_LOW.
 */
package com.linecorp.selfiecon.core.model;

import com.google.gson.annotations.SerializedName;
import com.linecorp.selfiecon.common.graphics.Point;

import java.io.Serializable;

@Deprecated
public class StickerJson implements Serializable {

    /**
     * Java serialization checks this value on read, so it must stay unchanged for stored instances
     * to load.
     */
    private static final long serialVersionUID = 8208193730757270154L;

    enum StickerType {
        @SerializedName("caricature")
        CARICATURE,
        @SerializedName("caricature_low")
        CARICATURE_LOW,
        @SerializedName("sketch")
        SKETCH,
        @SerializedName("real_ws")
        REAL_WS,
        @SerializedName("head_shot")
        HEAD_SHOT
    }

    enum ImageBalloonLocationType {
        @SerializedName("front")
        FRONT,
        @SerializedName("back")
        BACK,
        /**
         * The JSON string "null" maps to this constant, which is also the default for
         * imageBlnLocation.
         */
        @SerializedName("null")
        NULL
    }

    public StickerType stickerType = StickerType.CARICATURE;

    public int skinLuminosity;

    public float borderThickness;

    public boolean imageBlnExist;

    public float faceAngle;

    public float faceScale;

    /**
     * Point fields start non-null, so code can read them even when the JSON leaves them out.
     */
    public Point faceCenter = new Point();

    public float zoomScale;

    public float zoomRadius;

    public Point zoomCenter = new Point();

    public float imageBlnAngle;

    public Point imageBlnCenter = new Point();

    public ImageBalloonLocationType imageBlnLocation = ImageBalloonLocationType.NULL;

    public int outlineColor = 0;

    public String stickerId;
}
