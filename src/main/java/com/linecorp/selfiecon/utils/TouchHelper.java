package com.linecorp.selfiecon.utils;

import android.view.MotionEvent;
import android.view.View;

public class TouchHelper {

    private static final float DIM_ALPHA = 0.5f;

    /**
     * Dims the view while it is pressed and restores it on release, on cancel or when the finger
     * leaves it. It never consumes the event, so the view's own click handling still runs.
     */
    public static final View.OnTouchListener dimTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    SetAlphaHelper.setAlpha(v, DIM_ALPHA);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!containsViewArea(v, event)) {
                        SetAlphaHelper.setAlpha(v, 1f);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    SetAlphaHelper.setAlpha(v, 1f);
                    break;
            }
            return false;
        }
    };

    /**
     * The event must be in the view's own coordinates, as a touch listener of that view gets it.
     */
    public static boolean containsViewArea(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x >= 0 && x < view.getWidth() && y >= 0 && y < view.getHeight();
    }
}
