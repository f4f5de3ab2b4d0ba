/*
 * Posts runnables to a class-wide Handler after a delay, 500 ms by default, so they run on the
 * looper of the thread that loaded this class.
 */
package com.linecorp.lineselfie.android.helper;

import android.os.Handler;

public class DelayedRunner {
    public static final int THREADING_DELAY = 500;
    static Handler handler = new Handler();

    public static void runDelayed(Runnable runnable) {
        runDelayed(runnable, THREADING_DELAY);
    }

    public static void runDelayed(Runnable runnable, int delay) {
        handler.postDelayed(runnable, delay);
    }

}
