/*
 * Static helpers that hide or show the soft keyboard for an EditText through the activity's
 * InputMethodManager, optionally reporting the outcome to a ResultReceiver. Both act only when the
 * manager reports itself active and otherwise do nothing.
 */
package com.linecorp.selfiecon.utils;

import android.app.Activity;
import android.content.Context;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class IMEStatusChangeHelper {

	public static void hideIME(Activity owner, EditText msgEditText) {
		hideIME(owner, msgEditText, null);
	}

	/**
	 * Hides by the EditText's window token with no flags; a null receiver selects the two-argument
	 * call.
	 */
	public static void hideIME(Activity owner, EditText msgEditText, ResultReceiver resultReceiver) {
		InputMethodManager inputMethodManager = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputMethodManager.isActive()) {
			if (resultReceiver == null)
				inputMethodManager.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
			else
				inputMethodManager.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0, resultReceiver);
		}
	}

	public static void showIME(Activity owner, EditText msgEditText) {
		showIME(owner, msgEditText, null);
	}

	/**
	 * Chooses between the overloads on a null receiver in the same way as hideIME, passing the
	 * EditText itself and no flags.
	 */
	public static void showIME(Activity owner, EditText msgEditText, ResultReceiver resultReceiver) {
		InputMethodManager inputMethodManager = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputMethodManager.isActive()) {
			if (resultReceiver == null)
				inputMethodManager.showSoftInput(msgEditText, 0);
			else
				inputMethodManager.showSoftInput(msgEditText, 0, resultReceiver);
		}
	}
}
