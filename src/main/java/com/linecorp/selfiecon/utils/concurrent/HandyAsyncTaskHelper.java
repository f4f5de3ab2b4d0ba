/*
 * Starts tasks on the shared thread pool and runs commands so that any failure is stored in an
 * ExceptionAware holder instead of being thrown.
 */
package com.linecorp.selfiecon.utils.concurrent;

import android.os.AsyncTask;

import com.linecorp.selfiecon.common.exception.CancelledException;
import com.linecorp.selfiecon.common.exception.OutOfMemoryException;
import com.linecorp.selfiecon.common.exception.ThrowableException;
import com.linecorp.selfiecon.utils.ExceptionAware;

public class HandyAsyncTaskHelper {
	public static void executeInParallel(AsyncTask<Void, Void, Boolean> task) {
		// THREAD_POOL_EXECUTOR lets several tasks run side by side instead of queueing on
		// AsyncTask's default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns the command's own result, or false after storing what was thrown; an
	 * OutOfMemoryError or other non-Exception Throwable is wrapped in an exception type so it fits
	 * setException.
	 */
	public static boolean runCommand(HandyAsyncCommandEx asyncCmd,
			ExceptionAware ea) {
		try {
			return asyncCmd.executeExceptionSafely();
		} catch (CancelledException e) {
			ea.setException(e);
		} catch (OutOfMemoryError e) {
			ea.setException(new OutOfMemoryException(e));
		} catch (Exception e) {
			ea.setException(e);
		} catch (Throwable t) {
		    ea.setException(new ThrowableException(t));
		}
		return false;
	}
}
