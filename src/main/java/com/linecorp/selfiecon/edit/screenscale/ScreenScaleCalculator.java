/*
 * Turns one- and two-finger gestures and direct zoom requests into one Android Matrix of scale and
 * translation. The scale is kept between a lower bound and MAX_ZOOM_SCALE, and, when asked, the
 * content is kept inside the margins and preview area that CalculatorHolder reports. The gesture
 * entry points go through transform, and they and zoomImmediately all feed calcScaleMatrix. It
 * applies the new scale and pan, clamps scale in calcMinMaxScale and position in calcMatrixLimit,
 * then writes the values back. prevMatrix holds the last accepted result, so a step past the
 * maximum is undone to it. Each change then refreshes isPreservedMinScaleApplied, and
 * calcMatrixLimit sets scrollLimit to tell which edge stopped a pan.
 */
package com.linecorp.selfiecon.edit.screenscale;

import android.graphics.Matrix;

import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.Size;

public class ScreenScaleCalculator implements ScreenZoomable {
    public static final int MIN_ZOOM_SCALE = 1;
    public static final int MAX_ZOOM_SCALE = 2;

    /**
     * Finger spread in pixels that a two-finger step must exceed before its distance change is
     * used as a scale factor; at or below it the step only pans.
     */
    private static final int MULTI_TOUCH_AVALIABLE_DISTANCE = 20;

    private final CalculatorHolder calcHolder;

    /**
     * currentMatrix is the live result handed out by getCurrentScaleMatrix; prevMatrix is a copy
     * of the last accepted result, which calcMinMaxScale restores after an overshoot of
     * MAX_ZOOM_SCALE.
     */
    private Matrix currentMatrix = new Matrix();
    private Matrix prevMatrix = new Matrix();
    private ScrollLimitType scrollLimit = ScrollLimitType.SCROLL_LIMIT_BOTH;

    /**
     * Scratch arrays for Matrix.getValues, in Android's layout: 0 scale X, 2 translate X, 4 scale
     * Y, 5 translate Y. currentMatrixValues is also overwritten by getScale and read by
     * setScrollLimit.
     */
    private float[] defaultMatrixValues = new float[9];
    private float[] currentMatrixValues = new float[9];
    private float[] prevMatrixValues = new float[9];
    private boolean isMaxScale = false;
    private boolean runningScale;
    /**
     * Lower scale bound for zoomImmediately and for the re-clamp in onUp; the flag below records
     * whether the computed scale fell under it.
     */
    private float preservedMinScale = 1.0f;
    private boolean isPreservedMinScaleApplied = false;
    /**
     * When true, calcMatrixLimit keeps the content inside the margin and preview bounds and
     * centers it only below scale 1; when false it only centers, below preservedMinScale.
     */
    private boolean preventMoveOutside = true;
    /**
     * Lower scale bound for steps that carry points; the point-less call from onUp clamps to
     * preservedMinScale instead.
     */
    private float minScaleForMultiScroll = 1.0f;

    public ScreenScaleCalculator(CalculatorHolder calculatorHolder) {
        calcHolder = calculatorHolder;
    }

    private void setScrollLimit(ScrollLimitType type) {
        // A scale of exactly 1 on either axis counts as limited in both directions, whatever type
        // is asked for; the array read is whatever the last calculation or getScale left in it.
        scrollLimit = currentMatrixValues[0] == 1
         || currentMatrixValues[4] == 1 ? ScrollLimitType.SCROLL_LIMIT_BOTH : type;
    }

    public ScrollLimitType getScrollLimit() {
        return scrollLimit;
    }

    public void reset() {
        // Only the current matrix returns to identity; prevMatrix keeps its value until the next
        // calculation copies currentMatrix into it.
        currentMatrix.reset();
    }

    public void onMultiScroll(PointF prevMidCoord, PointF currMidCoord, float prevDistance, float currDistance) {
        // Stays true after the gesture ends; only setRunningScale clears it.
        runningScale = true;
        setScrollLimit(ScrollLimitType.SCROLL_LIMIT_NONE);
        transform(prevMidCoord, currMidCoord, prevDistance, currDistance, true, preventMoveOutside);
    }

    public void onScroll(PointF prevCoord, PointF currCoord) {
        setScrollLimit(ScrollLimitType.SCROLL_LIMIT_NONE);
        transform(prevCoord, currCoord, 0, 0, false, preventMoveOutside);
    }

    public void onUp() {
        // Null points skip scale and pan, so this call only re-clamps: scale to at least
        // preservedMinScale and position with the bounds check forced on.
        transform(null, null, 0, 0, false, true);
        isPreservedMinScaleApplied = false;
    }

    @Override
    public void zoomImmediately(float scale) {
        zoomImmediately(scale, false);
    }

