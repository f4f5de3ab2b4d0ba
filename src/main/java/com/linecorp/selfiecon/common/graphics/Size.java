/*
 * Holds a mutable width and height in whole pixels that can travel in an Android Parcel or by Java
 * serialization; the float constructor rounds each side, and min gives the shorter side.
 */
package com.linecorp.selfiecon.common.graphics;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A size in whole pixels, stored as {"width": .., "height": ..}.
 */
public class Size implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Rounds to the nearest pixel, e.g. 100 * 1.5f by 33 * 1.5f gives 150 x 50.
     */
    public Size(float width, float height) {
        // Math.round rounds halves up, so 2.5f becomes 3 and -2.5f becomes -2.
        this(Math.round(width), Math.round(height));
    }

    public Size(Size size) {
        this(size.width, size.height);
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void set(Size size) {
        set(size.width, size.height);
    }

    /**
     * The shorter side, e.g. 150 x 50 gives 50.
     */
    public int min() {
        return Math.min(width, height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
        public Size createFromParcel(Parcel in) {
            // The first int read becomes width because arguments are evaluated left to right,
            // matching the order of writeToParcel.
            return new Size(in.readInt(), in.readInt());
        }

        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
