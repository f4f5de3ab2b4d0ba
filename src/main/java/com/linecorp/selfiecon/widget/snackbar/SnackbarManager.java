package com.linecorp.selfiecon.widget.snackbar;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps one snackbar on screen at a time: showing a new one hides the one before it.
 * Call on the main thread.
 */
public class SnackbarManager {

    /**
     * Weak, so a snackbar left here does not hold on to its finished activity.
     */
    private static WeakReference<Snackbar> currentSnackbar;

    /**
     * Shows the snackbar in the activity it was created with (Snackbar.with).
     */
    public static void show(Snackbar snackbar) {
        dismiss();
        currentSnackbar = new WeakReference<Snackbar>(snackbar);
        snackbar.show((Activity) snackbar.getContext());
    }

    /**
     * Hides the snackbar shown last, if it is still up.
     */
    public static void dismiss() {
        Snackbar snackbar = currentSnackbar != null ? currentSnackbar.get() : null;
        if (snackbar != null) {
            snackbar.dismiss();
        }
        currentSnackbar = null;
    }
}