    public void zoomImmediately(float scale, boolean silent) {
        float initScale = getScale();
        // Clamps the target into preservedMinScale to MAX_ZOOM_SCALE; a target of 3 becomes 2.
        if (scale < preservedMinScale) {
            scale = preservedMinScale;
        } else if (scale > MAX_ZOOM_SCALE) {
            scale = MAX_ZOOM_SCALE;
        }
        // Factor relative to the current scale: from 1.25, a target of 2 gives 1.6.
        float scaleBy = scale / initScale;
        // The view center serves as both old and new midpoint, so the zoom is about the center
        // with no extra pan.
        PointF currMidCoord = new PointF(calcHolder.getWidth() / 2.0f, calcHolder.getHeight() / 2.0f);
        calcScaleMatrix(currMidCoord, currMidCoord, scaleBy, true);
        onCurrentMatrixChanged(true, silent);
    }

    private void onCurrentMatrixChanged(boolean isMultiScroll, boolean silent) {
        // After an overshoot the matrix holds the reverted scale, so MAX_ZOOM_SCALE is compared
        // instead.
        float scale = isMaxScale ? MAX_ZOOM_SCALE : getScale();
        isPreservedMinScaleApplied = (scale < preservedMinScale);
    }

    private void transform(PointF prevCoord, PointF currCoord, float prevDistance, float currDistance,
                           boolean isMultiScroll, boolean preventMoveOutside) {

        // A spread at or under the threshold, including the 0 that onScroll passes, uses factor 1
        // so only the midpoint shift moves the content; a change from 100 to 150 pixels gives 1.5.
        if (currDistance > MULTI_TOUCH_AVALIABLE_DISTANCE) {
            float scaleBy = currDistance / prevDistance;
            calcScaleMatrix(prevCoord, currCoord, scaleBy, preventMoveOutside);
        } else {
            calcScaleMatrix(prevCoord, currCoord, 1.0f, preventMoveOutside);
        }
        onCurrentMatrixChanged(isMultiScroll, false);
    }

    private void calcScaleMatrix(PointF prevMidCoord, PointF currMidCoord, float scaleBy, boolean preventMoveOutside) {
        if (prevMidCoord != null) {
            // Scales about the old midpoint, then pans by how far the midpoint moved, so the
            // content follows the fingers.
            currentMatrix.postScale(scaleBy, scaleBy, prevMidCoord.xPos, prevMidCoord.yPos);
            currentMatrix.postTranslate(currMidCoord.xPos - prevMidCoord.xPos, currMidCoord.yPos - prevMidCoord.yPos);
        }

        // Identity shifted by the holder margins, so its scale is 1 and its translation is the
        // left and top margin.
        Matrix defaultMatrix = getDefaultMatrix();
        defaultMatrix.getValues(defaultMatrixValues);
        currentMatrix.getValues(currentMatrixValues);
        prevMatrix.getValues(prevMatrixValues);

        calcMinMaxScale(defaultMatrixValues, currentMatrixValues, prevMatrixValues,
                        (prevMidCoord != null) ? minScaleForMultiScroll : preservedMinScale);
        calcMatrixLimit(defaultMatrixValues, currentMatrixValues, preventMoveOutside, (preventMoveOutside ? 1.0f
                                                                                                          : preservedMinScale));
        // Writes the clamped values back and records them as the state the next overshoot reverts
        // to.
        currentMatrix.setValues(currentMatrixValues);
        prevMatrix.set(currentMatrix);
    }

    private void calcMatrixLimit(float[] defaultValues,
                                 float[] matrixValues,
                                 boolean preventMoveOutside,
                                 float centrizeScale) {

        // Below centrizeScale the content is centered horizontally and placed from the top by an
        // eighth of the freed height: width 1000, height 800 and scale 0.8 give translations of
        // 100 and 20.
        if (matrixValues[0] < centrizeScale) { // center
            matrixValues[2] = (1 - matrixValues[0]) * calcHolder.getWidth() / 2;
            matrixValues[5] = (1 - matrixValues[4]) * calcHolder.getHeight() / 8;
        } else if (preventMoveOutside) {
            int width = calcHolder.getWidth();
            int height = calcHolder.getHeight();
            // The default scale is 1, so these are the view size times the current scale.
            float currentScaledWidth = ((width / defaultValues[0]) * matrixValues[0]);
            float currentScaledHeight = ((height / defaultValues[4]) * matrixValues[4]);
            float currentMarginSizeW = calcHolder.getLeftMargin() * matrixValues[0];
            float currentMarginSizeH = calcHolder.getTopMargin() * matrixValues[4];

            // prevent TOP -> BOTTOM, LEFT -> RIGHT Scroll
            if (matrixValues[2] + currentMarginSizeW > defaultValues[2]) {
                matrixValues[2] = defaultValues[2] - currentMarginSizeW;
                setScrollLimit(ScrollLimitType.SCROLL_LIMIT_LEFT);
            }

            if (matrixValues[5] + currentMarginSizeH > defaultValues[5]) {
                matrixValues[5] = defaultValues[5] - currentMarginSizeH;
            }

            // prevent switch RIGHT -> LEFT
            Size previewSize = calcHolder.getPreviewSize();
            float currentRatio = calcHolder.getCurrentAspectRatio();
            float minScrollOffsetX;
            float minScrollOffsetY;

            // Lowest allowed translation per axis: below ratio 1, X comes from the preview width
            // and Y from the view height; above 1 it is the reverse; at exactly 1 both come from
            // the view size, so width 1000 at scale 1.5 gives an X bound of -500.
            if (currentRatio < 1) {
                float previewMarginSizeW = previewSize.width - (previewSize.width * matrixValues[0])
                                           - currentMarginSizeW
                                           + calcHolder.getLeftMargin();
                minScrollOffsetX = previewMarginSizeW;
                minScrollOffsetY = height - currentScaledHeight;
            } else if (currentRatio > 1) {
                float previewMarginSizeH = previewSize.height - (previewSize.height * matrixValues[4])
                                           - currentMarginSizeH
                                           + calcHolder.getTopMargin();
                minScrollOffsetY = previewMarginSizeH;
                minScrollOffsetX = width - currentScaledWidth;
            } else {
                minScrollOffsetX = width - currentScaledWidth;
                minScrollOffsetY = height - currentScaledHeight;
            }

            // Runs after the left check, so when both bounds clash this one wins and scrollLimit
            // ends as RIGHT.
            if (matrixValues[2] < minScrollOffsetX) {
                matrixValues[2] = minScrollOffsetX;
                setScrollLimit(ScrollLimitType.SCROLL_LIMIT_RIGHT);
            }
            if (matrixValues[5] < minScrollOffsetY) {
                matrixValues[5] = minScrollOffsetY;
            }
        }
    }

