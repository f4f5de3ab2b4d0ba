/*
 * Detects a long press from a stream of touch events: onTouch posts a delayed copy of this class
 * on ACTION_DOWN and removes it again when the finger moves at least the touch slop or lifts. The
 * outer instance owns the handler, the slop and the last down position. A second instance, created
 * lazily, carries the view and a copied event, and when the handler runs it 300 ms later it passes
 * them to the listener. Every touch event of the view has to be fed to onTouch for the removal to
 * happen.
 */
package com.linecorp.lineselfie.android.helper;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressChecker implements Runnable {

    public static interface LongPressListener {
        public void onLongPress(View view, MotionEvent event);
    }

    /**
     * Delay in milliseconds between ACTION_DOWN and the listener call.
     */
    private static final int LONGPRESS_DELAY = 300;

    private boolean hasPerformedLongPress;

    /**
     * Created on the first ACTION_DOWN and reused for every later press; its view is set only at
     * creation, so later presses report that first view.
     */
    private LongPressChecker pendingCheckForLongPress;

    /**
     * A Handler built with no arguments binds to the looper of the constructing thread, so this
     * checker must be created on a thread that has one, and the listener runs there.
     */
    private Handler handler = new Handler();

    /**
     * Scaled pixel distance read from ViewConfiguration; movement on either axis reaching it
     * cancels the pending press.
     */
    private int touchSlop;

    private LongPressListener listener;

    private float lastMotionX = 0;
    private float lastMotionY = 0;

    private View view;

    private MotionEvent event;

    public LongPressChecker(Context context, LongPressListener listener) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.listener = listener;
    }

    @Override
    public void run() {
        if (performLongClick()) {
            hasPerformedLongPress = true;
        }
    }

    public void cancel() {
        removeLongPressCallback();
    }

    private void postCheckForLongClick(View view, MotionEvent event) {
        hasPerformedLongPress = false;
        if (pendingCheckForLongPress == null) {
            pendingCheckForLongPress = new LongPressChecker(view.getContext(), listener);
            pendingCheckForLongPress.view = view;
        }
        // A copy is posted because the original event object is reused by the framework after
        // dispatch, while the listener reads it 300 ms later.
        pendingCheckForLongPress.event = MotionEvent.obtain(event);
        handler.postDelayed(pendingCheckForLongPress, LONGPRESS_DELAY);
    }

    private void removeLongPressCallback() {
        // Removing the posted instance before it runs is what stops the listener call.
        if (!hasPerformedLongPress && pendingCheckForLongPress != null) {
            handler.removeCallbacks(pendingCheckForLongPress);
        }
    }

    public boolean performLongClick() {
        listener.onLongPress(view, event);
        return true;
    }

    public boolean onTouch(View v, MotionEvent event) {

        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = event.getX();
                lastMotionY = event.getY();
                hasPerformedLongPress = false;
                postCheckForLongClick(v, event);
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                float y = event.getY();

                // The float difference is truncated to int before abs: lastMotionX 100.0 and x
                // 107.9 give -7.9, then -7, then 7, which still counts as inside a slop of 8.
                final int diffX = Math.abs((int) (lastMotionX - x));
                final int diffY = Math.abs((int) (lastMotionY - y));
                // The press is cancelled as soon as either axis reaches the slop, not only when
                // both do.
                if (!(diffX < touchSlop && diffY < touchSlop)) {
                    // This should be move event, so cancel the long click
                    removeLongPressCallback();
                }
                break;

            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                removeLongPressCallback();
                break;
        }
        // Returns true for every action, including ones not handled by the switch.
        return true;
    }

}
