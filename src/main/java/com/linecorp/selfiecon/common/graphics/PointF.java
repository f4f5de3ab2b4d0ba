/*
 * Holds a mutable float coordinate pair that can travel in an Android Parcel or by Java
 * serialization, and can be set or shifted in place; it can be built from an integer Point, whose
 * ints widen to float.
 */
package com.linecorp.selfiecon.common.graphics;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A float point, stored as {"xPos": .., "yPos": ..}.
 */
public class PointF implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public float xPos;
    public float yPos;

    public PointF() {
    }

    public PointF(float xPos, float yPos) {
        this.xPos = xPos;
        this.yPos = yPos;
    }

    public PointF(PointF point) {
        this(point.xPos, point.yPos);
    }

    public PointF(Point point) {
        this(point.x, point.y);
    }

    public void set(float xPos, float yPos) {
        this.xPos = xPos;
        this.yPos = yPos;
    }

    public void set(PointF point) {
        set(point.xPos, point.yPos);
    }

    public void set(Point point) {
        set(point.x, point.y);
    }

    /**
     * Shifts the point in place, e.g. (10, 5) offset by (2.5, -1) becomes (12.5, 4).
     */
    public void offset(float dx, float dy) {
        xPos += dx;
        yPos += dy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(xPos);
        dest.writeFloat(yPos);
    }

    public static final Parcelable.Creator<PointF> CREATOR = new Parcelable.Creator<PointF>() {
        public PointF createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first float read becomes xPos,
            // matching the order writeToParcel writes them; swapping the writes would swap the
            // axes.
            return new PointF(in.readFloat(), in.readFloat());
        }

        public PointF[] newArray(int size) {
            return new PointF[size];
        }
    };
}
