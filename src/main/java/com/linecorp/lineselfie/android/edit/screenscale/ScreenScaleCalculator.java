/*
 * Keeps a pan-and-zoom Matrix for an editing screen and clamps it after every touch gesture or
 * direct zoom request. The scale stays between a lower bound and MAX_ZOOM_SCALE, and the
 * translation stays within bounds built from the margins, preview size and aspect ratio that a
 * CalculatorHolder supplies. onScroll, onMultiScroll and onUp go through transform to
 * calcScaleMatrix, and zoomImmediately calls calcScaleMatrix directly around the view center.
 * calcScaleMatrix applies the raw step, clamps scale in calcMinMaxScale and translation in
 * calcMatrixLimit, then saves the result in prevMatrix. prevMatrix is what the next step rolls
 * back to if it overshoots the maximum.
 */
package com.linecorp.lineselfie.android.edit.screenscale;

import android.graphics.Matrix;

import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.Size;

public class ScreenScaleCalculator implements ScreenZoomable {

    public static final int MIN_ZOOM_SCALE = 1;
    public static final int MAX_ZOOM_SCALE = 2;
    /**
     * Finger spacing at or below this value, in touch-coordinate units, is treated as a plain pan
     * with scale factor 1.
     */
    private static final int MULTI_TOUCH_AVALIABLE_DISTANCE = 20;

    /**
     * Holder values are read again on every clamp, so a change in view size or margins takes
     * effect on the next gesture.
     */
    public interface CalculatorHolder {
        public int getWidth();

        public int getHeight();

        public int getLeftMargin();

        public int getTopMargin();

        public Size getPreviewSize();

        public float getCurrentAspectRatio();
    }

    private final ScreenScaleCalculator.CalculatorHolder calcHolder;

    /**
     * currentMatrix is the live transform; prevMatrix is the last clamped result and is restored
     * when a step pushes scale past MAX_ZOOM_SCALE.
     */
    private Matrix currentMatrix = new Matrix();
    private Matrix prevMatrix = new Matrix();

    public enum ScrollLimitType {
        SCROLL_LIMIT_BOTH, SCROLL_LIMIT_LEFT, SCROLL_LIMIT_RIGHT, SCROLL_LIMIT_NONE
    }

    /**
     * Records which horizontal edge the last clamp hit; it is forced to BOTH whenever either axis
     * scale is exactly 1.
     */
    private ScrollLimitType scrollLimit = ScrollLimitType.SCROLL_LIMIT_BOTH;

    private boolean runningScale;

    /**
     * Scratch arrays are reused for every event; getScale also overwrites currentMatrixValues.
     */
    private float[] defaultMatrixValues = new float[9];
    private float[] currentMatrixValues = new float[9];
    private float[] prevMatrixValues = new float[9];
    private boolean isMaxScale = false;
    /**
     * Floor for the release pass from onUp and for zoomImmediately requests; it is also the
     * centering threshold when moving outside is allowed.
     */
    private float preservedMinScale = 1;
    private boolean isPreservedMinScaleApplied = false;

    private boolean preventMoveOutside = true;
    /**
     * Scale floor used whenever calcScaleMatrix gets a point, which covers single-finger scrolls
     * and zoomImmediately as well as pinches.
     */
    private float minScaleForMultiScroll = 1;

    public ScreenScaleCalculator(final ScreenScaleCalculator.CalculatorHolder calculator) {
        calcHolder = calculator;
    }

    private void setScrollLimit(final ScrollLimitType limit) {
        // Reads currentMatrixValues, which is the array being clamped when this is called from
        // calcMatrixLimit.
        scrollLimit = currentMatrixValues[Matrix.MSCALE_X] == 1f
                || currentMatrixValues[Matrix.MSCALE_Y] == 1f ? ScrollLimitType.SCROLL_LIMIT_BOTH
                : limit;
    }

    public ScrollLimitType getScrollLimit() {
        return scrollLimit;
    }

