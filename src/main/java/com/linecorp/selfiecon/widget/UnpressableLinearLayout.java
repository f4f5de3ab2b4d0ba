package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout that keeps its own pressed state to itself: a press on the row (for example a list
 * row being touched) is not passed down, so only the child actually touched shows as pressed.
 */
public class UnpressableLinearLayout extends LinearLayout {

    public UnpressableLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // Children are not pressed along with this layout.
    }
}
