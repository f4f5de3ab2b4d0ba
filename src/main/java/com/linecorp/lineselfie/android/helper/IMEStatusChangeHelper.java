/*
 * Shows or hides the soft keyboard for an EditText through InputMethodManager. Nothing is done
 * when isActive() reports that no view is active in the input method. Passing a ResultReceiver
 * selects the overload that reports the keyboard's resulting state; null uses the plain call.
 */
package com.linecorp.lineselfie.android.helper;

import android.app.Activity;
import android.content.Context;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class IMEStatusChangeHelper {
    public static void hideIME(Activity owner, EditText e) {
        hideIME(owner, e, null);
    }

    public static void hideIME(Activity owner, EditText e,
            ResultReceiver resultReceiver) {
        InputMethodManager imm = (InputMethodManager) owner
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            if (resultReceiver == null) {
                // The EditText's window token identifies the window whose keyboard is hidden;
                // flags 0 requests no special behavior.
                imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
            } else {
                imm.hideSoftInputFromWindow(e.getWindowToken(), 0,
                        resultReceiver);
            }
        }
    }

    public static void showIME(Activity owner, EditText e) {
        showIME(owner, e, null);
    }

    public static void showIME(Activity owner, EditText e,
            ResultReceiver resultReceiver) {
        InputMethodManager imm = (InputMethodManager) owner
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            if (resultReceiver == null) {
                // Flags 0 asks to show the keyboard for this view with no special behavior.
                imm.showSoftInput(e, 0);
            } else {
                imm.showSoftInput(e, 0, resultReceiver);
            }
        }
    }

}
