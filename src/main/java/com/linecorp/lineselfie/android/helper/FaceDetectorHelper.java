/*
 * Estimates face, eye and mouth rectangles from the midpoint between the eyes and the eye
 * distance, using fixed ratios of that distance. It can also crop the face region of a bitmap into
 * a new bitmap whose longer side is 250 px. getFaceInfo builds the face rectangle first, because
 * the eye and mouth heights and the eye width are derived from its size. cropFace then moves every
 * feature rectangle into the cropped bitmap's coordinates by shifting it by the face origin and
 * scaling it by the crop factor.
 */
package com.linecorp.lineselfie.android.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.lineselfie.android.model.FaceBitmap;
import com.linecorp.lineselfie.android.model.FaceInfo;

public class FaceDetectorHelper {
    /**
     * Target length in pixels of the cropped face's longer side.
     */
    private static final int FACE_SIZE = 250;
    /**
     * FACE_POSITION_MULTI_NUM * eye distance = face width / 2 ... magic number
     */
    public static final float FACE_POSITION_MULTI_NUM = 1.185f;
    /**
     * FACE_TOP_POSITION_MULTI_NUM * eye distance = distance from the eyes up
     * to the face top ... magic number
     */
    public static final float FACE_TOP_POSITION_MULTI_NUM = 0.74f;
    /**
     * FACE_BOTTOM_POSITION_MULTI_NUM * eye distance = distance from the eyes
     * down to the face bottom ... magic number
     */
    public static final float FACE_BOTTOM_POSITION_MULTI_NUM = 1.63f;
    /**
     * eye width = face width/ EYES_WIDTH_DIVIDE_NUM ... magic number
     */
    public static final float EYES_WIDTH_DIVIDE_NUM = 4.0f;
    /**
     * object height= face height/ OBJECT_HEIGHT_DIVIDE_NUM ... magic number
     */
    public static final float OBJECT_HEIGHT_DIVIDE_NUM = 7.5f;

    /**
     * Example: with midpoint (100,100) and distance 40, the face is 52.6,70.4 to 147.4,165.2, and
     * the left eye spans x 68.15 to 91.85 and y 93.68 to 106.32. The mouth spans x 80 to 120 and y
     * 140 to 152.64.
     */
    public static FaceInfo getFaceInfo(PointF eyesMidPoint, float eyesDistance) {
        RectF faceRect = getFaceRect(eyesMidPoint, eyesDistance);
        RectF leftEyeRect = getLeftEyeRect(eyesMidPoint, eyesDistance,
                faceRect);
        RectF rightEyeRect = getRightEyeRect(eyesMidPoint, eyesDistance,
                faceRect);
        RectF mouthRect = getMouthRect(eyesMidPoint, eyesDistance, faceRect);
        FaceInfo faceInfo = new FaceInfo(faceRect, leftEyeRect, rightEyeRect,
                mouthRect);
        return faceInfo;
    }

    public static RectF getFaceRect(PointF eyesMidPoint, float eyesDistance) {
        return getFaceRect(eyesMidPoint, eyesDistance,
                FACE_POSITION_MULTI_NUM, FACE_TOP_POSITION_MULTI_NUM,
                FACE_BOTTOM_POSITION_MULTI_NUM);
    }

    public static RectF getFaceRect(PointF eyesMidPoint, float eyesDistance,
            float multiNum, float topMultiNum, float bottmMultiNum) {
        // Horizontally symmetric around the midpoint with half-width multiNum times the distance;
        // vertically it reaches topMultiNum distances above and bottmMultiNum below.
        RectF faceRect = new RectF(eyesMidPoint.x - eyesDistance * multiNum,
                eyesMidPoint.y - eyesDistance * topMultiNum, eyesMidPoint.x
                        + eyesDistance * multiNum, eyesMidPoint.y
                        + eyesDistance * bottmMultiNum);
        return faceRect;
    }

    public static RectF getLeftEyeRect(PointF eyesMidPoint,
            float eyesDistance, RectF faceRect) {
        return getLeftEyeRect(eyesMidPoint, eyesDistance, faceRect,
                EYES_WIDTH_DIVIDE_NUM, OBJECT_HEIGHT_DIVIDE_NUM);
    }

    /**
     * The second argument is treated as the eye distance: the eye is centered half that distance
     * left of the midpoint, at the midpoint's height.
     */
    public static RectF getLeftEyeRect(PointF eyesMidPoint,
            float leftEyeRight, RectF faceRect, float widthDivideNum,
            float heightDivideNum) {
        // Eye size comes from the face rectangle, so faceRect must already be computed from the
        // same midpoint and distance.
        float leftEyeWidth = faceRect.width() / widthDivideNum;
        float leftEyeHeight = faceRect.height() / heightDivideNum;
        RectF leftEyeRect = new RectF(eyesMidPoint.x - leftEyeRight / 2
                - leftEyeWidth / 2, eyesMidPoint.y - leftEyeHeight / 2,
                eyesMidPoint.x - leftEyeRight / 2 + leftEyeWidth / 2,
                eyesMidPoint.y + leftEyeHeight / 2);
        return leftEyeRect;
    }