    public void setZoomMatrix(Matrix zoomMatrix, boolean isMaxScale) {
        this.isMaxScale = isMaxScale;  // must set before onCurrentMatrixChanged
        currentMatrix.set(zoomMatrix);
        prevMatrix.set(currentMatrix);

        onCurrentMatrixChanged(true, false);
    }

    /**
     * Only scale X is compared. Under minScale both axes are set to it and translation is left
     * alone; above MAX_ZOOM_SCALE, scale and translation come back from the previous accepted
     * matrix and isMaxScale is set.
     */
    private void calcMinMaxScale(float[] defaultValues, float[] currentValues, float[] prevValues, float minScale) {

        if (currentValues[0] < minScale) {
            currentValues[0] = minScale;
            currentValues[4] = minScale;
        }
        isMaxScale = (currentValues[0] > MAX_ZOOM_SCALE);
        if (isMaxScale) {
            currentValues[0] = prevValues[0];
            currentValues[4] = prevValues[4];
            currentValues[2] = prevValues[2];
            currentValues[5] = prevValues[5];
        }
    }

    private Matrix getDefaultMatrix() {
        Matrix defaultMatrix = new Matrix();
        defaultMatrix.postTranslate(calcHolder.getLeftMargin(), calcHolder.getTopMargin());
        return defaultMatrix;
    }

    public Matrix getCurrentScaleMatrix() {
        return currentMatrix;
    }

    public void setCurrentScaleMatrix(Matrix currentScaleMatrix) {
        this.currentMatrix.set(currentScaleMatrix);
    }

    @Override
    public float getScale() {
        // Refreshes the shared currentMatrixValues array as a side effect.
        currentMatrix.getValues(currentMatrixValues);
        float scaleX = currentMatrixValues[0];
        float scaleY = currentMatrixValues[4];
        float scale = Math.max(scaleX, scaleY);
        return scale;
    }

    public boolean isRunningScale() {
        return runningScale;
    }

    public void setRunningScale(boolean runningScale) {
        this.runningScale = runningScale;
    }

    public void setPreservedMinScale(float preservedMinScale) {
        this.preservedMinScale = preservedMinScale;
    }

    @Override
    public float getPreservedMinScale() {
        return preservedMinScale;
    }

    @Override
    public boolean getPreservedMinScaleAppliedFlag() {
        return isPreservedMinScaleApplied;
    }

    public void setPreventMoveOutside(boolean flag) {
        this.preventMoveOutside = flag;
    }

    public void setMinScaleForMultiScroll(float minScale) {
        this.minScaleForMultiScroll = minScale;
    }

    /**
     * BOTH when either axis is at exactly scale 1, LEFT or RIGHT for the edge last clamped in
     * calcMatrixLimit, NONE for a free pan.
     */
    public enum ScrollLimitType {
        SCROLL_LIMIT_BOTH, SCROLL_LIMIT_LEFT, SCROLL_LIMIT_RIGHT, SCROLL_LIMIT_NONE
    }

    /**
     * Supplies the view size, the margins where content rests by default, the preview size, and
     * the aspect ratio that selects which axis uses the preview bound.
     */
    public static interface CalculatorHolder {
        public int getLeftMargin();

        public int getTopMargin();

        public int getWidth();

        public int getHeight();

        public Size getPreviewSize();

        public float getCurrentAspectRatio();
    }
}
