/*
 * Stores one stamp layer's placement (existence flag, id, center, scale, rotation angle and flip)
 * and moves it through a Parcel in a fixed field order. center and scale are kept unscaled;
 * getCenter and getScale return them multiplied by MemoryStrategy's sticker image scale, while
 * equals and the parcel use the raw values.
 */
package com.linecorp.lineselfie.android.model.save;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.lineselfie.android.common.graphics.Point;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.helper.MemoryStrategy;
import com.linecorp.lineselfie.android.model.BaseModel;

public class SavedStampInfo extends BaseModel implements Parcelable {

    /*for parcelable*/
    public static final Parcelable.Creator<SavedStampInfo> CREATOR
            = new Parcelable.Creator<SavedStampInfo>() {

        @Override
        public SavedStampInfo createFromParcel(Parcel source) {
            return new SavedStampInfo(source);
        }

        @Override
        public SavedStampInfo[] newArray(int size) {
            return new SavedStampInfo[size];
        }
    };
    private boolean exist;
    public String id = "";
    public boolean flip = false;
    public PointF center;
    public float scale;
    public float angle;

    /**
     * Starts absent, with an empty id, unflipped, zero scale and angle, and a new center point.
     */
    public SavedStampInfo() {
        center = new PointF();
    }

    /**
     * Field order must mirror writeToParcel.
     */
    public SavedStampInfo(Parcel source) {
        setExist(source.readInt() == 1);
        id = source.readString();
        center = source.readParcelable(Point.class.getClassLoader());
        scale = source.readFloat();
        angle = source.readFloat();
        flip = source.readInt() == 1;
    }

    public PointF getCenter() {
        float stickerImageScale = MemoryStrategy.getStickerImageScale();
        // Returns a new point on each call, so changing it leaves the stored center untouched.
        // With a factor of 0.5, a stored center (200, 100) comes back as (100, 50).
        PointF newCenter = new PointF(center.xPos * stickerImageScale, center.yPos * stickerImageScale);

        return newCenter;
    }

    public float getScale() {
        return scale * MemoryStrategy.getStickerImageScale();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SavedStampInfo)) {
            return false;
        }

        SavedStampInfo info = (SavedStampInfo) o;

        // compare scale rounded to three decimal places
        int scale1 = Math.round(scale * 1000);
        int scale2 = Math.round(info.scale * 1000);

        // Scale matches when both round to the same thousandth: 1.2344 and 1.2341 both become 1234
        // and match, while 1.2344 and 1.2346 become 1234 and 1235 and differ. Angle has no
        // tolerance and must be exactly equal.
        return isExist() == info.isExist() && id.equals(info.id)
                && center.equals(info.center) && scale1 / (float) 1000 == scale2 / (float) 1000
                && angle == info.angle && flip == info.flip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isExist() ? 1 : 0);
        dest.writeString(id);
        dest.writeParcelable(center, flags);
        dest.writeFloat(scale);
        dest.writeFloat(angle);
        dest.writeInt(flip ? 1 : 0);
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }
}
