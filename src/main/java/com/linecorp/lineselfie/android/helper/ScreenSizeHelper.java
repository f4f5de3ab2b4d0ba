/*
 * Reports the display size in pixels and an estimated status bar height. getScreenSize uses
 * Display.getSize from API 13 and the older width and height getters below it. The no-argument
 * getStatusBarHeight uses the context stored by setContext, so that call must come first.
 */
package com.linecorp.lineselfie.android.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.linecorp.lineselfie.android.common.graphics.Size;

public class ScreenSizeHelper {

    private static Context context;

    public static void setContext(Context context) {
        ScreenSizeHelper.context = context;
    }

    @SuppressLint("Deprecated")
    @TargetApi(13)
    public static Size getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return getScreenSize(display);
    }

    @SuppressLint("Deprecated")
    @TargetApi(13)
    public static Size getScreenSize(Display display) {
        Size size;
        // Display.getSize exists from API 13; older versions use the deprecated getters, which is
        // why the annotations above are there.
        if (Build.VERSION.SDK_INT >= 13) {
            Point p = new Point();
            display.getSize(p);

            size = new Size(p.x, p.y);
        }
        else {
            size = new Size(display.getWidth(), display.getHeight());
        }
        return size;
    }

    public static int getStatusBarHeight(Context context) {
        DisplayMetrics dm = null;
        dm = context.getResources().getDisplayMetrics();
        // Assumes a 25 dp bar and rounds up to whole pixels: density 1.5 gives 37.5, then 38;
        // density 3 gives 75.
        return (int) Math.ceil(25 * dm.density);
    }

    public static int getStatusBarHeight() {
        return getStatusBarHeight(context);
    }

}
