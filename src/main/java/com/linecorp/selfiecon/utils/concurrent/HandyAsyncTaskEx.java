package com.linecorp.selfiecon.utils.concurrent;

import android.os.AsyncTask;

import com.linecorp.selfiecon.common.exception.CancelledException;
import com.linecorp.selfiecon.utils.ExceptionAware;

/**
 * Runs the command's executeExceptionSafely in the background, in parallel with other tasks, and
 * hands the outcome to its onResult on the main thread: the result with any exception raised, or
 * false with a CancelledException once the task was cancelled.
 */
public class HandyAsyncTaskEx extends AsyncTask<Void, Void, Boolean> implements ExceptionAware {

    private final HandyAsyncCommandEx asyncCmd;
    protected Exception exception = null;

    public HandyAsyncTaskEx(HandyAsyncCommandEx asyncCmd) {
        this.asyncCmd = asyncCmd;
    }

    public void execute() {
        HandyAsyncTaskHelper.executeInParallel(this);
    }

    /**
     * Interrupts the command if it is running.
     */
    public void cancel() {
        cancel(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return HandyAsyncTaskHelper.runCommand(asyncCmd, this);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        asyncCmd.onResult(result, exception);
    }

    @Override
    protected void onCancelled() {
        asyncCmd.onResult(false, new CancelledException());
    }

    @Override
    public void setException(Exception e) {
        this.exception = e;
    }
}
