/*
 * Runs a command in the background through HandyAsyncTaskHelper and reports to the command's
 * onResult at most once. That report comes from whichever of finishing, cancellation or rejection
 * happens first.
 */
package com.linecorp.selfiecon.utils.concurrent;

import com.linecorp.selfiecon.common.exception.CancelledException;
import com.linecorp.selfiecon.utils.ExceptionAware;

import java.util.concurrent.RejectedExecutionException;

public class HandySerialAsyncTaskEx extends
		CustomAsyncTask<Void, Void, Boolean> implements ExceptionAware {

	/**
	 * Written by runCommand on the worker thread and read when the result is reported.
	 */
	protected Exception exception = null;

	HandyAsyncCommandEx asyncCmd;

	boolean onResultCalled = false;

	public HandySerialAsyncTaskEx(HandyAsyncCommandEx asyncCmd) {
		this.asyncCmd = asyncCmd;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return HandyAsyncTaskHelper.runCommand(asyncCmd, this);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callOnResultOnce(result, exception);
	}

	/**
	 * The onResultCalled guard lets the first of post-execute, cancel or reject reach the command
	 * and drops any later one; a null result is reported as false.
	 */
	private void callOnResultOnce(Boolean result, Exception exception) {
		if (result == null) {
			result = false;
		}
		if (!onResultCalled) {
			onResultCalled = true;
			asyncCmd.onResult(result, exception);
		}
	}

	@Override
	protected void onCancelled() {
		callOnResultOnce(false, new CancelledException());
	}

	@Override
	public void setException(Exception e) {
		this.exception = e;
	}

	@Override
	public void onRejected() {
		callOnResultOnce(false, new RejectedExecutionException());
	}
}
