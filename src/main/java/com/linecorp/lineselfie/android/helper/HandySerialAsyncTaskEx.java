/*
 * Adapts a command to CustomAsyncTask: the command runs in doInBackground, and any exception it
 * throws is stored through setException. onResult is delivered exactly once, by whichever of
 * post-execute, cancellation or rejection comes first.
 */
package com.linecorp.lineselfie.android.helper;

import com.linecorp.lineselfie.android.common.exception.CancelledException;

import java.util.concurrent.RejectedExecutionException;

public class HandySerialAsyncTaskEx extends
        CustomAsyncTask<Void, Void, Boolean> implements ExceptionAware {
    HandyAsyncCommandEx asyncCmd;
    protected Exception exception = null;
    /**
     * Guards against a second onResult call, e.g. when cancellation and post-execute both arrive.
     */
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

    private void callOnResultOnce(Boolean result, Exception exception) {
        // A null result is reported as a failure.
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
        // Cancellation is reported as failure with a new CancelledException, which replaces any
        // stored exception.
        callOnResultOnce(false, new CancelledException());
    }

    @Override
    public void onRejected() {
        // Rejection by the executor is reported as failure with a RejectedExecutionException.
        callOnResultOnce(false, new RejectedExecutionException());
    }

    @Override
    public void setException(Exception e) {
        this.exception = e;
    }
}
