/*
 * Detects a long press from a view's touch stream and reports it to a LongPressListener. The
 * instance that receives onTouch keeps the down position and the touch slop. On ACTION_DOWN it
 * posts a second, lazily created LongPressChecker, which holds the view and a copy of the event,
 * to run after the delay and call the listener. Up, cancel, or a move past the slop removes that
 * posted runnable, so a release or drag before the delay ends prevents the call.
 */
package com.linecorp.selfiecon.utils;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressChecker implements Runnable {
    private Handler handler = new Handler();
    private LongPressChecker pendingCheckForLongPress;
    private View view;
    private MotionEvent event;

    private float lastMotionX = 0;
    private float lastMotionY = 0;
    /**
     * Platform-scaled distance in pixels a finger may drift before the gesture counts as a move.
     */
    private final int touchSlop;

    private boolean hasPerformedLongPress;

    /**
     * Delay in milliseconds between ACTION_DOWN and the listener call.
     */
    private static final int LONGPRESS_DELAY = 300;

    private LongPressListener listener;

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

    private void postCheckForLongClick(View v, MotionEvent e) {
        hasPerformedLongPress = false;
        // The helper checker is created once and keeps the first view it was given; later downs
        // only replace its event.
        if (pendingCheckForLongPress == null) {
            pendingCheckForLongPress = new LongPressChecker(v.getContext(), listener);
            pendingCheckForLongPress.view = v;
        }

        // Copies the event because the platform may recycle the original once dispatch ends.
        pendingCheckForLongPress.event = MotionEvent.obtain(e);
        handler.postDelayed(pendingCheckForLongPress, LONGPRESS_DELAY);
    }

    private void removeLongPressCallback() {
        if (hasPerformedLongPress == false && pendingCheckForLongPress != null) {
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

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                removeLongPressCallback();

                break;

            case MotionEvent.ACTION_MOVE:
                final float x = event.getX();
                final float y = event.getY();

                // Differences are truncated to int before comparing: with a slop of 16, a move of
                // 15.9 px yields 15 and keeps the check, while 16 px on either axis cancels it.
                int deltaX = Math.abs((int) (lastMotionX - x));
                int deltaY = Math.abs((int) (lastMotionY - y));

                if (deltaX < touchSlop && deltaY < touchSlop) {
                } else {
                    removeLongPressCallback();
                }
                break;
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    public static interface LongPressListener {
        void onLongPress(View v, MotionEvent event);
    }
}
