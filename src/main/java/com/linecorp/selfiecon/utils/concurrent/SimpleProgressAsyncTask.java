/*
 * Runs a command in the background behind a progress dialog, which is created and shown before the
 * work starts and dismissed when the task finishes or is cancelled. The command's onResult then
 * gets the result together with any exception stored by HandyAsyncTaskHelper.runCommand. The
 * constructor asserts that context and command are non-null. Both execute methods catch a failure
 * to start, log it and report false with that exception through onPostExecute.
 */
package com.linecorp.selfiecon.utils.concurrent;

import android.content.Context;

import com.linecorp.selfiecon.common.exception.CancelledException;
import com.linecorp.selfiecon.utils.ExceptionAware;
import com.linecorp.selfiecon.utils.SimpleProgressDialog;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;

public class SimpleProgressAsyncTask extends CustomAsyncTask<Void, Void, Boolean> implements ExceptionAware{

	private final static LogObject LOG = new LogObject("common");

	protected SimpleProgressDialog pd;
	/**
	 * Set by runCommand on the worker thread or by the execute methods, and read in onPostExecute.
	 */
	protected Exception exception = null;
	boolean cancelable = true;

	protected Context context;
	private HandyAsyncCommandEx handyAsyncCommand;

	public SimpleProgressAsyncTask(Context context, HandyAsyncCommandEx handyAsyncCommand) {
        AssertException.assertNotNull(context);
        AssertException.assertNotNull(handyAsyncCommand);
        this.context = context;
		this.handyAsyncCommand = handyAsyncCommand;
	}

	/**
	 * Has effect only if called before the task starts, because the dialog reads it in
	 * onPreExecute.
	 */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	@Override
	protected void onPreExecute() {
		pd = new SimpleProgressDialog(context);
		pd.setCancelable(cancelable);
		pd.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return HandyAsyncTaskHelper.runCommand(handyAsyncCommand, this);
	}

	@Override
	protected void onCancelled() {
		// The dialog is null-checked because it is created only in onPreExecute.
		if (pd != null) {
			pd.dismiss();
		}
		// Cancellation always reports false with a new CancelledException, regardless of any
		// exception stored before.
		handyAsyncCommand.onResult(false, new CancelledException());
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (pd != null) {
			pd.dismiss();
		}
		if (result == null) {
			result = false;
		}
		handyAsyncCommand.onResult(result, exception);
		super.onPostExecute(result);
	}

	public void execute() {
		try {
			super.executeMutiThreaded();
		} catch (Exception e) {
			LOG.warn(e);
			exception = e;
			// onPostExecute is called directly so the command still learns of the failed start;
			// its null check on the dialog covers a start that failed before onPreExecute created
			// one.
			onPostExecute(false);
		}
	}

	public void executeSingleThreaded() {
		try {
			// Same as execute, but through the base class's single-threaded start.
			super.executeSingleThreaded();
		} catch (Exception e) {
			LOG.warn(e);
			exception = e;
			onPostExecute(false);
		}
	}

	@Override
	public void setException(Exception e) {
		this.exception = e;
	}
}
