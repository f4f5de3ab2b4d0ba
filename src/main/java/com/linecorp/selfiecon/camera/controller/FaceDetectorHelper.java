/*
 * Derives face, eye and mouth rectangles from a face midpoint and eye distance, and crops a face
 * into a square-fitted bitmap. getFaceInfo builds all four rectangles in source-image coordinates:
 * the face rectangle comes first because the eye and mouth sizes are fractions of it. cropFace
 * then draws that face region, optionally widened by a margin, into a new bitmap and remaps the
 * feature rectangles into the bitmap's coordinates. The mapping subtracts the truncated face
 * origin and scales by the same factor used for drawing, so the rectangles line up with the pixels
 * drawn.
 */
package com.linecorp.selfiecon.camera.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.selfiecon.camera.model.FaceBitmap;
import com.linecorp.selfiecon.camera.model.FaceInfo;

public class FaceDetectorHelper {

    /** 얼굴 영역 */
    public static final float FACE_POSITION_MULTI_NUM = 1.185f;

    /** 얼굴 영역(위) */
    public static final float FACE_TOP_POSITION_MULTI_NUM = 0.74f;

    /** 얼굴 영역(아래) */
    public static final float FACE_BOTTOM_POSITION_MULTI_NUM = 1.63f;

    /** 눈이 차지하는 영역의 얼굴폭.너비 */
    public static final float EYES_WIDTH_DIVIDE_NUM = 4f;

    /** 눈이 차지하는 영역의 얼굴 높이 */
    public static final float OBJECT_HEIGHT_DIVIDE_NUM = 7.5f;


    /**
     * Builds the face rectangle first, then derives the two eye rectangles and the mouth rectangle
     * from its size, so all four share one scale.
     */
    public static FaceInfo getFaceInfo(PointF midPoint, float eyesDistance) {

        RectF faceRect = getFaceRect(midPoint, eyesDistance);
        RectF lEyeRect = getLeftEyeRect(midPoint, eyesDistance, faceRect);
        RectF rEyeRect = getRightEyeRect(midPoint, eyesDistance, faceRect);
        RectF mouthRect = getMouthRect(midPoint, eyesDistance, faceRect);

        FaceInfo faceInfo = new FaceInfo(faceRect, lEyeRect, rEyeRect, mouthRect);
        return faceInfo;
    }

    public static RectF getFaceRect(PointF midPoint, float eyesDistance) {
        return getFaceRect(midPoint, eyesDistance, FACE_POSITION_MULTI_NUM, FACE_TOP_POSITION_MULTI_NUM,
                FACE_BOTTOM_POSITION_MULTI_NUM);
    }

    /**
     * Horizontal reach is symmetric, vertical reach is not. With the defaults both spans are 2.37
     * × eyesDistance, so the face is square. For midpoint (100,100) and distance 40 this gives
     * (52.6, 70.4, 147.4, 165.2).
     */
    public static RectF getFaceRect(PointF midPoint, float eyesDistance, float facePositionMulti,
            float faceTopPositionMulti, float faceBottomPositionMulti) {
        RectF faceRect = new RectF(midPoint.x - eyesDistance * facePositionMulti, midPoint.y - eyesDistance
                * faceTopPositionMulti, midPoint.x + eyesDistance * facePositionMulti, midPoint.y + eyesDistance
                * faceBottomPositionMulti);
        return faceRect;
    }

    public static RectF getLeftEyeRect(PointF midPoint, float eyesDistance, RectF faceRect) {
        return getLeftEyeRect(midPoint, eyesDistance, faceRect, EYES_WIDTH_DIVIDE_NUM, OBJECT_HEIGHT_DIVIDE_NUM);
    }

    /**
     * The eye box is a quarter of the face width and 1/7.5 of its height, centred half the eye
     * distance left of the midpoint. In the example above this is 23.7 × 12.64, centred at
     * (80,100).
     */
    public static RectF getLeftEyeRect(PointF midPoint, float eyesDistance, RectF faceRect, float eyesWidthDivideNum,
            float objectHeightDividedNum) {
        float eyeRectWidth = faceRect.width() / eyesWidthDivideNum;
        float eyeRectHeight = faceRect.height() / objectHeightDividedNum;
        RectF lEyeRect = new RectF(midPoint.x - eyesDistance / 2 - eyeRectWidth / 2, midPoint.y - eyeRectHeight / 2,
                midPoint.x - eyesDistance / 2 + eyeRectWidth / 2, midPoint.y + eyeRectHeight / 2);
        return lEyeRect;
    }

    public static RectF getRightEyeRect(PointF midPoint, float eyesDistance, RectF faceRect) {
        return getRightEyeRect(midPoint, eyesDistance, faceRect, EYES_WIDTH_DIVIDE_NUM, OBJECT_HEIGHT_DIVIDE_NUM);
    }

    public static RectF getRightEyeRect(PointF midPoint, float eyesDistance, RectF faceRect, float eyesWidthDivideNum,
            float objectHeightDividedNum) {
        float eyeRectWidth = faceRect.width() / eyesWidthDivideNum;
        float eyeRectHeight = faceRect.height() / objectHeightDividedNum;
        RectF rEyeRect = new RectF(midPoint.x + eyesDistance / 2 - eyeRectWidth / 2, midPoint.y - eyeRectHeight / 2,
                midPoint.x + eyesDistance / 2 + eyeRectWidth / 2, midPoint.y + eyeRectHeight / 2);
        return rEyeRect;
    }

