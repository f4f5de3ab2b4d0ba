/*
 * Helper for a given view that passes horizontal scrolling and the hardware-acceleration query
 * straight to the View methods from API levels 14 and 11, overriding the default helper.
 */
package com.linecorp.selfiecon.widget.hlistview.util.v14;

import android.annotation.TargetApi;
import android.view.View;

import com.linecorp.selfiecon.widget.hlistview.util.ViewHelperFactory;

public class ViewHelper14 extends ViewHelperFactory.ViewHelperDefault {

    public ViewHelper14(final View view) {
        super(view);
    }

    @TargetApi(14)
    @Override
    public void setScrollX(final int value) {
        view.setScrollX(value);
    }

    @TargetApi(11)
    @Override
    public boolean isHardwareAccelerated() {
        return view.isHardwareAccelerated();
    }
}
