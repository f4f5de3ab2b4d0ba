/*
 * Holds three int color values for a sticker face, with value equality, copy construction, and
 * Parcelable and Serializable support. All three at zero counts as transparent, which is also the
 * default state.
 */
package com.linecorp.selfiecon.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 현재 스티커 얼굴에 적용된 skin 색상
 */

public class SkinColor implements Parcelable, Serializable {
    public int color = 0;
    public int color1 = 0;
    public int color2 = 0;

    public SkinColor() {
    }

    public SkinColor(int color, int color1, int color2) {
        this.color = color;
        this.color1 = color1;
        this.color2 = color2;
    }

    /**
     * A null source leaves all three values at zero, giving a transparent color rather than
     * failing.
     */
    public SkinColor(SkinColor skinColor) {
        if (skinColor != null) {
            this.color = skinColor.color;
            this.color1 = skinColor.color1;
            this.color2 = skinColor.color2;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when all three values match; null or any other type is unequal.
        if (o != null && o instanceof SkinColor) {
            SkinColor comparePt = (SkinColor) o;
            return this.color == comparePt.color && this.color1 == comparePt.color1 && this.color2 == comparePt.color2;
        }
        return false;
    }

    // Parcelable
    private SkinColor(Parcel in) {
        // Reads in the same order that writeToParcel writes: color, color1, color2. Changing one
        // order without the other would swap the values.
        this.color = in.readInt();
        this.color1 = in.readInt();
        this.color2 = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.color);
        dest.writeInt(this.color1);
        dest.writeInt(this.color2);
    }

    public static final Creator<SkinColor> CREATOR = new Creator<SkinColor>() {
        @Override
        public SkinColor createFromParcel(Parcel in) {
            return new SkinColor(in);
        }

        @Override
        public SkinColor[] newArray(int size) {
            return new SkinColor[size];
        }
    };

    public boolean isTransparent() {
        return this.color == 0 && this.color1 == 0 && this.color2 == 0;
    }

}
