/*
 * Routes toast requests from anywhere in the app to one shared CustomToast, posting each show and
 * hide to a class-wide Handler. The enum holder builds that toast on first access from the static
 * context, so setContext must run before the first posted Runnable executes. The toast keeps
 * whatever context was set at that moment. The no-argument Handler is created when the class
 * loads, so posted work runs on the looper of the loading thread. hideOnUi skips the post and is
 * meant to be called on that same thread.
 */
package com.linecorp.lineselfie.android.helper;

import android.content.Context;
import android.os.Handler;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.common.exception.OutOfMemoryException;

/* Singleton helper for android.widget.Toast (wrapped as CustomToast) */

// use ui thread or call getToast().
public class CustomToastHelper {

    // Singleton holder, initialized lazily on first access.
    enum CustomToastSingleton {
        INSTANCE;

        /**
         * Captures the context present when the enum is first initialized; a later setContext call
         * does not reach this toast.
         */
        CustomToast toast = new CustomToast(context);
    }

    private static final int CHECK_ICON_ID = R.drawable.tooltip_check;
    private static final int NOTIFY_ICON_ID = R.drawable.tooltip_notify;

    static Context context;

    public static void setContext(Context context) {
        CustomToastHelper.context = context;
    }

    static Handler handler = new Handler();

    public static void showNotifyToast(final int strResId) {
        show(strResId, NOTIFY_ICON_ID);
    }

    public static void showCheckToast(final int strResId) {
        show(strResId, CHECK_ICON_ID);
    }

    /**
     * Posting defers the work, so a show followed by hide() runs in that order on the handler
     * thread.
     */
    public static void show(final int strResId, final int imgId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getToast().show(strResId, imgId);
            }
        });
    }

    static CustomToast getToast() {
        return CustomToastSingleton.INSTANCE.toast;
    }

    /**
     * The resId message is replaced by the out-of-memory text when e is an OutOfMemoryException; a
     * null e fails instanceof and keeps the resId message.
     */
    public static void showErrorMessage(int resId, Exception e) {
        String message = context.getString(resId);
        if (e instanceof OutOfMemoryException) {
            message = context.getString(R.string.exception_out_of_memory);
        }
        showNotifyToast(message);
    }

    public static void showNotifyToast(final String string) {
        show(string, NOTIFY_ICON_ID);
    }

    public static void showCheckToast(final String string) {
        show(string, CHECK_ICON_ID);
    }

    /**
     * Despite the parameter name this takes the text itself, which the toast sets directly without
     * a resource lookup.
     */
    public static void show(final String strResId, final int imgId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getToast().show(strResId, imgId);
            }
        });
    }

    public static void hide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getToast().hide();
            }
        });
    }

    /**
     * Cancels right away instead of posting, so it must run on the handler's thread.
     */
    public static void hideOnUi() {
        getToast().hide();
    }

}
