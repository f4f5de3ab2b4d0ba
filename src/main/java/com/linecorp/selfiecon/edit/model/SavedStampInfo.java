/*
 * Holds one placed sticker's id, center, scale, rotation angle and flip, plus an exist flag, and
 * can be passed through an Android Parcel. getCenter and getScale return the stored values
 * multiplied by MemoryStrategy's sticker image scale, while equals compares the raw stored values,
 * rounding the center and scale to three decimals first. The Parcel constructor must read the
 * fields in the same order that writeToParcel writes them.
 */
package com.linecorp.selfiecon.edit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.selfiecon.common.graphics.Point;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.model.BaseModel;
import com.linecorp.selfiecon.core.MemoryStrategy;

/**
 * 저장된 스티커 데이터 클래스
 */
public class SavedStampInfo extends BaseModel implements Parcelable {


    private boolean exist;

    public String id;
    public PointF center;
    public float scale;
    public float angle;
    public boolean flip;

    /**
     * scale and angle keep the float default of zero and exist stays false until setExist is
     * called.
     */
    public SavedStampInfo() {
        this.id = "";
        this.flip = false;
        this.center = new PointF();
    }

    public SavedStampInfo(Parcel pc) {
        // The field order here mirrors writeToParcel, and booleans come back from ints where 1
        // means true.
        this.setExist(pc.readInt() == 1);
        this.id = pc.readString();
        this.center = pc.readParcelable(Point.class.getClassLoader());
        this.scale = pc.readFloat();
        this.angle = pc.readFloat();
        this.flip = (pc.readInt() == 1);
    }

    public PointF getCenter() {
        // A new PointF is built, so the stored center is not changed; e.g. a stored center (100,
        // 50) with an image scale of 0.5 returns (50, 25).
        float scale = MemoryStrategy.getStickerImageScale();
        PointF newCenter = new PointF(this.center.xPos * scale, this.center.yPos * scale);
        return newCenter;
    }

    public float getScale() {
        // Like getCenter, this returns the stored scale times the image scale and leaves the field
        // as is; e.g. a stored 2.0 with an image scale of 0.5 gives 1.0.
        return this.scale * MemoryStrategy.getStickerImageScale();
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;

        if (object != null && object instanceof SavedStampInfo) {
            SavedStampInfo to = (SavedStampInfo) object;

            // The loop runs at most once and acts as a breakable block: the first field that
            // differs breaks out with result still false.
            while (true) {
                if (this.isExist() != to.isExist())             break;
                if (!this.id.equals(to.id))                     break;
                // Center x, center y and scale are rounded to three decimals before comparing, so
                // 1.2344 and 1.2341 both become 1.234 and count as equal; angle and flip must
                // match exactly.
                if (Math.round(this.center.xPos * 1000f) / 1000f != Math.round(to.center.xPos * 1000f) / 1000f) break;
                if (Math.round(this.center.yPos * 1000f) / 1000f != Math.round(to.center.yPos * 1000f) / 1000f) break;
                if (Math.round(this.scale * 1000f) / 1000f != Math.round(to.scale * 1000f) / 1000f)     break;
                if (this.angle != to.angle)                     break;
                if (this.flip != to.flip)                       break;

                result = true;
                break;
            }
        }

        return result;
    }

    public static final Parcelable.Creator<SavedStampInfo> CREATOR = new Parcelable.Creator<SavedStampInfo>() {
        public SavedStampInfo createFromParcel(Parcel in) {
            return new SavedStampInfo(in);
        }

        public SavedStampInfo[] newArray(int size) {
            return new SavedStampInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int flag) {
        // Booleans are written as the ints 1 or 0, and the order must stay in step with the Parcel
        // constructor.
        pc.writeInt(this.isExist() ? 1 : 0);
        pc.writeString(this.id);
        pc.writeParcelable(this.center, flag);
        pc.writeFloat(this.scale);
        pc.writeFloat(this.angle);
        pc.writeInt(this.flip ? 1 : 0);
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }
}
