/*
 * Stores the face, eye and mouth rectangles of a detected face and lets them travel through a
 * Parcel. The rect-based constructors copy coordinates into the field RectFs with set(), so later
 * changes to the caller's rectangles do not reach this object.
 */
package com.linecorp.selfiecon.camera.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class FaceInfo implements Parcelable {
    public RectF faceRect = new RectF();
    public RectF leftEyeRect = new RectF();
    public RectF rightEyeRect = new RectF();
    public RectF mouthRect = new RectF();

    public static final Parcelable.Creator<FaceInfo> CREATOR = new Parcelable.Creator<FaceInfo>() {

        @Override
        public FaceInfo createFromParcel(Parcel in) {
            return new FaceInfo(in);
        }

        @Override
        public FaceInfo[] newArray(int size) {
            return new FaceInfo[size];
        }
    };

    public FaceInfo() {
    }

    public FaceInfo(RectF faceRect, RectF leftEyeRect, RectF rightEyeRect, RectF mouthRect) {
        this.faceRect.set(faceRect);
        this.leftEyeRect.set(leftEyeRect);
        this.rightEyeRect.set(rightEyeRect);
        this.mouthRect.set(mouthRect);
    }

    /**
     * Eyes and mouth stay empty, so isFaceDetectionFailed() returns true for an object built this
     * way.
     */
    public FaceInfo(RectF faceRect) {
        this.faceRect.set(faceRect);
    }

    /**
     * Reads the four rectangles in the same order writeToParcel() writes them; changing either
     * order breaks the other.
     */
    public FaceInfo(Parcel in) {
        faceRect = in.readParcelable(getClass().getClassLoader());
        leftEyeRect = in.readParcelable(getClass().getClassLoader());
        rightEyeRect = in.readParcelable(getClass().getClassLoader());
        mouthRect = in.readParcelable(getClass().getClassLoader());
    }

    public FaceInfo(FaceInfo src) {
        this(src.faceRect, src.leftEyeRect, src.rightEyeRect, src.mouthRect);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(faceRect, 0);
        dest.writeParcelable(leftEyeRect, 0);
        dest.writeParcelable(rightEyeRect, 0);
        dest.writeParcelable(mouthRect, 0);
    }

    /**
     * True when none of the left eye, right eye and mouth has both positive width and height;
     * faceRect is not checked. Example: a mouth spanning 0..10 by 0..5 alone makes the result
     * false.
     */
    public boolean isFaceDetectionFailed() {
        return !((leftEyeRect.width() > 0 && leftEyeRect.height() > 0) || (rightEyeRect.width() > 0 && rightEyeRect.height() > 0) || (mouthRect
                .width() > 0 && mouthRect.height() > 0));
    }
}
