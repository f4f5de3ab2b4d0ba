/*
 * Thin static wrappers over View.setAlpha, whose alpha runs from 0, fully transparent, to 1.
 */
package com.linecorp.selfiecon.utils;

import android.view.View;

public class SetAlphaHelper {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Back to fully opaque.
     */
    public static void clearAlpha(View view) {
        view.setAlpha(1f);
    }
}
