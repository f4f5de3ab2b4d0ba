/*
 * An ExpandableListView whose scrolling can be switched off at runtime: setScrollable sets a flag
 * that both touch hooks read on each event, so a change applies from the next touch.
 */
package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

public class ScrollLockExpandableListView extends ExpandableListView {
    /**
     * Starts true, so the list scrolls normally until setScrollable(false) is called.
     */
    private boolean scrollable = true;

    public ScrollLockExpandableListView(Context context) {
        super(context);
    }

    public ScrollLockExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollLockExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, the list never intercepts, so child rows keep their touches.
        if (scrollable) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While locked, move events are consumed before the parent handler sees them, so the list
        // cannot scroll, while down and up still pass through for taps.
        if (!scrollable && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void setScrollable(boolean enabled) {
        this.scrollable = enabled;
    }
}