    public void reset() {
        currentMatrix.reset();
    }

    public void onMultiScroll(final PointF prevMid, final PointF currMid, final float prevDist,
            final float currDist) {
        runningScale = true;
        // The limit is reset to NONE first, so calcMatrixLimit can set LEFT or RIGHT if this step
        // gets clamped.
        setScrollLimit(ScrollLimitType.SCROLL_LIMIT_NONE);
        transform(prevMid, currMid, prevDist, currDist, true, preventMoveOutside);
    }

    public void onScroll(final PointF prevPoint, final PointF currPoint) {
        setScrollLimit(ScrollLimitType.SCROLL_LIMIT_NONE);
        // With both distances 0, transform uses scale 1, so this is a pure pan by currPoint minus
        // prevPoint.
        transform(prevPoint, currPoint, 0, 0, false, preventMoveOutside);
    }

    public void onUp() {
        // Null points skip postScale and postTranslate, so this pass only re-clamps the current
        // matrix, with moving outside prevented and preservedMinScale as the floor.
        transform(null, null, 0, 0, false, true);
        isPreservedMinScaleApplied = false;
    }

    @Override
    public void zoomImmediately(float scale) {
        zoomImmediately(scale, false);
    }

    public void zoomImmediately(float scale, boolean forceChange) {
        final float currentScale = getScale();

        // The target is clamped to preservedMinScale through MAX_ZOOM_SCALE before it becomes a
        // relative factor.
        if (scale < preservedMinScale) {
            scale = preservedMinScale;
        } else if (scale > MAX_ZOOM_SCALE) {
            scale = MAX_ZOOM_SCALE;
        }

        // Example: current scale 1.5 and target 2 give a factor of about 1.333. It is applied
        // around the view center, and since both points are the same no translation is added.
        final float transformScale = scale / currentScale;
        PointF point = new PointF(calcHolder.getWidth() / 2f, calcHolder.getHeight() / 2f);

        calcScaleMatrix(point, point, transformScale, true);

        onCurrentMatrixChanged(true, forceChange);
    }

    private void onCurrentMatrixChanged(final boolean isMultiDown, final boolean forceChange) {

        // The applied flag is true only while the scale, or MAX_ZOOM_SCALE if isMaxScale is set,
        // is below preservedMinScale.
        final float currentScale = isMaxScale ? MAX_ZOOM_SCALE : getScale();
        isPreservedMinScaleApplied = currentScale < preservedMinScale;
    }

    private void transform(final PointF prevMid, final PointF currMid, final float prevDist,
            final float currDist,
            final boolean isMultiDown, final boolean preventMoveOutside) {

        // Example: prevDist 100 and currDist 150 give scale 1.5. At a spacing of 20 or less, only
        // the midpoint shift is applied.
        if (currDist > MULTI_TOUCH_AVALIABLE_DISTANCE) {
            final float scale = currDist / prevDist;
            calcScaleMatrix(prevMid, currMid, scale, preventMoveOutside);
        } else {
            calcScaleMatrix(prevMid, currMid, 1, preventMoveOutside);
        }

        onCurrentMatrixChanged(isMultiDown, false);
    }

    private void calcScaleMatrix(
            final PointF prevMid,
            final PointF currMid,
            final float scale,
            final boolean preventMoveOutside) {
        if (prevMid != null) {
            // Scaling about the old midpoint and then shifting by the midpoint's movement keeps
            // the content under the fingers following them.
            currentMatrix.postScale(scale, scale, prevMid.xPos, prevMid.yPos);
            currentMatrix.postTranslate(currMid.xPos - prevMid.xPos, currMid.yPos - prevMid.yPos);
        }
        // The default matrix only translates by the margins, so its scale values are 1 and its
        // translation equals the left and top margins.
        getDefaultMatrix().getValues(defaultMatrixValues);
        currentMatrix.getValues(currentMatrixValues);
        prevMatrix.getValues(prevMatrixValues);

        calcMinMaxScale(defaultMatrixValues, currentMatrixValues, prevMatrixValues,
                prevMid != null ? minScaleForMultiScroll : preservedMinScale);
        // With moving outside prevented, any scale below 1 is recentred; otherwise only scales
        // below preservedMinScale are.
        calcMatrixLimit(defaultMatrixValues, currentMatrixValues,
                preventMoveOutside,
                preventMoveOutside ? 1 : preservedMinScale);

        // The clamped values are written back, then copied to prevMatrix as the rollback point for
        // the next overshoot.
        currentMatrix.setValues(currentMatrixValues);
        prevMatrix.set(currentMatrix);
    }

