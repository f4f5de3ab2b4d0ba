/*
 * Holds a stamp's position, rotation, scale and mirror state, plus the initial values used to tell
 * whether the user changed it. Coordinates are in one of two spaces: a fixed 640-unit square, or
 * screen pixels with the edit top layout height added to y. convertToScreenRelative and
 * convertToFIXED640 move the live and default values between these spaces. The getDrawing* methods
 * build matrices into one shared Matrix, and getRectWithoutAngle supplies the padded, unrotated
 * bounds that StampTransformer uses for handle gestures.
 */
package com.linecorp.selfiecon.edit.stamp;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.linecorp.selfiecon.camera.controller.HeadShotHelper;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotFocusRect;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.edit.CoordConverter;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;

public class StampTransformInfo {
    public static final float FIXED_640_LENGTH = 640f;

    public static final Rect FACE_IMAGE_MARGIN = MemoryStrategy.getFaceMargin();
    public static final int FACE_SIZE = MemoryStrategy.getFaceSize();

    public enum ScaleType {
        FIXED_640, //640*640
        SCREEN_RELATIVE;
    }

    /**
     * Records which space center, defaultCenter, scale and defaultScale are in; each converter
     * checks it, so a second call to the same converter does nothing.
     */
    ScaleType type = ScaleType.SCREEN_RELATIVE;

    // image info
    Size size = new Size();

    // transform info
    PointF center = new PointF();
    /**
     * The default* values are taken at construction; isTransformed compares against them, and both
     * converters rescale them along with the live values.
     */
    PointF defaultCenter = new PointF();
    float angle = 0;
    float defaultAngle = 0;
    float scale = 1f;
    float defaultScale = 1f;

    boolean flip = false;

    /**
     * Scratch objects reused on every call; the getters below return these same instances, so a
     * result is valid only until the next call on this object.
     */
    private final Matrix tempMatrix = new Matrix();
    private final Rect tempRect = new Rect();
    private final RectF tempRectF = new RectF();

    StampTransformInfo() {
    }

    /**
     * Copies size and center so that later changes to the caller's objects do not move this stamp,
     * and records the initial center, angle and scale as the defaults.
     */
    public StampTransformInfo(ScaleType type, Size size, PointF center, float angle, float scale, boolean flip) {
        this.type = type;
        this.size = new Size(size);
        this.center = new PointF(center);
        this.angle = angle;
        this.scale = scale;

        defaultCenter = new PointF(center);
        defaultScale = scale;
        defaultAngle = angle;
        this.flip = flip;
    }

    public StampTransformInfo(ScaleType type, Size size, PointF center, float angle, float scale) {
        this.type = type;
        this.size = new Size(size);
        this.center = new PointF(center);
        this.angle = angle;
        this.scale = scale;

        defaultCenter = new PointF(center);
        defaultScale = scale;
        defaultAngle = angle;
    }

    /**
     * Writes values into this object's own Size and PointF instances instead of sharing the other
     * object's references.
     */
    void set(StampTransformInfo info) {
        type = info.type;
        size.set(info.size);
        center.set(info.center);
        angle = info.angle;
        scale = info.scale;

        defaultCenter.set(info.defaultCenter);
        defaultScale = info.defaultScale;
        defaultAngle = info.defaultAngle;

        flip = info.flip;
    }

    /**
     * Takes only center, scale and angle from the saved info; size and flip are left as they are.
     * For a screen-relative stamp, the round trip through FIXED_640 also rescales the defaults,
     * which end at their starting values up to float rounding.
     */
    public void set(SavedStampInfo savedStampInfo) {
        // SavedInfo based on FIXED640, Convert SCREEN_RELATIVE to FIXED640 before assignment.
        ScaleType prevType = type;
        if (type == ScaleType.SCREEN_RELATIVE) {
            convertToFIXED640();
        }

        center.set(savedStampInfo.center.xPos, savedStampInfo.center.yPos);
        scale = savedStampInfo.scale;
        angle = savedStampInfo.angle;

        if (prevType == ScaleType.SCREEN_RELATIVE) {
            convertToScreenRelative();
        }
    }

    public void convertToScreenRelative() {
        if (type != ScaleType.SCREEN_RELATIVE) {
            // Factor from 640 units to screen pixels. On a 1080-pixel screen it is 1.6875, so
            // center (320, 320) with a top height of 100 becomes (540, 640), and scale 1 becomes
            // 1.6875.
            float convertScale = CoordConverter.screenWidth / FIXED_640_LENGTH;

            // scale both axes, then shift y by the top layout height
            {
                center.set(center.xPos * convertScale, center.yPos * convertScale);
                defaultCenter.set(defaultCenter.xPos * convertScale, defaultCenter.yPos * convertScale);

                // The shift comes after scaling because editTopLayoutHeight is already in screen
                // pixels; convertToFIXED640 undoes the steps in reverse order.
                center.yPos += CoordConverter.editTopLayoutHeight;
                defaultCenter.yPos += CoordConverter.editTopLayoutHeight;
            }

            {
                scale = scale * convertScale;
                defaultScale = defaultScale * convertScale;
            }

            type = ScaleType.SCREEN_RELATIVE;
        }
    }