    public static RectF getMouthRect(PointF midPoint, float eyesDistance, RectF faceRect) {
        return getMouthRect(midPoint, eyesDistance, faceRect, OBJECT_HEIGHT_DIVIDE_NUM);
    }

    /**
     * The mouth box is as wide as the eye distance and starts one eye distance below the midpoint.
     * In the example this is (80, 140, 120, 152.64).
     */
    public static RectF getMouthRect(PointF midPoint, float eyesDistance, RectF faceRect, float objectDividedNum) {
        float eyeRectHeight = faceRect.height() / objectDividedNum;
        float mouthRectWidth = eyesDistance;
        RectF mouthRect = new RectF(midPoint.x - mouthRectWidth / 2, midPoint.y + eyesDistance, midPoint.x
                + mouthRectWidth / 2, midPoint.y + eyesDistance + eyeRectHeight);
        return mouthRect;
    }

    public static FaceBitmap cropFace(Bitmap sourceBitmap, FaceInfo faceInfo, int desiredSize,
            boolean hasFaceMask, Rect faceMarginRect) throws Exception, Error{
        // Float edges are truncated to ints. The same truncation is used for diffX and diffY in
        // the private getFaceInfo, so the remapped feature boxes match the drawn pixels.
        Rect rn = new Rect((int)faceInfo.faceRect.left, (int)faceInfo.faceRect.top, 
                (int)faceInfo.faceRect.right, (int)faceInfo.faceRect.bottom);
        
        // Fits the longer side of the face to desiredSize. A 95×95 face with desiredSize 190 gives
        // scale 2.
        float scale;
        if (rn.width() > rn.height()) {
            scale = desiredSize / (float)rn.width(); 
        } else {
            scale = desiredSize / (float)rn.height();
        }
        
        int resultWidth = (int)(rn.width()*scale); 
        int resultHeight = (int)(rn.height()*scale);
        // Without a mask, margins are added in output pixels. A margin of 10 on each side turns
        // 190×190 into 210×210.
        if (!hasFaceMask) {
            resultWidth += faceMarginRect.left + faceMarginRect.right; 
            resultHeight += faceMarginRect.top + faceMarginRect.bottom;
        }
        Bitmap resultBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(resultBitmap); 

        RectF destRect = new RectF(0, 0, resultWidth, resultHeight);
        Paint paint = new Paint(); 
        paint.setFilterBitmap(true); 
        paint.setAntiAlias(true);
        paint.setDither(true);
        
        if (hasFaceMask) {
            c.drawBitmap(sourceBitmap, rn, destRect, paint);
        } else {
            Rect marginedSourceRect = new Rect(); 
            // Converts the output margin back into source pixels by dividing by scale, then rounds
            // with +0.5. With scale 2 and a margin of 10, each source edge moves out by 5, so the
            // source region keeps the same aspect as destRect.
            marginedSourceRect.left = (int)((float)rn.left - (float)faceMarginRect.left/scale + 0.5f);
            marginedSourceRect.top = (int)((float)rn.top - (float)faceMarginRect.top/scale + 0.5f);
            marginedSourceRect.right = (int)((float)rn.right + (float)faceMarginRect.right/scale + 0.5f);
            marginedSourceRect.bottom = (int)((float)rn.bottom + (float)faceMarginRect.bottom/scale + 0.5f);
            c.drawBitmap(sourceBitmap, marginedSourceRect, destRect, paint);
        }
        // The mapped face rectangle covers the whole result bitmap, margin included. The feature
        // boxes are computed for the unmargined crop, so they must be shifted by the left and top
        // margin afterwards.
        FaceInfo mappedFaceInfo = getFaceInfo(resultWidth, resultHeight, faceInfo, scale);
        if (!hasFaceMask) {
            mappedFaceInfo.leftEyeRect.offset(faceMarginRect.left, faceMarginRect.top);
            mappedFaceInfo.rightEyeRect.offset(faceMarginRect.left, faceMarginRect.top);
            mappedFaceInfo.mouthRect.offset(faceMarginRect.left, faceMarginRect.top);
        }
        FaceBitmap fb = new FaceBitmap(resultBitmap, mappedFaceInfo);
        return fb; 
    }

    /**
     * Shifts each feature box by the truncated face origin, then scales it about (0,0). The order
     * matters: scaling before the shift would also scale the origin offset.
     */
    private static FaceInfo getFaceInfo(int resultWidth, int resultHeight, FaceInfo faceInfo, float scale) {
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        
        FaceInfo mappedFaceInfo = new FaceInfo();
        mappedFaceInfo.faceRect.set(0, 0, resultWidth, resultHeight); 
        int diffX = (int)faceInfo.faceRect.left; 
        int diffY = (int)faceInfo.faceRect.top;
        
        mappedFaceInfo.leftEyeRect.set(faceInfo.leftEyeRect);
        mappedFaceInfo.leftEyeRect.offset(-diffX, -diffY); 
        matrix.mapRect(mappedFaceInfo.leftEyeRect); 
        
        mappedFaceInfo.rightEyeRect.set(faceInfo.rightEyeRect);
        mappedFaceInfo.rightEyeRect.offset(-diffX, -diffY); 
        matrix.mapRect(mappedFaceInfo.rightEyeRect); 
        
        mappedFaceInfo.mouthRect.set(faceInfo.mouthRect);
        mappedFaceInfo.mouthRect.offset(-diffX, -diffY); 
        matrix.mapRect(mappedFaceInfo.mouthRect); 
        return mappedFaceInfo; 
    }
}