    private void calcMatrixLimit(final float[] defaultMatrixValues,
            final float[] currentMatrixValues, final boolean preventMoveOutside,
            final float lockCenterScale) {
        // Only the X scale is compared. Below the threshold, translation is derived from scale
        // instead of being kept. Example: s 0.8, width 1000 and height 1600 give transX
        // (1-0.8)*1000/2 = 100 and transY (1-0.8)*1600/8 = 40.
        if (currentMatrixValues[Matrix.MSCALE_X] < lockCenterScale) {
            currentMatrixValues[Matrix.MTRANS_X] = (1 - currentMatrixValues[Matrix.MSCALE_X])
                    * calcHolder.getWidth()
                    / 2;
            currentMatrixValues[Matrix.MTRANS_Y] = (1 - currentMatrixValues[Matrix.MSCALE_Y])
                    * calcHolder.getHeight()
                    / 8;
        } else if (preventMoveOutside) {

            final int width = calcHolder.getWidth();
            final int height = calcHolder.getHeight();
            // Because the default scale is 1, transWidth is simply width times the current scale.
            final float transWidth = width / defaultMatrixValues[Matrix.MSCALE_X]
                    * currentMatrixValues[Matrix.MSCALE_X];
            final float transHeight = height / defaultMatrixValues[Matrix.MSCALE_Y]
                    * currentMatrixValues[Matrix.MSCALE_Y];

            final float leftMarginWithScale = calcHolder.getLeftMargin()
                    * currentMatrixValues[Matrix.MSCALE_X];
            final float topMarginWithScale = calcHolder.getTopMargin()
                    * currentMatrixValues[Matrix.MSCALE_Y];

            // The scaled content's left edge may not move right of the default offset. Example:
            // left margin 20 at s 1.5 gives leftMarginWithScale 30, so transX is capped at 20-30 =
            // -10.
            if (currentMatrixValues[Matrix.MTRANS_X] + leftMarginWithScale > defaultMatrixValues[Matrix.MTRANS_X]) {
                currentMatrixValues[Matrix.MTRANS_X] = defaultMatrixValues[Matrix.MTRANS_X]
                        - leftMarginWithScale;
                setScrollLimit(ScrollLimitType.SCROLL_LIMIT_LEFT);
            }

            if (currentMatrixValues[Matrix.MTRANS_Y] + topMarginWithScale > defaultMatrixValues[Matrix.MTRANS_Y]) {
                currentMatrixValues[Matrix.MTRANS_Y] = defaultMatrixValues[Matrix.MTRANS_Y]
                        - topMarginWithScale;
            }

            final Size previewSize = calcHolder.getPreviewSize();
            final float currentAspectRatio = calcHolder.getCurrentAspectRatio();
            float maxX = 0;
            float maxY = 0;

            // For aspect below 1, the horizontal bound comes from the preview width and works out
            // to (previewWidth+leftMargin)*(1-s). Example: 800 wide, margin 20, s 1.5 gives -410.
            // The vertical bound comes from the view height.
            if (currentAspectRatio < 1) {
                maxX = previewSize.width - previewSize.width
                        * currentMatrixValues[Matrix.MSCALE_X];
                maxX -= leftMarginWithScale;
                maxX += calcHolder.getLeftMargin();
                maxY = height - transHeight;
            } else if (currentAspectRatio > 1) {
                maxY = previewSize.height - previewSize.height
                        * currentMatrixValues[Matrix.MSCALE_Y];
                maxY -= topMarginWithScale;
                maxY += calcHolder.getTopMargin();
                maxX = width - transWidth;
            } else {
                maxX = width - transWidth;
                maxY = height - transHeight;
            }

            // While zoomed in, the bounds are negative and translation may not go below them. If
            // both left and right clamps fire, RIGHT is the limit recorded, since it is set last.
            if (currentMatrixValues[Matrix.MTRANS_X] < maxX) {
                currentMatrixValues[Matrix.MTRANS_X] = maxX;
                setScrollLimit(ScrollLimitType.SCROLL_LIMIT_RIGHT);
            }

            if (currentMatrixValues[Matrix.MTRANS_Y] < maxY) {
                currentMatrixValues[Matrix.MTRANS_Y] = maxY;
            }
        }
    }

