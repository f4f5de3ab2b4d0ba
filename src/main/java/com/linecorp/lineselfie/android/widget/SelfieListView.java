/*
 * A ListView whose touch interception can be turned off, so that while disabled it never takes
 * over a gesture from a child.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SelfieListView extends ListView {

    /**
     * This starts as true, so the list behaves like a plain ListView until setScrollable(false) is
     * called.
     */
    private boolean scrollable = true;

    public SelfieListView(Context context) {
        super(context);
    }

    public SelfieListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfieListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollable) {
            return super.onInterceptTouchEvent(ev);
        }
        // The list never steals the gesture here, but its own onTouchEvent still gets events that
        // no child consumed.
        return false;
    }

    public void setScrollable(boolean enabled) {
        this.scrollable = enabled;
    }
}
