package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

public class ScrollLockExpandableListView extends ExpandableListView {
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
        // When locked, every touch is claimed by this list itself, so child rows never receive it.
        if (scrollable) {
            return super.onInterceptTouchEvent(ev);
        }
        return true;
    }

    public void setScrollable(boolean enabled) {
        this.scrollable = enabled;
    }
}
