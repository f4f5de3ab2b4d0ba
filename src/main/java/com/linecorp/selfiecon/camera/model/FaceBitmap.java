/*
 * Pairs a bitmap with the face info found in it; TakenData clears only the bitmap.
 */
package com.linecorp.selfiecon.camera.model;

import android.graphics.Bitmap;

public class FaceBitmap {
    public Bitmap bitmap;
    public FaceInfo faceInfo;

    public FaceBitmap(Bitmap bitmap, FaceInfo faceInfo) {
        this.bitmap = bitmap;
        this.faceInfo = faceInfo;
    }
}
