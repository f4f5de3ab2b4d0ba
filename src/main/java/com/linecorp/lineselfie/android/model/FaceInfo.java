/*
 * Holds rectangles for a face, both eyes and the mouth. Every constructor allocates fresh RectF
 * objects and copies values in with set, so an instance never shares rectangles with its
 * arguments. The copy constructor goes through the four-rect constructor for that reason.
 */
package com.linecorp.lineselfie.android.model;

import android.graphics.RectF;

public class FaceInfo {
    public RectF faceRect;
    public RectF leftEyeRect;
    public RectF rightEyeRect;
    public RectF mouthRect;

    public FaceInfo() {
        faceRect = new RectF();
        leftEyeRect = new RectF();
        rightEyeRect = new RectF();
        mouthRect = new RectF();
    }

    public FaceInfo(RectF faceRect) {
        this();
        this.faceRect.set(faceRect);
    }

    public FaceInfo(RectF faceRect, RectF leftEyeRect, RectF rightEyeRect, RectF mouthRect) {
        this();

        this.faceRect.set(faceRect);
        this.leftEyeRect.set(leftEyeRect);
        this.rightEyeRect.set(rightEyeRect);
        this.mouthRect.set(mouthRect);
    }

    public FaceInfo(FaceInfo faceInfo) {
        this(faceInfo.faceRect, faceInfo.leftEyeRect, faceInfo.rightEyeRect, faceInfo.mouthRect);
    }

    /**
     * True only when all three of left eye, right eye and mouth have non-positive width or height;
     * faceRect is not checked. A default-constructed instance has all rects empty and so reports
     * true.
     */
    public boolean isFaceDetectionFailed() {
        boolean isFaceDetectionFailed = (leftEyeRect.width() <= 0 || leftEyeRect.height() <= 0) &&
                (rightEyeRect.width() <= 0 || rightEyeRect.height() <= 0) &&
                (mouthRect.width() <= 0 || mouthRect.height() <= 0);

        return isFaceDetectionFailed;
    }
}
