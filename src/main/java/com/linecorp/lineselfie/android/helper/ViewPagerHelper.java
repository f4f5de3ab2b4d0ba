/*
 * Keeps enclosing views from taking over a touch gesture, so a child inside a ViewPager keeps its
 * drags.
 */
package com.linecorp.lineselfie.android.helper;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class ViewPagerHelper {

    public static void disableViewPager(View view, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
            ViewParent viewParent = view.getParent();
            disableViewPager(viewParent);
        }
    }

    /**
     * Recurses upward first, then disallows interception on every ancestor up to and including the
     * nearest ViewPager, or up to the root if there is none.
     */
    private static void disableViewPager(ViewParent viewParent) {
        if (viewParent != null) {
            if (!(viewParent instanceof ViewPager)) {
                disableViewPager(viewParent.getParent());
            }
            viewParent.requestDisallowInterceptTouchEvent(true);
        }
    }
}
