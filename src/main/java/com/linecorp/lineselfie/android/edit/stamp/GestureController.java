/*
 * Turns touch events on a view into stamp gestures for a StampGestureListener. onTouch feeds each
 * event to a CustomGestureDetector, whose callbacks are overridden here. It then handles up,
 * cancel, pointer down, pointer up and move itself in switchTouchEvent. prevAction records the
 * last step, including two long-press codes, and decides whether a first scroll is reported and
 * whether moves after a long press become drags. prevCoord and prevDist hold the previous point or
 * midpoint and the finger spacing, so each move reports a change since the last one. Multi-touch
 * mode is switched from outside.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.widget.CustomGestureDetector;

@SuppressLint("ClickableViewAccessibility")
public class GestureController extends CustomGestureDetector.SimpleOnGestureListener implements
        View.OnTouchListener {
    public static interface StampGestureListener {

        public boolean hasCurrentSticker();

        public boolean onDown(MotionEvent e);

        public void onLongPress(MotionEvent e);

        public boolean onScroll(MotionEvent e, float distanceX, float distanceY);

        public void onMultiDown(MotionEvent e);

        public void onMultiScroll(PointF startCoord, PointF currentCoord, float beforeDistance,
                float largerDistance, float[] multiPoint);

        public void onFirstScroll(MotionEvent e);

        public void onUp();

        public boolean onSingleTapUp(MotionEvent e);

        public boolean onDoubleTap(MotionEvent e);

        public void onMultiUp(MotionEvent e);

    }

    public static class MotionEventExt {
        /**
         * Extra prevAction values that mark a long press and the drag moves that follow it.
         */
        public static final int ACTION_LONGDOWN = 11;
        public static final int ACTION_MOVE_AFTER_LONGDOWN = 12;

    }

    private PointF prevCoord = new PointF();
    /**
     * Placeholder spacing until a pointer-down sets the real baseline.
     */
    private float prevDist = 1f;
    private final StampGestureListener listener;
    private final CustomGestureDetector gestureDetector;
    /**
     * Starting at CANCEL means no first scroll is reported before a down has been seen.
     */
    private int prevAction = MotionEvent.ACTION_CANCEL;

    /**
     * Once set, the rest of the gesture is dropped until the next ACTION_DOWN clears it.
     */
    private boolean preventEvent;

    private boolean isMultiTouch;

    private boolean ignoreTouchEvent;

    public GestureController(final Activity activity, final StampGestureListener listener) {
        this.listener = listener;
        gestureDetector = new CustomGestureDetector(activity, this);
        gestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (ignoreTouchEvent) {
            // While ignoring, every event is consumed and nothing reaches the detector or the
            // listener.
            return true;
        }

        boolean handled = false;

        // Masking drops the pointer-index bits so pointer down and up match their constants.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            // Cleared before the check so a new gesture is processed even if the previous one was
            // blocked.
            preventEvent = false;
        }
        // Without a current sticker nothing is forwarded and the event is reported as unhandled.
        if (listener.hasCurrentSticker() && !preventEvent) {
            // The detector runs first, so prevAction set in its callbacks is seen when the same
            // event goes through switchTouchEvent.
            handled = gestureDetector.onTouchEvent(event);
            switchTouchEvent(action, event);
        }
        return handled;
    }

    private void switchTouchEvent(int action, MotionEvent event) {
        switch (action) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            onUp();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            onMultiDown(event);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            onMultiUp(event);
            break;
        case MotionEvent.ACTION_MOVE:
            if (isMultiTouch) {
                onMultiScroll(event);
            } else {
                // A single-finger move is forwarded here only after a long press; other
                // single-finger moves reach the listener through onScroll.
                if (prevAction == MotionEventExt.ACTION_LONGDOWN
                        || prevAction == MotionEventExt.ACTION_MOVE_AFTER_LONGDOWN) {
                    onMoveAfterLongDown(event);
                }
            }

            break;
        default:
            break;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        final boolean onDown = listener.onDown(e);
        prevAction = MotionEvent.ACTION_DOWN;
        return onDown;
    }

    private void onMultiDown(MotionEvent e) {
        listener.onMultiDown(e);
        // Spacing and midpoint of pointers 0 and 1 become the baseline for the first multi-touch
        // move.
        prevDist = spacing(e);
        prevCoord.set(midPointF(e));
        prevAction = MotionEvent.ACTION_POINTER_DOWN;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        listener.onLongPress(e);
        prevAction = MotionEventExt.ACTION_LONGDOWN;
        // The long-press point is the baseline for the drag deltas in onMoveAfterLongDown.
        prevCoord.set(e.getX(), e.getY());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean handled = false;

        // In multi-touch mode, scrolls from the detector are ignored and reported as unhandled.
        if (!isMultiTouch) {

            // Only the first scroll right after a down is announced, using the down event.
            if (prevAction == MotionEvent.ACTION_DOWN) {
                // ダウン直後の最初のスクロールを通知する
                listener.onFirstScroll(e1);
            }

            handled = listener.onScroll(e2, distanceX, distanceY);

            prevAction = MotionEvent.ACTION_MOVE;
        }

        return handled;
    }

    private void onMultiScroll(MotionEvent event) {
        // Runs in multi-touch mode or whenever at least two pointers are down.
        if (isMultiTouch || event.getPointerCount() >= 2) {

            float currDist;
            // If the spacing can't be read, the move is skipped and the previous baselines are
            // kept.
            try {
                currDist = spacing(event);
            } catch (Exception e1) {
                return;
            }
            final PointF currCoord = midPointF(event);
            listener.onMultiScroll(prevCoord, currCoord, prevDist, currDist,
                    getMultiPoint(event));

            // Updating the baselines makes the next move report only the change since this one.
            prevDist = currDist;
            prevCoord.set(currCoord);
            prevAction = MotionEvent.ACTION_MOVE;
        }
    }

    private void onMoveAfterLongDown(MotionEvent event) {
        PointF currCoord = new PointF(event.getX(), event.getY());

        float distanceX = currCoord.xPos - prevCoord.xPos;
        float distanceY = currCoord.yPos - prevCoord.yPos;

        // The deltas are negated so the listener gets previous minus current. Example: previous x
        // 100 and current x 130 pass -30.
        listener.onScroll(event, -distanceX, -distanceY);
        prevAction = MotionEventExt.ACTION_MOVE_AFTER_LONGDOWN;
        prevCoord.set(currCoord);
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        final boolean onSingleTapUp = listener.onSingleTapUp(e);
        prevAction = MotionEvent.ACTION_UP;
        return onSingleTapUp;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Double taps leave prevAction unchanged.
        return listener.onDoubleTap(e);
    }

    private void onUp() {
        listener.onUp();
        prevAction = MotionEvent.ACTION_UP;
    }

    private void onMultiUp(MotionEvent e) {
        listener.onMultiUp(e);
        prevAction = MotionEvent.ACTION_POINTER_UP;
    }

    private static float[] getMultiPoint(MotionEvent event) {
        final int index1 = 0;
        final int index2 = 1;
        // Packed as pointer 0 x, pointer 0 y, pointer 1 x, pointer 1 y.
        final float[] multiPoint = new float[] {
                event.getX(index1),
                event.getY(index1), event.getX(index2), event.getY(index2)
        };

        return multiPoint;
    }

    private static PointF midPointF(final MotionEvent event) {

        final int index1 = 0;
        final int index2 = 1;

        final float x = (event.getX(index1) + event.getX(index2));
        final float y = (event.getY(index1) + event.getY(index2));

        // Example: pointers at (100, 200) and (300, 400) give a midpoint of (200, 300).
        return new PointF(x / 2, y / 2);
    }

    private static float spacing(final MotionEvent event) {
        final int index1 = 0;
        final int index2 = 1;

        final float x = event.getX(index1) - event.getX(index2);
        final float y = event.getY(index1) - event.getY(index2);
        // Example: offsets of 30 and 40 give a spacing of 50.
        return FloatMath.sqrt(x * x + y * y);
    }

    void setMultiTouchMode(final boolean isMultiTouch) {
        this.isMultiTouch = isMultiTouch;
    }

    void setPreventEvent(final boolean preventEvent) {
        this.preventEvent = preventEvent;
    }

    public void setIgnoreTouchEvent(final boolean ignoreTouchEvent) {
        this.ignoreTouchEvent = ignoreTouchEvent;
    }
}
