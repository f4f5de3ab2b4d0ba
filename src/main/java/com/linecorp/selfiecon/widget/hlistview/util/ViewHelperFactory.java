package com.linecorp.selfiecon.widget.hlistview.util;

import android.os.Build;
import android.view.View;

import com.linecorp.selfiecon.widget.hlistview.util.v14.ViewHelper14;
import com.linecorp.selfiecon.widget.hlistview.util.v16.ViewHelper16;

/**
 * Gives a view the helper for the running API level, so the list can call newer View methods
 * where they exist and fall back where they do not.
 */
public class ViewHelperFactory {

    /**
     * Fallback for any API level: only methods every level has.
     */
    public static class ViewHelperDefault {

        protected View view;

        public ViewHelperDefault(View view) {
            this.view = view;
        }

        /**
         * Runs the action on the next frame where possible; here simply posted.
         */
        public void postOnAnimation(Runnable action) {
            view.post(action);
        }

        public void setScrollX(int value) {
            view.scrollTo(value, view.getScrollY());
        }

        public boolean isHardwareAccelerated() {
            return false;
        }
    }

    public static ViewHelperDefault create(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return new ViewHelper16(view);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new ViewHelper14(view);
        }
        return new ViewHelperDefault(view);
    }
}
