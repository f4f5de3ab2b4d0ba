/*
 * Gives screen and status bar sizes in pixels. setContext must be called before any method that
 * takes no argument, because those read the static context. Width and height are read from the
 * display metrics once and then cached.
 */
package com.linecorp.selfiecon.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import com.linecorp.selfiecon.common.graphics.Size;

public class ScreenSizeHelper {

    /**
     * -1 means not yet read; once set, the cached value is reused even after a rotation or
     * configuration change.
     */
    private static int SCREEN_WIDTH = -1;

    private static int SCREEN_HEIGHT = -1;

    private static Context context;

    public static void setContext(Context cx) {
        context = cx;
    }

    public static int getScreenHeight() {
        if (SCREEN_HEIGHT < 0) {
            SCREEN_HEIGHT = context.getResources().getDisplayMetrics().heightPixels;
        }
        return SCREEN_HEIGHT;
    }

    public static int getScreenWidth() {
        if (SCREEN_WIDTH < 0) {
            SCREEN_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
        }
        return SCREEN_WIDTH;
    }

    public static Size getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        return getScreenSize(display);
    }

    public static Size getScreenSize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return new Size(size.x, size.y);
    }

    /**
     * An estimate of 25 dp scaled by density and rounded up; for example, density 2.75 gives
     * 68.75, which becomes 69 pixels.
     */
    public static int getStatusBarHeight(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int TOP_MENU_HEIGHT = 25;
        int statusBarHeight = (int) (Math.ceil(TOP_MENU_HEIGHT * density));
        return statusBarHeight;
    }

    public static int getStatusBarHeight() {
        return getStatusBarHeight(context);
    }
}