    /**
     * Both matrices are replaced without clamping, and the caller's isMaxScale is kept for
     * onCurrentMatrixChanged.
     */
    public void setZoomMatrix(final Matrix matrix, boolean isMaxScale) {
        this.isMaxScale = isMaxScale;
        currentMatrix.set(matrix);
        prevMatrix.set(currentMatrix);
        onCurrentMatrixChanged(true, false);
    }

    private void calcMinMaxScale(final float[] defaultValues, final float[] values,
            final float[] prevValues, float lockCenterScale) {

        // Only the X scale is tested, but both axes are set to the floor. Translation is left for
        // calcMatrixLimit to fix.
        if (values[Matrix.MSCALE_X] < lockCenterScale) {
            values[Matrix.MSCALE_X] = lockCenterScale;
            values[Matrix.MSCALE_Y] = lockCenterScale;
        }

        // A step past MAX_ZOOM_SCALE is discarded whole: scale and translation revert to
        // prevMatrix rather than being clamped to the maximum.
        isMaxScale = values[Matrix.MSCALE_X] > MAX_ZOOM_SCALE;
        if (isMaxScale) {
            values[Matrix.MSCALE_X] = prevValues[Matrix.MSCALE_X];
            values[Matrix.MSCALE_Y] = prevValues[Matrix.MSCALE_Y];
            values[Matrix.MTRANS_X] = prevValues[Matrix.MTRANS_X];
            values[Matrix.MTRANS_Y] = prevValues[Matrix.MTRANS_Y];
        }

    }

    private Matrix getDefaultMatrix() {
        final Matrix defaultMatrix = new Matrix();
        defaultMatrix.postTranslate(calcHolder.getLeftMargin(), calcHolder.getTopMargin());
        return defaultMatrix;
    }

    public Matrix getCurrentScaleMatrix() {
        // Returns the live instance, so changes a caller makes to it affect this calculator
        // directly.
        return currentMatrix;
    }

    public void setCurrentScaleMatrix(final Matrix matrix) {
        // Copies the matrix without clamping and without updating prevMatrix.
        currentMatrix.set(matrix);
    }

    @Override
    public float getScale() {
        currentMatrix.getValues(currentMatrixValues);
        final float xValue = currentMatrixValues[Matrix.MSCALE_X];
        final float yValue = currentMatrixValues[Matrix.MSCALE_Y];
        // Returns the larger axis scale, so a non-uniform matrix reports its bigger zoom.
        return Math.max(xValue, yValue);
    }

    public boolean isRunningScale() {
        return runningScale;
    }

    public void setRunningScale(final boolean isScaling) {
        runningScale = isScaling;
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

    public void setPreventMoveOutside(boolean preventMoveOutside) {
        this.preventMoveOutside = preventMoveOutside;
    }

    public void setMinScaleForMultiScroll(float minScale) {
        minScaleForMultiScroll = minScale;
    }
}
