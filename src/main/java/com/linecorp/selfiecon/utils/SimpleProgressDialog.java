/*
 * Dialog that shows a fixed progress layout in a dedicated style. Its show and dismiss paths catch
 * and log exceptions from the platform Dialog calls rather than letting them propagate, so callers
 * can show or dismiss it without guarding those calls.
 */
package com.linecorp.selfiecon.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.lang.LogObject;

public class SimpleProgressDialog extends Dialog {
	static final LogObject LOG = new LogObject("ycon");

	View layout;

	public SimpleProgressDialog(Context context) {
		super(context, R.style.changeableMessageDialog);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.simple_progress_dialog, null);

		setContentView(layout);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	/**
	 * Builds and shows the dialog in one call and returns it, so the caller can keep the reference
	 * and dismiss it later.
	 */
	public static SimpleProgressDialog show(Context context) {
		SimpleProgressDialog dlg = new SimpleProgressDialog(context);
		dlg.show();
		return dlg;
	}

	@Override
	public void show() {
		try {
			super.show();
		} catch (Exception e) {
			LOG.warn(e);
		}
	}

	public void showWithProgressVisibility(boolean showProgress) {
		try {
			// INVISIBLE hides the whole content layout but keeps its size, so with false the
			// dialog window still opens with nothing drawn in it.
			layout.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
			super.show();
		} catch (Exception e) {
			LOG.warn(e);
		}
	}

	@Override
	public void dismiss() {
		// The isShowing check makes dismiss a no-op on a dialog that was never shown or is already
		// gone, so repeated calls are harmless.
		if (isShowing()) {
			try {
				super.dismiss();
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}
}
