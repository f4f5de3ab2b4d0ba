/*
 * Describes how one sticker is laid out: its style, face placement, zoom region, image balloon
 * placement, and skin and outline settings. It implements both Parcelable, with an explicit field
 * order, and Serializable. The position and size getters multiply stored values by
 * MemoryStrategy.getStickerImageScale(), so raw fields are unscaled and getters return values at
 * the current sticker image scale. Angles, zoomScale and color fields are never scaled.
 */
package com.linecorp.lineselfie.android.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gsonex.annotations.SerializedName;
import com.linecorp.lineselfie.android.common.graphics.Point;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.helper.MemoryStrategy;

import java.io.Serializable;

public class JsonInfo implements Parcelable, Serializable {

    /**
     * Fixed id for Java serialization; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 8208194730755270054L;

    /**
     * Also selects the face bitmap in FilteredBitmapContainer.
     */
    public enum StickerType {
        @SerializedName("caricature")
        CARICATURE,

        @SerializedName("caricature_low")
        CARICATURE_LOW,

        @SerializedName("sketch")
        SKETCH,

        @SerializedName("real_ws")
        REAL_WS,

        @SerializedName("head_shot")
        HEAD_SHOT;
    }

    public enum ImageBalloonLocationType {
        @SerializedName("front")
        FRONT,

        @SerializedName("back")
        BACK,

        /**
         * Default of imageBlnLocation; maps to the string "null" in serialized data.
         */
        @SerializedName("null")
        NULL;
    }

    public String stickerId;

    /**
     * Field defaults apply to deserialized or default-built instances; the Parcel constructor
     * overwrites them all.
     */
    public StickerType stickerType = StickerType.CARICATURE;

    public Point faceCenter = new Point();

    public float faceAngle;

    public float faceScale;

    public Point zoomCenter = new Point();

    public float zoomRadius;

    public float zoomScale;

    public boolean imageBlnExist;

    public Point imageBlnCenter = new Point();

    public float imageBlnAngle;

    public ImageBalloonLocationType imageBlnLocation = ImageBalloonLocationType.NULL;

    public int skinLuminosity;

    public StickerSet.DownloadType downloadType;

    public String headShotItemName;

    public SkinColor skinColor = new SkinColor();

    public int outlineColor = Color.TRANSPARENT;

    public float borderThickness;

    /**
     * Follows writeToParcel's order, not declaration order; zoomScale, for instance, comes after
     * imageBlnLocation. Any change must be made in both methods.
     */
    private JsonInfo(Parcel in) {
        stickerId = in.readString();
        stickerType = (StickerType)in.readSerializable();
        faceCenter = (Point)in.readParcelable(Point.class.getClassLoader());
        faceAngle = in.readFloat();
        faceScale = in.readFloat();
        zoomCenter = (Point)in.readParcelable(Point.class.getClassLoader());
        zoomRadius = in.readFloat();
        // Booleans travel as ints; any value other than 1 reads as false.
        imageBlnExist = (in.readInt() == 1) ? true : false;
        imageBlnCenter = (Point)in.readParcelable(Point.class.getClassLoader());
        imageBlnAngle = in.readFloat();
        imageBlnLocation = (ImageBalloonLocationType)in.readSerializable();
        zoomScale = in.readFloat();
        skinLuminosity = in.readInt();
        downloadType = (StickerSet.DownloadType)in.readSerializable();
        skinColor = (SkinColor)in.readParcelable(SkinColor.class.getClassLoader());
        outlineColor = in.readInt();
        borderThickness = in.readFloat();
        headShotItemName = in.readString();
    }

    /**
     * Returns a new PointF each call. Example: faceCenter (100, 200) at scale 0.5 gives (50, 100).
     */
    public PointF getFaceCenter() {
        final float scale = MemoryStrategy.getStickerImageScale();
        PointF pf = new PointF(faceCenter.x * scale,
                faceCenter.y * scale);
        return pf;
    }
    public void setHeadShotItemName(final String headShotItemName) {
        this.headShotItemName = headShotItemName;
    }

    public void setSkinColor(final SkinColor color) {
        this.skinColor = color;
    }

    /**
     * faceAngle has no getter and is left unscaled, since rotation does not depend on image size.
     */
    public float getFaceScale() {
        return faceScale * MemoryStrategy.getStickerImageScale();
    }

    /**
     * Same scaling as getFaceCenter, applied to the balloon position.
     */
    public PointF getImageBlnCenter() {
        final float scale = MemoryStrategy.getStickerImageScale();
        PointF pf = new PointF(imageBlnCenter.x * scale,
                imageBlnCenter.y * scale);
        return pf;
    }

    public PointF getZoomCenter() {
        final float scale = MemoryStrategy.getStickerImageScale();
        PointF pf = new PointF(zoomCenter.x * scale,
                zoomCenter.y * scale);
        return pf;
    }

    /**
     * A radius is a length, so it takes the same factor as the center points.
     */
    public float getZoomRadius() {
        return zoomRadius * MemoryStrategy.getStickerImageScale();
    }

    public boolean isHeadShot() {
        return (stickerType == StickerType.HEAD_SHOT);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor exactly; headShotItemName is written last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stickerId);
        dest.writeSerializable(stickerType);
        dest.writeParcelable(faceCenter, flags);
        dest.writeFloat(faceAngle);
        dest.writeFloat(faceScale);
        dest.writeParcelable(zoomCenter, flags);
        dest.writeFloat(zoomRadius);
        // Writes 1 for true and 0 for false, matching the check in the Parcel constructor.
        dest.writeInt((imageBlnExist) ? 1 : 0);
        dest.writeParcelable(imageBlnCenter, flags);
        dest.writeFloat(imageBlnAngle);
        dest.writeSerializable(imageBlnLocation);
        dest.writeFloat(zoomScale);
        dest.writeInt(skinLuminosity);
        dest.writeSerializable(downloadType);
        dest.writeParcelable(skinColor, flags);
        dest.writeInt(outlineColor);
        dest.writeFloat(borderThickness);
        dest.writeString(headShotItemName);
    }

    /**
     * Android uses this to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<JsonInfo> CREATOR = new Parcelable.Creator<JsonInfo>() {
        public JsonInfo createFromParcel(Parcel in) {
            return new JsonInfo(in);
        }

        public JsonInfo[] newArray(int size) {
            return new JsonInfo[size];
        }
    };
}
