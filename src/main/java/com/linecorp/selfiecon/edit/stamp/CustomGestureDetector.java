package com.linecorp.selfiecon.edit.stamp;

import android.content.Context;
import android.view.GestureDetector;

/**
 * The platform gesture detector for the stamp editor. Its SimpleOnGestureListener is the
 * platform's, so one listener gets both the gesture and the double-tap callbacks; after a long
 * press no scroll is reported, which GestureController handles itself.
 */
public class CustomGestureDetector extends GestureDetector {

    public CustomGestureDetector(Context context, SimpleOnGestureListener listener) {
        super(context, listener);
    }
}
