/*
 * Routes touches on a sticker page in the pager into one-finger panning, two-finger pinching,
 * single taps and double taps. onTouch makes the touched StickerView current, lets the platform
 * GestureDetector handle scrolls and taps, and then runs its own pointer tracking for two-finger
 * moves. Both paths feed the ScreenScaleCalculator and copy its scale matrix back into the current
 * view. prevCoord, prevMidCoord and prevDist carry positions from one event to the next for both
 * paths. Single taps go to the controller given by setController, so it must be set before the
 * first tap.
 */
package com.linecorp.lineselfie.android.edit.controller;

import android.content.Context;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.edit.screenscale.ScreenScaleCalculator;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;
import com.linecorp.lineselfie.android.edit.view.StickerViewPager;

public class InnerPageGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    /**
     * MULTI_DOWN means a second finger is down and moves are pinches. MULTI_UP means a finger has
     * lifted, so the next event restarts panning from wherever the remaining finger is.
     */
    private enum MultiTouchType {
        SINGLE, MULTI_DOWN, MULTI_UP
    };

    private final GestureDetector gestureDetector;

    private StickerEditController controller;
    private final ScreenScaleCalculator scaleCalculator;

    private StickerView currentStickerView;

    private MultiTouchType multiTouch = MultiTouchType.SINGLE;
    /**
     * Updated at a second-finger down only when the fingers are more than 10 apart; otherwise the
     * earlier midpoint is kept.
     */
    private PointF prevMidCoord = new PointF();
    /**
     * Overwritten in onMultiDown before any pinch reads it, because pinch moves only run after
     * that call has set MULTI_DOWN.
     */
    private float prevDist = 1f;
    private PointF currCoord = new PointF();
    private PointF prevCoord = new PointF();

    public InnerPageGestureListener(Context context, StickerViewPager pager) {
        pager.setInnerPageGestureListener(this);
        gestureDetector = new GestureDetector(context, this);
        // With long press off, a finger held still and then moved still produces onScroll calls.
        gestureDetector.setIsLongpressEnabled(false);
        scaleCalculator = new ScreenScaleCalculator(new CalculatorHolderImpl());
    }

    public void setController(StickerEditController controller) {
        this.controller = controller;
    }

    private void setCurrentStickerView(StickerView view) {
        this.currentStickerView = view;
        scaleCalculator.setCurrentScaleMatrix(this.currentStickerView.getScaleMatrix());
    }

    public ScreenScaleCalculator.ScrollLimitType getPageScrollLimit() {
        return this.scaleCalculator.getScrollLimit();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The view is rebound on every event, so each page's touches move that page's own scale
        // matrix; the view must be a StickerView or the cast throws.
        setCurrentStickerView((StickerView) view);

        currCoord.set(event.getX(), event.getY());
        if (multiTouch == MultiTouchType.MULTI_UP) {
            // Makes prevCoord equal to the current point, so the first pan after a pinch moves by
            // zero instead of jumping.
            prevCoord.set(currCoord.xPos, currCoord.yPos);
            multiTouch = MultiTouchType.SINGLE;
        }

        // The detector runs first so that onScroll pans from prevCoord, which still holds the
        // previous event's point. prevCoord is then advanced to this event.
        boolean b = gestureDetector.onTouchEvent(event);
        switchTouchEvent(event);
        prevCoord.set(currCoord.xPos, currCoord.yPos);

        return b;
    }

    private void switchTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer-index bits, so a down or up of any extra finger matches
        // the POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_DOWN:
            onMultiDown(event);
            break;
        case MotionEvent.ACTION_MOVE:
            if (multiTouch == MultiTouchType.MULTI_DOWN) {
                onMultiScroll(event);
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            onMultiUp(event);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            onUp(event);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true makes onTouch return true for ACTION_DOWN, which the view needs in order
        // to receive the rest of the gesture.
        return true;
    }

    private void onMultiDown(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return;
        }

        multiTouch = MultiTouchType.MULTI_DOWN;

        prevDist = spacing(event);
        if (prevDist > 10f) {
            prevMidCoord = midPointF(event);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // While two fingers are down, panning is left to onMultiScroll.
        if (e2.getPointerCount() > 1) {
            return false;
        }

        currCoord.set(e2.getX(), e2.getY());
        scaleCalculator.onScroll(prevCoord, currCoord);
        currentStickerView.updateScaleMatrix(scaleCalculator.getCurrentScaleMatrix());

        return true;
    }

    public boolean onMultiScroll(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return false;
        }

        PointF currMidCoord = midPointF(event);
        float newDist = spacing(event);

        // Pinch input is the midpoint shift and the change in finger distance since the last move.
        scaleCalculator.onMultiScroll(prevMidCoord, currMidCoord, prevDist, newDist);
        currentStickerView.updateScaleMatrix(scaleCalculator.getCurrentScaleMatrix());

        prevMidCoord = currMidCoord;
        prevCoord.set(prevMidCoord.xPos, prevMidCoord.yPos);
        prevDist = newDist;
        return false;
    }

    private void onUp(MotionEvent event) {
        scaleCalculator.onUp();
    }

    /**
     * Only the mode changes here; the pan origin is reset on the next event in onTouch.
     */
    private void onMultiUp(MotionEvent event) {
        multiTouch = MultiTouchType.MULTI_UP;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return controller.onSingleTapConfirmedByPager(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        this.currentStickerView.onDoubleTap(e);
        return true;
    }

    /**
     * Uses pointers 0 and 1 only; for example, (0,0) and (100,40) give (50,20).
     */
    private static PointF midPointF(MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF(x / 2, y / 2);
    }

    /**
     * Straight-line distance between pointers 0 and 1; for example, (0,0) and (30,40) give 50.
     */
    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Gives the calculator the page geometry: no margins, aspect ratio 1, and the current view's
     * size, or 0 before any view is bound.
     */
    private class CalculatorHolderImpl implements ScreenScaleCalculator.CalculatorHolder {
        /**
         * One instance is reused: getPreviewSize refreshes and returns this same object, and keeps
         * its last size when no view is bound.
         */
        private Size previewSize = new Size();

        @Override
        public int getLeftMargin() {
            return 0;
        }

        @Override
        public int getTopMargin() {
            return 0;
        }

        @Override
        public Size getPreviewSize() {
            if (currentStickerView != null) {
                previewSize.set(currentStickerView.getWidth(), currentStickerView.getHeight());
            }
            return previewSize;
        }

        @Override
        public float getCurrentAspectRatio() {
            return 1.0f;
        }

        @Override
        public int getWidth() {
            return currentStickerView == null ? 0 : currentStickerView.getWidth();
        }

        @Override
        public int getHeight() {
            return currentStickerView == null ? 0 : currentStickerView.getHeight();
        }
    }

}
