/*
 * Shows and dismisses dialogs, catching any exception the platform throws and logging it as a
 * warning instead of passing it on. Both operations do nothing for a null dialog, or when an owner
 * activity is given and is already finishing. The one-argument overloads pass a null owner, so
 * they skip the finishing check.
 */
package com.linecorp.selfiecon.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import jp.quatenex.android.commons.lang.LogObject;

public class AlertDialogHelper {

    final static LogObject LOG = new LogObject("ycon");

    public static void showDialogSafely(Dialog d) {
        showDialogSafely(d, null);
    }

    public static void showDialogSafely(Dialog d, Activity owner) {
        if (d != null) {

            if (owner != null && owner.isFinishing()) {
                return;     // owner activity is gone.
            }

            // transparent window background with a light dim behind the dialog
            final Window window = d.getWindow();
            // getWindow can return null; the dialog is then shown with its default background and
            // dim.
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.getAttributes().dimAmount = 0.3f;
            }

            // Failures are only logged, so callers get no signal that the dialog did not appear.
            try {
                d.show();
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
    }

    public static void dismissDialogSafely(DialogInterface d) {
        dismissDialogSafely(d, null);
    }

    public static void dismissDialogSafely(DialogInterface d, Activity owner) {
        if (d != null) {
            if (owner != null && owner.isFinishing()) {
                return;     // owner activity is gone.
            }

            try {
                d.dismiss();
            } catch(Exception e) {
                LOG.warn(e);
            }
        }
    }

}
