/*
 * Shows one shared CustomToast with a message, given as a string resource id or as text, plus a
 * check or notify icon, and can hide it. Each show and hide call is posted to a static Handler, so
 * the toast is touched on that handler's thread; hideOnUi acts at once instead and must be called
 * on that thread. The context stored by setContext feeds both the error-message lookups and the
 * toast's construction, so it must be set before the first toast or error message.
 */
package com.linecorp.selfiecon.utils;

import android.content.Context;
import android.os.Handler;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.common.exception.OutOfMemoryException;

public class CustomToastHelper {

    /**
     * Created during class initialization, so it is bound to the Looper of the thread that first
     * loads this class.
     */
    static Handler handler = new Handler();
    static Context context;

    private static final int CHECK_ICON_ID = R.drawable.tooltip_check;
    private static final int NOTIFY_ICON_ID = R.drawable.tooltip_notify;

    public static void setContext(Context context) {
        CustomToastHelper.context = context;
    }

    public static void showNotifyToast(final int resId) {
        show(resId, NOTIFY_ICON_ID);
    }

    public static void showCheckToast(final int resId) {
        show(resId, CHECK_ICON_ID);
    }

    public static void show(final int resId, final int iconId) {
        handler.post(new Runnable() {
            public void run() {
                getToast().show(resId, iconId);
            }
        });

    }

    static CustomToast getToast() {
        return Singleton.INSTANCE;
    }

    /**
     * Uses the given message resource unless the exception is an OutOfMemoryException, in which
     * case the out-of-memory string replaces it; either way the text is shown with the notify
     * icon.
     */
    public static void showErrorMessage(int exceptionMsgId, Exception error) {
        String msg = context.getString(exceptionMsgId);
        if (error instanceof OutOfMemoryException) {
            msg = context.getString(R.string.exception_out_of_memory);
        }

        showNotifyToast(msg);
    }

    /**
     * Same rule as the Exception overload, but keyed on OutOfMemoryError.
     */
    public static void showErrorMessage(int exceptionMsgId, Error error) {
        String msg = context.getString(exceptionMsgId);
        if (error instanceof OutOfMemoryError) {
            msg = context.getString(R.string.exception_out_of_memory);
        }

        showNotifyToast(msg);
    }

    public static void showNotifyToast(final String message) {
        show(message, NOTIFY_ICON_ID);
    }

    public static void showCheckToast(final String message) {
        show(message, CHECK_ICON_ID);
    }

    public static void show(final String message, final int iconId) {
        handler.post(new Runnable() {
            public void run() {
                getToast().show(message, iconId);
            }
        });
    }

    public static void hide() {
        handler.post(new Runnable() {
            public void run() {
                getToast().hide();
            }
        });
    }

    public static void hideOnUi() {
        getToast().hide();
    }

    // Singleton pattern: the toast is created on first use.
    static class Singleton {
        /**
         * Built from whatever context is set when getToast is first called; a later setContext
         * does not reach this instance.
         */
        static CustomToast INSTANCE = new CustomToast(CustomToastHelper.context);
    }

}
