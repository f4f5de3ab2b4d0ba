/*
 * Turns raw touch events on a view into stamp-editing callbacks on a StampGestureListener. onTouch
 * first hands each event to a CustomGestureDetector, whose onDown, onLongPress, onScroll,
 * onSingleTapUp and onDoubleTap overrides forward to the listener. It then hands the same event to
 * switchTouchEvent, which handles pointer down/up, up/cancel, two-finger moves and single-finger
 * moves after a long press. prevAction records the last handled step, including two custom
 * long-press codes, and decides which path a move takes. isMultiTouch, preventEvent and
 * ignoreTouchEvent are set from outside through their setters.
 */
package com.linecorp.selfiecon.edit.stamp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.linecorp.selfiecon.common.graphics.PointF;

/**
 * One object serves as both the detector's listener and the view's touch listener, so each event
 * can reach the listener twice: once through a detector callback and once through
 * switchTouchEvent.
 */
@SuppressLint("ClickableViewAccessibility")
public class GestureController extends CustomGestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    /**
     * Receives every gesture. hasCurrentSticker gates whether an event reaches the detector at
     * all, and the booleans from onDown, onScroll, onSingleTapUp and onDoubleTap are passed back
     * to the detector as its consume results.
     */
    public interface StampGestureListener {
        boolean hasCurrentSticker();

        boolean onDown(MotionEvent event);

        void onUp();

        void onLongPress(MotionEvent event);

        void onMultiDown(MotionEvent event);

        void onMultiUp(MotionEvent event);

        boolean onScroll(MotionEvent event, float distanceX, float distanceY);

        void onFirstScroll(MotionEvent event);

        void onMultiScroll(PointF prevCoord, PointF newCoord, float prevDist, float newDist, float[] multiPoint);

        boolean onSingleTapUp(MotionEvent event);

        boolean onDoubleTap(MotionEvent event);
    }

    public static class MotionEventExt {
        /**
         * Values stored in prevAction alongside MotionEvent action codes, so they must stay
         * distinct from the action codes prevAction is compared with.
         */
        public static final int ACTION_LONGDOWN = 11;
        public static final int ACTION_MOVE_AFTER_LONGDOWN = 12;
    }

    private final StampGestureListener listener;
    private final CustomGestureDetector gestureDetector;
    /**
     * Anchor for the next move: the two-finger midpoint after onMultiDown or onMultiScroll, or the
     * single finger after a long press.
     */
    private PointF prevCoord = new PointF();
    /**
     * Finger spacing from the previous two-finger event, handed to onMultiScroll as the baseline
     * for the scale change.
     */
    private float prevDist = 1f;
    private boolean isMultiTouch;
    private boolean ignoreTouchEvent;
    /**
     * Last gesture step handled, holding either a MotionEvent action or a MotionEventExt code; it
     * decides onFirstScroll and the post-long-press move path.
     */
    private int prevAction = MotionEvent.ACTION_CANCEL;
    private boolean preventEvent;

    public GestureController(Activity activity, StampGestureListener listener) {
        this.listener = listener;
        this.gestureDetector = new CustomGestureDetector(activity, this);
        this.gestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Everything is swallowed while ignoring, including ACTION_DOWN, so preventEvent is not
        // reset during that time.
        if (ignoreTouchEvent) {
            return true; // consume the event without calling the listener
        }

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean consumeEvent = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture clears preventEvent, so setPreventEvent(true) only blocks the rest
                // of the gesture that is in progress.
                preventEvent = false;
                break;
        }

        if (this.listener.hasCurrentSticker() && !preventEvent) {
            // The detector runs first so that its callbacks (onDown, onLongPress, onScroll) update
            // prevAction before switchTouchEvent reads it for the same event.
            consumeEvent = this.gestureDetector.onTouchEvent(event);
            switchTouchEvent(action, event);
        }
        // False whenever there is no current sticker or the gesture is prevented, which lets the
        // view handle the event itself.
        return consumeEvent;
    }

    private void switchTouchEvent(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                onMultiDown(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onUp();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onMultiUp(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // isMultiTouch changes only through setMultiTouchMode; ACTION_POINTER_DOWN alone
                // does not switch moves to the two-finger path.
                if (isMultiTouch) {
                    onMultiScroll(event);
                } else if (prevAction == MotionEventExt.ACTION_LONGDOWN
                        || prevAction == MotionEventExt.ACTION_MOVE_AFTER_LONGDOWN) {
                    onMoveAfterLongDown(event);
                }
                break;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        boolean consume = this.listener.onDown(e);
        // Stored after the listener call; onScroll checks this value to detect the first scroll of
        // a press.
        prevAction = MotionEvent.ACTION_DOWN;
        return consume;
    }

    private void onMultiDown(MotionEvent event) {
        this.listener.onMultiDown(event);
        // ACTION_POINTER_DOWN always carries at least two pointers, so reading pointers 0 and 1 is
        // in range here; this seeds the baseline for the first onMultiScroll.
        prevDist = spacing(event);
        prevCoord.set(midPointF(event));
        prevAction = MotionEvent.ACTION_POINTER_DOWN;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        this.listener.onLongPress(e);
        prevAction = MotionEventExt.ACTION_LONGDOWN;
        // Anchors onMoveAfterLongDown, which measures each later move from this point.
        this.prevCoord.set(e.getX(), e.getY());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // While in multi-touch mode, single-finger scrolling is suppressed so that only
        // onMultiScroll changes the stamp.
        if (isMultiTouch) {
            return false;
        }

        boolean consume = false;
        // 갓 눌러서 스크롤 시작한 경우
        if (prevAction == MotionEvent.ACTION_DOWN) {
            // Only the first scroll after onDown gets here, because every scroll then sets
            // prevAction to ACTION_MOVE; a scroll that follows a long press does not trigger it
            // either.
            this.listener.onFirstScroll(e1);
        }
        // move
        consume = this.listener.onScroll(e2, distanceX, distanceY);
        prevAction = MotionEvent.ACTION_MOVE;
        return consume;
    }

    private void onMultiScroll(MotionEvent event) {
        if (!isMultiTouch && event.getPointerCount() < 2) {
            return;
        }
        float newDist;
        try {
            // getX(1) throws when the event has fewer than two pointers; in that case the event is
            // dropped without touching the baseline.
            newDist = spacing(event);
        } catch (Exception e) {
            return; // pointer index may be out of range
        }
        PointF newCoord = midPointF(event);
        this.listener.onMultiScroll(prevCoord, newCoord, prevDist, newDist, getMultiPoint(event));
        // The baseline advances on every event, so each callback describes only the change since
        // the previous move.
        prevDist = newDist;
        prevCoord.set(newCoord);
        prevAction = MotionEvent.ACTION_MOVE;
    }

    private void onMoveAfterLongDown(MotionEvent e) {
        final PointF newCoord = new PointF(e.getX(), e.getY());
        // The delta is sent negated as previous minus current; for example, prev x 100 and new x
        // 120 give distanceX 20, and onScroll receives -20.
        float distanceX = newCoord.xPos - prevCoord.xPos;
        float distanceY = newCoord.yPos - prevCoord.yPos;
        this.listener.onScroll(e, -distanceX, -distanceY);
        prevAction = MotionEventExt.ACTION_MOVE_AFTER_LONGDOWN;
        prevCoord.set(newCoord);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean consume = this.listener.onSingleTapUp(e);
        // Marks the press as finished, so a later scroll on a fresh onDown is treated as first
        // again.
        prevAction = MotionEvent.ACTION_UP;
        return consume;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Leaves prevAction unchanged.
        return this.listener.onDoubleTap(e);
    }

    private void onUp() {
        this.listener.onUp();
        prevAction = MotionEvent.ACTION_UP;
    }

    private void onMultiUp(MotionEvent event) {
        this.listener.onMultiUp(event);
        prevAction = MotionEvent.ACTION_POINTER_UP;
    }

    /**
     * Only pointers 0 and 1 are read, so a third finger is ignored; the order x1, y1, x2, y2 is
     * what calcAngleByMultiTouch expects.
     */
    private static float[] getMultiPoint(MotionEvent event) {
        int pointer1 = 0;
        int pointer2 = 1;
        float x1 = event.getX(pointer1);
        float y1 = event.getY(pointer1);
        float x2 = event.getX(pointer2);
        float y2 = event.getY(pointer2);
        return new float[] {
                x1, y1, x2, y2
        };
    }

    /**
     * Example: fingers at (100,200) and (300,400) give a midpoint of (200,300).
     */
    private static PointF midPointF(MotionEvent event) {
        int pointer1 = 0;
        int pointer2 = 1;
        float x = event.getX(pointer1) + event.getX(pointer2);
        float y = event.getY(pointer1) + event.getY(pointer2);
        return new PointF(x / 2, y / 2);
    }

    /**
     * Example: (100,200) and (300,400) differ by 200 on each axis, giving sqrt(80000), about
     * 282.8.
     */
    private static float spacing(MotionEvent event) {
        int pointer1 = 0;
        int pointer2 = 1;
        float x = event.getX(pointer1) - event.getX(pointer2);
        float y = event.getY(pointer1) - event.getY(pointer2);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Must be true for ACTION_MOVE to reach onMultiScroll and false for single-finger onScroll to
     * reach the listener.
     */
    void setMultiTouchMode(boolean mode) {
        isMultiTouch = mode;
    }

    void setPreventEvent(boolean preventEvent) {
        this.preventEvent = preventEvent;
    }

    public void setIgnoreTouchEvent(boolean ignore) {
        this.ignoreTouchEvent = ignore;
    }
}
