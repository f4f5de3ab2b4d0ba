/*
 * Shows and dismisses dialogs without letting failures escape. Each call does nothing for a null
 * dialog or for an owner activity that is finishing. Any exception from show or dismiss is logged
 * as a warning and swallowed. The one-argument overloads pass no activity, so they skip the
 * finishing check.
 */
package com.linecorp.lineselfie.android.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;

import jp.quatenex.android.commons.lang.LogObject;

public class AlertDialogHelper {
	static final LogObject LOG = new LogObject("line-selfie");
	
	public static void showDialogSafely(Dialog dialog) {
		showDialogSafely(dialog, null);
	}
	
	public static void showDialogSafely(Dialog dialog, Activity activity) {
		if (dialog == null) {
			return;
		}
		if (activity != null && activity.isFinishing()) {
			return;
		}

		// Clears the window's default frame so only the content layout's own background is drawn.
		Window w = dialog.getWindow(); 
		if (w != null) {
			Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
			w.setBackgroundDrawable(drawable);
		}
		
		try {
			dialog.show();
		} catch (Exception e) {
			LOG.warn(e);
		}
	}

	public static void dismissDialogSafely(DialogInterface dialog) {
		dismissDialogSafely(dialog, null);
	}

	public static void dismissDialogSafely(DialogInterface dialog, Activity activity) {
		if (dialog == null) {
			return;
		}
		if (activity != null && activity.isFinishing()) {
			return;
		}
		
		try {
			dialog.dismiss();
		} catch (Exception e) {
			LOG.warn(e);
		}
	}
}
