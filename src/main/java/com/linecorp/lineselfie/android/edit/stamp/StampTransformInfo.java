/*
 * Holds a stamp's center, scale, rotation angle and flip, plus default center, scale and angle
 * captured at construction, and converts all of them between a fixed space 640 units wide and
 * screen pixels offset by CoordConverter.editTopLayoutHeight. Restoring saved data switches to the
 * fixed space, writes the saved center, scale and angle, then switches back if the info was screen
 * relative. The matrix getters build their result in one shared tempMatrix, and
 * getRectWithoutAngle returns the shared tempRectF, so each returned object is overwritten by the
 * next call on the same instance. isTransformed compares the current values with the defaults.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.linecorp.lineselfie.android.camera.controller.HeadShotHelper;
import com.linecorp.lineselfie.android.camera.model.HeadShotFocusRect;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.helper.CoordConverter;
import com.linecorp.lineselfie.android.model.save.SavedStampInfo;

public class StampTransformInfo {

    /**
     * Side of the fixed space; converting to screen multiplies by CoordConverter.screenWidth /
     * 640, so a 1080-pixel-wide screen gives a factor of 1.6875.
     */
    private static final float FIXED_640_LENGTH = 640f;

    public enum ScaleType {
        /** 640x640 fixed */
        FIXED_640,
        /** relative to screen size */
        SCREEN_RELATIVE,
    }

    /**
     * The package-private constructor leaves these defaults: screen relative, center and default
     * center at a new PointF, angle 0, scale 1, no flip.
     */
    ScaleType type = ScaleType.SCREEN_RELATIVE;
    Size size = new Size();
    PointF center = new PointF();
    /**
     * The default values move through both conversions together with the current ones, so
     * isTransformed still compares values in the same space.
     */
    PointF defaultCenter = new PointF();
    float angle = 0f;
    float defaultAngle = 0f;
    float scale = 1f;
    float defaultScale = 1f;
    boolean flip = false;

    private final Matrix tempMatrix = new Matrix();
    private final Rect tempRect = new Rect();
    private final RectF tempRectF = new RectF();



    StampTransformInfo() {

    }

    /**
     * Stores new Size and PointF objects built from the arguments rather than the caller's
     * objects, and records center, scale and angle as the defaults.
     */
    public StampTransformInfo(ScaleType type, Size size, PointF center, float angle, float scale, boolean flip) {
        this.type = type;
        this.size = new Size(size);
        this.center = new PointF(center);
        this.angle = angle;
        this.scale = scale;

        this.defaultCenter = new PointF(center);
        this.defaultScale = scale;
        this.defaultAngle = angle;

        this.flip = flip;
    }

    /**
     * Same as the six-argument constructor, but flip keeps its field default of false.
     */
    public StampTransformInfo(ScaleType type, Size size, PointF center, float angle, float scale) {
        this.type = type;
        this.size = new Size(size);
        this.center = new PointF(center);
        this.angle = angle;
        this.scale = scale;

        this.defaultCenter = new PointF(center);
        this.defaultScale = scale;
        this.defaultAngle = angle;
    }

    /**
     * Copies into the existing size and center objects with set, so a PointF already handed out by
     * getCenter keeps tracking this instance.
     */
    void set(StampTransformInfo transformInfo) {
        this.type = transformInfo.type;
        this.size.set(transformInfo.size);
        this.center.set(transformInfo.center);
        this.angle = transformInfo.angle;
        this.scale = transformInfo.scale;

        this.defaultCenter.set(transformInfo.defaultCenter);
        this.defaultScale = transformInfo.defaultScale;
        this.defaultAngle = transformInfo.defaultAngle;
        this.flip = transformInfo.flip;
    }

    /**
     * Saved center, scale and angle are in fixed-640 units, so they are written only while the
     * info is in that space. For example, with screenWidth 1080, a saved center (320, 320) and
     * scale 1 come back as (540, 540 + editTopLayoutHeight) and scale 1.6875.
     */
    public void set(SavedStampInfo savedStampInfo) {
        // save previous value
        ScaleType prevType = this.type;
        
        // Convert to 640
        if( this.type == ScaleType.SCREEN_RELATIVE) {
            convertToFIXED640();
        }

        // Transformation
        this.center.set(savedStampInfo.center.xPos, savedStampInfo.center.yPos);
        this.scale = savedStampInfo.scale;
        this.angle = savedStampInfo.angle;
        
        // restore previous value
        if( prevType == ScaleType.SCREEN_RELATIVE) {
            convertToScreenRelative();
        }
    }

    public void convertToScreenRelative() {
        if( this.type == ScaleType.SCREEN_RELATIVE) {
            return;
        }
        // Scales first and then adds the top layout height, the exact reverse of
        // convertToFIXED640, so a round trip returns the original values up to float rounding.
        final float convertScale = CoordConverter.screenWidth / FIXED_640_LENGTH;
        
        this.center.set(this.center.xPos * convertScale, this.center.yPos * convertScale);
        this.defaultCenter.set(this.defaultCenter.xPos * convertScale, this.defaultCenter.yPos * convertScale);
        
        this.center.yPos = this.center.yPos + CoordConverter.editTopLayoutHeight;
        this.defaultCenter.yPos = this.defaultCenter.yPos + CoordConverter.editTopLayoutHeight;
        
        this.scale *= convertScale;
        this.defaultScale *= convertScale;

        this.type = ScaleType.SCREEN_RELATIVE;
    }

    void convertToFIXED640() {
        if( this.type == ScaleType.FIXED_640) {
            return;
        }
        final float convertScale = FIXED_640_LENGTH / CoordConverter.screenWidth;

        // The top offset is in screen pixels, so it is removed before scaling; subtracting it
        // after scaling would shift the result by the wrong amount.
        this.center.yPos = this.center.yPos - CoordConverter.editTopLayoutHeight;
        this.defaultCenter.yPos = this.defaultCenter.yPos - CoordConverter.editTopLayoutHeight;

        this.center.set(this.center.xPos * convertScale, this.center.yPos * convertScale);
        this.defaultCenter.set(this.defaultCenter.xPos * convertScale, this.defaultCenter.yPos * convertScale);

        this.scale *= convertScale;
        this.defaultScale *= convertScale;

        this.type = ScaleType.FIXED_640;
    }


    /**
     * Post-concatenation applies the steps in written order: translate to the center, scale about
     * it, mirror horizontally if flip is set, then rotate about the center. Because mirroring
     * comes before rotation, a flipped stamp still turns by the same angle on screen.
     */
    Matrix getDrawingMatrix() {
        this.tempMatrix.reset();
        this.tempMatrix.postTranslate(this.center.xPos, this.center.yPos);
        this.tempMatrix.postScale(this.scale, this.scale, this.center.xPos, this.center.yPos);
        if(this.flip) {
            this.tempMatrix.postScale(-1.0f, 1.0f, this.center.xPos, this.center.yPos);
        }
        this.tempMatrix.postRotate(this.angle, this.center.xPos, this.center.yPos);

        return this.tempMatrix;
    }

    /**
     * Identical to getDrawingMatrix except that it never mirrors, whatever flip is.
     */
    Matrix getDrawingMatrixForFocus() {
        this.tempMatrix.reset();
        this.tempMatrix.postTranslate(this.center.xPos, this.center.yPos);
        this.tempMatrix.postScale(this.scale, this.scale, this.center.xPos, this.center.yPos);
        this.tempMatrix.postRotate(this.angle, this.center.xPos, this.center.yPos);

        return this.tempMatrix;
    }

    Matrix getDrawingMatrixForHeadShotFace() {
        // Divides the scale by the head-shot delta scale, so a scale of 2 with a delta of 1.25
        // draws at 1.6. Translation, flip and rotation are built as in getDrawingMatrix.
        float scale = this.scale / HeadShotHelper.getHeadShotFaceDeltaScale();

        this.tempMatrix.reset();
        this.tempMatrix.postTranslate(this.center.xPos, this.center.yPos);
        this.tempMatrix.postScale(scale, scale, this.center.xPos, this.center.yPos);
        if(this.flip) {
            this.tempMatrix.postScale(-1.0f, 1.0f, this.center.xPos, this.center.yPos);
        }
        this.tempMatrix.postRotate(this.angle, this.center.xPos, this.center.yPos);

        return this.tempMatrix;
    }

    // stamp rect translated and scaled, but not rotated
    public RectF getRectWithoutAngle(Drawable drawable, Stamp stamp) {

        // A null or invisible drawable yields an empty rect, which callers can use as a touch area
        // that hits nothing.
        if (drawable != null && drawable.isVisible()) {
            drawable.copyBounds(tempRect);
            tempRectF.set(tempRect);

            // expand rect for touch event
            tempRectF.inset(-StampController.focusPadding, -StampController.focusPadding);

            // Only translate and scale are applied, so the mapped rect stays axis-aligned in the
            // stamp's unrotated frame.
            Matrix m = new Matrix();
            m.postTranslate(this.center.xPos, this.center.yPos);
            m.postScale(this.scale, this.scale, this.center.xPos, this.center.yPos);

            // For head-shot face stamps, the padded bounds are replaced by
            // HeadShotFocusRect.convertForEdit's rect for the item name before mapping.
            if (stamp.isFaceStamp() && ((FaceStamp)stamp).isHeadShotFace()) {
                String headShotItemName = ((FaceStamp)stamp).getHeadShotItemName();
                tempRectF.set(HeadShotFocusRect.convertForEdit(tempRectF, headShotItemName));
            }

            m.mapRect(tempRectF);

            return tempRectF;
        } else {
            tempRectF.setEmpty();

            return tempRectF;
        }
    }

    /**
     * Uses exact float comparison and ignores flip and size, so a flip alone does not count as a
     * transform.
     */
    boolean isTransformed() {
        return (!this.center.equals(this.defaultCenter) ||
                    this.angle != this.defaultAngle ||
                    this.scale != this.defaultScale);
    }

    public PointF getCenter() {
        return center;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Returns the value just assigned.
     */
    public float setScale(float scale) {
        return this.scale = scale;
    }
}
