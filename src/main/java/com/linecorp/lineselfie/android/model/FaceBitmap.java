/*
 * Pairs a bitmap with the face geometry detected in it.
 */
package com.linecorp.lineselfie.android.model;

import android.graphics.Bitmap;

public class FaceBitmap {
    public Bitmap bitmap;
    public FaceInfo faceInfo;

    public FaceBitmap(Bitmap bitmap, FaceInfo faceInfo) {
        this.bitmap = bitmap;
        this.faceInfo = faceInfo;
    }
}