    /**
     * Inverse of convertToScreenRelative: on a 1080-pixel screen with a top height of 100, center
     * (540, 640) first loses 100 on y and is then scaled by 640/1080, giving (320, 320).
     */
    void convertToFIXED640() {
        if (type != ScaleType.FIXED_640) {
            float convertScale = FIXED_640_LENGTH / CoordConverter.screenWidth;

            // shift y by the top layout height, then scale both axes
            {
                center.yPos -= CoordConverter.editTopLayoutHeight;
                defaultCenter.yPos -= CoordConverter.editTopLayoutHeight;

                center.set(center.xPos * convertScale, center.yPos * convertScale);
                defaultCenter.set(defaultCenter.xPos * convertScale, defaultCenter.yPos * convertScale);
            }

            {
                scale = scale * convertScale;
                defaultScale = defaultScale * convertScale;
            }

            type = ScaleType.FIXED_640;
        }
    }

    /**
     * Moves the drawable's origin to center, scales about center, mirrors horizontally if flipped,
     * and then rotates, so the mirror applies in the stamp's own unrotated frame.
     */
    Matrix getDrawingMatrix() {
        tempMatrix.reset();
        tempMatrix.postTranslate(center.xPos, center.yPos);
        tempMatrix.postScale(scale, scale, center.xPos, center.yPos);
        if (flip) {
            tempMatrix.postScale(-1, 1, center.xPos, center.yPos);
        }
        tempMatrix.postRotate(angle, center.xPos, center.yPos);
        return tempMatrix;
    }

    Matrix getDrawingMatrixForFocus() {
        tempMatrix.reset();
        tempMatrix.postTranslate(center.xPos, center.yPos);
        tempMatrix.postScale(scale, scale, center.xPos, center.yPos);
        tempMatrix.postRotate(angle, center.xPos, center.yPos);
        return tempMatrix;
    }

    // edit画面で顔スタンプのずれを補正する
    Matrix getDrawingMatrixForHeadShotFace() {
        // Only the scale differs from getDrawingMatrix.
        float headShotScale = scale / HeadShotHelper.getHeadShotFaceDeltaScale();
        tempMatrix.reset();
        tempMatrix.postTranslate(center.xPos, center.yPos);
        tempMatrix.postScale(headShotScale, headShotScale, center.xPos, center.yPos);
        if (flip) {
            tempMatrix.postScale(-1, 1, center.xPos, center.yPos);
        }
        tempMatrix.postRotate(angle, center.xPos, center.yPos);
        return tempMatrix;
    }

    // edit画面で表情スタンプの補正
    public Matrix getDrawingMatrixForNoFaceMask() {
        float noFaceMaskX = center.xPos;
        // The anchor moves up by half the difference between the top and bottom face margins, and
        // scaling pivots on it; mirroring and rotation still pivot on center.
        float noFaceMaskY = center.yPos - (FACE_IMAGE_MARGIN.top - FACE_IMAGE_MARGIN.bottom) / 2.0f;
        float noFaceMaskScale = scale * HeadShotHelper.getNoFaceMaskDeltaScale();
        tempMatrix.reset();
        tempMatrix.postTranslate(noFaceMaskX, noFaceMaskY);
        tempMatrix.postScale(noFaceMaskScale, noFaceMaskScale, noFaceMaskX, noFaceMaskY);
        if (flip) {
            tempMatrix.postScale(-1, 1, center.xPos, center.yPos);
        }
        tempMatrix.postRotate(angle, center.xPos, center.yPos);
        return tempMatrix;
    }

    /**
     * Grows the drawable's bounds by focusPadding on each side, then scales and places them at
     * center without rotation. A null or invisible drawable gives an empty rect, and the result is
     * always the shared tempRectF.
     */
    public RectF getRectWithoutAngle(Drawable drawable, Stamp stamp) {
        if (drawable != null && drawable.isVisible()) {
            drawable.copyBounds(tempRect);
            tempRectF.set(tempRect);
            tempRectF.inset(-StampController.focusPadding, -StampController.focusPadding);
            Matrix m = new Matrix();
            m.postTranslate(center.xPos, center.yPos);
            m.postScale(scale, scale, center.xPos, center.yPos);
            // For head-shot faces, the padded bounds are replaced by
            // HeadShotFocusRect.convertForEdit's rect before mapping.
            if (stamp.isFaceStamp()) {
                if (((FaceStamp) stamp).isHeadShotFace()) {
                    String hairItem = ((FaceStamp) stamp).getHeadShotHairItemName();
                    String faceItem = ((FaceStamp) stamp).getHeadShotFaceItemName();
                    tempRectF.set(HeadShotFocusRect.convertForEdit(tempRectF, hairItem, faceItem));
                }
            }
            m.mapRect(tempRectF);
            return tempRectF;
        } else {
            tempRectF.setEmpty();
            return tempRectF;
        }
    }

    /**
     * Flip is not compared, so mirroring alone does not count as a transform.
     */
    boolean isTransformed() {
        return !(center.equals(defaultCenter) && angle == defaultAngle && scale == defaultScale);
    }

    public PointF getCenter() {
        return center;
    }

    public float getScale() {
        return scale;
    }

    public float setScale(float scale) {
        return this.scale = scale;
    }
}