    public static RectF getRightEyeRect(PointF eyesMidPoint,
            float eyesDistance, RectF faceRect) {
        return getRightEyeRect(eyesMidPoint, eyesDistance, faceRect,
                EYES_WIDTH_DIVIDE_NUM, OBJECT_HEIGHT_DIVIDE_NUM);
    }

    /**
     * Mirror of the left-eye case: centered half the distance to the right of the midpoint.
     */
    public static RectF getRightEyeRect(PointF eyesMidPoint,
            float rightEyeLeft, RectF faceRect, float widthDivideNum,
            float heightDivideNum) {
        float rightEyeWidth = faceRect.width() / widthDivideNum;
        float rightEyeHeight = faceRect.height() / heightDivideNum;
        RectF rightEyeRect = new RectF(eyesMidPoint.x + rightEyeLeft / 2
                - rightEyeWidth / 2, eyesMidPoint.y - rightEyeHeight / 2,
                eyesMidPoint.x + rightEyeLeft / 2 + rightEyeWidth / 2,
                eyesMidPoint.y + rightEyeHeight / 2);
        return rightEyeRect;
    }

    public static RectF getMouthRect(PointF eyesMidPoint, float eyesDistance,
            RectF faceRect) {
        return getMouthRect(eyesMidPoint, eyesDistance, faceRect,
                OBJECT_HEIGHT_DIVIDE_NUM);
    }

    public static RectF getMouthRect(PointF eyesMidPoint, float eyesDistance,
            RectF faceRect, float heightDevideNum) {
        // The mouth's top edge sits one eye distance below the eye line, and its width equals the
        // eye distance rather than a share of the face width.
        float mouthMidPointY = eyesMidPoint.y + eyesDistance;
        float mouthHeight = faceRect.height() / heightDevideNum;
        float mouthWidth = eyesDistance;
        RectF mouthRect = new RectF(eyesMidPoint.x - mouthWidth / 2,
                mouthMidPointY, eyesMidPoint.x + mouthWidth / 2, mouthMidPointY
                        + mouthHeight);
        return mouthRect;
    }

    public static FaceBitmap cropFace(Bitmap bitmap, FaceInfo faceInfo) {
        RectF faceRectF = faceInfo.faceRect;
        // Casting truncates toward zero, so the source region can lose a fraction of a pixel on
        // each side.
        Rect faceRect = new Rect((int) faceRectF.left, (int) faceRectF.top,
                (int) faceRectF.right, (int) faceRectF.bottom);
        // scale so that the longer side becomes FACE_SIZE
        float scale;
        // The longer side sets the scale; e.g. a 200x100 face gives 250/200 = 1.25 and a 250x125
        // bitmap, which keeps the aspect ratio.
        if (faceRect.width() > faceRect.height()) {
            scale = FACE_SIZE / (float) faceRect.width();
        } else {
            scale = FACE_SIZE / (float) faceRect.height();
        }
        int width = (int) (faceRect.width() * scale);
        int height = (int) (faceRect.height() * scale);
        Bitmap faceBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(faceBitmap);
        RectF dstRectF = new RectF(0, 0, width, height);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Draws only the face region of the source, resampled into the whole new bitmap; the
        // source bitmap is not modified.
        canvas.drawBitmap(bitmap, faceRect, dstRectF, paint);

        return new FaceBitmap(faceBitmap, getFaceInfo(width, height, faceInfo,
                scale));
    }

    private static FaceInfo getFaceInfo(int width, int height,
            FaceInfo originFaceInfo, float scale) {
        // set face infomation of cropped face image.
        Matrix matrix = new Matrix();
        // A pure scale about the origin, so mapRect just multiplies every coordinate by scale.
        matrix.setScale(scale, scale);

        FaceInfo faceInfo = new FaceInfo();
        // In the cropped image the face fills the entire bitmap.
        faceInfo.faceRect.set(0, 0, width, height);

        // set left eye infomation.
        int originLeft = (int) originFaceInfo.faceRect.left;
        int originTop = (int) originFaceInfo.faceRect.top;
        // Each feature is shifted by the truncated face origin, the same integer corner used as
        // the crop source, and then scaled. E.g. an eye left at 68.15 with origin 52 and scale
        // 1.25 becomes 16.15 * 1.25 = 20.19.
        faceInfo.leftEyeRect.set(originFaceInfo.leftEyeRect);
        faceInfo.leftEyeRect.offset(-originLeft, -originTop);
        matrix.mapRect(faceInfo.leftEyeRect);

        // set right eye information.
        faceInfo.rightEyeRect.set(originFaceInfo.rightEyeRect);
        faceInfo.rightEyeRect.offset(-originLeft, -originTop);
        matrix.mapRect(faceInfo.rightEyeRect);

        // set mouth information.
        faceInfo.mouthRect.set(originFaceInfo.mouthRect);
        faceInfo.mouthRect.offset(-originLeft, -originTop);
        matrix.mapRect(faceInfo.mouthRect);

        return faceInfo;
    }
}
