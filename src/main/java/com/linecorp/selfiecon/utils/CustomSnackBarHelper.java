/*
 * Shows snackbars in a default or an error color through SnackbarManager, from a string resource
 * or a plain string, plus an indefinite progress snackbar with a cancel action. The resource-id
 * paths post to the activity's UI thread when called from another thread. The plain-string paths
 * and showProgress call SnackbarManager on the calling thread, so they expect to run on the main
 * thread.
 */
package com.linecorp.selfiecon.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;
import com.linecorp.selfiecon.widget.snackbar.ProgressSnackbar;
import com.linecorp.selfiecon.widget.snackbar.Snackbar;
import com.linecorp.selfiecon.widget.snackbar.SnackbarManager;
import com.linecorp.selfiecon.widget.snackbar.listeners.ActionClickListener;
import com.linecorp.selfiecon.widget.snackbar.listeners.EventListener;

public class CustomSnackBarHelper {

    /**
     * Both colors go through Color.parseColor on every show; they must stay in #RRGGBB or
     * #AARRGGBB form, or parseColor throws IllegalArgumentException.
     */
    private static final String SNACK_BAR_DEFAULT_COLOR = "#464e66";
    private static final String SNACK_BAR_ERROR_COLOR = "#ff3e34";

    /**
     * Defaults anim to true.
     */
    private static void show(final Activity owner, final int stringId, final String colorString) {
        show(owner, stringId, colorString, true/*anim*/);
    }

    private static void show(final Activity owner, final int stringId, final String colorString, final boolean anim) {
        // Compares the current looper with the main one, so a call from a worker thread still
        // builds and shows the snackbar on the main thread.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInUiThread(owner, stringId, colorString, anim);
                }
            });
        } else {
            showInUiThread(owner, stringId, colorString, anim);
        }
    }

    /**
     * Animation is set from anim for each call. onDismiss then turns animation back on for the
     * snackbar being dismissed, so anim only applies to how it is shown.
     */
    private static void showInUiThread(final Activity owner, final int stringId, final String colorString, final boolean anim) {
        SnackbarManager.show(
                Snackbar.with(owner)
                        .text(stringId)
                        .color(Color.parseColor(colorString))
                        .animation(anim).eventListener(new EventListener() {
                    @Override
                    public void onShow(Snackbar snackbar) {

                    }

                    @Override
                    public void onShown(Snackbar snackbar) {

                    }

                    @Override
                    public void onDismiss(Snackbar snackbar) {
                        snackbar.animation(true);
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {

                    }
                }));
    }

    /**
     * Unlike the resource-id overloads, this neither switches threads nor sets animation or an
     * event listener, so the snackbar's own defaults apply.
     */
    private static void show(Activity owner, String str, String colorString) {
        SnackbarManager.show(
                Snackbar.with(owner)
                        .text(str)
                        .color(Color.parseColor(colorString)));
    }

    /**
     * The snackbar stays until it is dismissed: indefinite duration and no swipe to dismiss. The
     * optional dimView is set to 0 (VISIBLE) on show and to GONE on dismiss, both through
     * AlphaAnimationUtils with animation on. maxCount is set before showing, and the returned
     * reference is the caller's handle to the snackbar.
     */
    public static ProgressSnackbar showProgress(Activity owner, int stringId, int maxCount, final View dimView, ActionClickListener listener) {
        // The cast is needed because the chained setters are typed to return Snackbar; it relies
        // on them returning the same ProgressSnackbar instance.
        ProgressSnackbar snackbar = (ProgressSnackbar) ProgressSnackbar.with(owner)
                .text(stringId)
                .color(Color.parseColor(SNACK_BAR_DEFAULT_COLOR))
                .actionColor(Color.parseColor("#33b440"))
                .actionLabel(R.string.cancel)
                .actionListener(listener)
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .swipeToDismiss(false)
                .eventListener(new EventListener() {
                    @Override
                    public void onShow(Snackbar snackbar) {
                        if (dimView != null) {
                            AlphaAnimationUtils.start(dimView, 0, true);
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismiss(Snackbar snackbar) {
                        if (dimView != null) {
                            AlphaAnimationUtils.start(dimView, View.GONE, true);
                        }
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {
                    }
                });
        snackbar.setMaxCount(maxCount);
        SnackbarManager.show(snackbar);
        return snackbar;
    }

    public static void show(Activity owner, String str) {
        show(owner, str, SNACK_BAR_DEFAULT_COLOR);
    }

    public static void show(Activity owner, int stringId) {
        show(owner, stringId, SNACK_BAR_DEFAULT_COLOR);
    }

    public static void show(Activity owner, int stringId, boolean anim) {
        show(owner, stringId, SNACK_BAR_DEFAULT_COLOR, anim);
    }

    /**
     * The only error overload that takes anim; the resource-id overload always animates, and the
     * string overload uses the snackbar's defaults.
     */
    public static void showError(final Activity owner, final int stringId, final boolean anim) {
        show(owner, stringId, SNACK_BAR_ERROR_COLOR, anim);
    }

    public static void showError(Activity owner, String str) {
        show(owner, str, SNACK_BAR_ERROR_COLOR);
    }

    public static void showError(Activity owner, int stringId) {
        show(owner, stringId, SNACK_BAR_ERROR_COLOR);
    }

    /**
     * Takes no snackbar argument, so which snackbar is dismissed is left to SnackbarManager.
     */
    public static void hide() {
        SnackbarManager.dismiss();
    }

}
