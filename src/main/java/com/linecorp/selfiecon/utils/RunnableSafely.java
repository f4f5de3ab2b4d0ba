/*
 * Runnable base whose run calls runSafely and catches any Exception, printing its stack trace and,
 * in debug builds, showing a notify toast; Errors still propagate.
 */
package com.linecorp.selfiecon.utils;

import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.AppConfig;

public abstract class RunnableSafely implements Runnable {

	@Override
	public void run() {
		try {
			runSafely();
		} catch (Exception e) {
			if (AppConfig.isDebug()) {
				CustomToastHelper.showNotifyToast(R.string.catched_exception_debug);
			}
			e.printStackTrace();
		}
	}

	public abstract void runSafely() throws Exception;
}
