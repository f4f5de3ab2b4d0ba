/*
 * Runs a command in the background while a progress dialog is shown, then reports the outcome to
 * the command's onResult. onPreExecute shows the dialog. doInBackground passes the command and
 * this task to HandyAsyncTaskHelper.runCommand, which can record a failure through setException.
 * onPostExecute or onCancelled then dismisses the dialog and calls onResult. setCancelable only
 * takes effect when called before execute, because the dialog reads it in onPreExecute.
 */
package com.linecorp.lineselfie.android.helper;

import android.content.Context;

import com.linecorp.lineselfie.android.common.exception.CancelledException;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;

public class SimpleProgressAsyncTask extends CustomAsyncTask<Void, Void, Boolean>
                                        implements ExceptionAware {
    private final static LogObject LOG = new LogObject("common");
    private HandyAsyncCommandEx handyAsyncCommand;
    protected SimpleProgressDialog pd;
    protected Exception exception = null;

    protected Context context;
    /**
     * Defaults to true, letting the user close the dialog with the back key.
     */
    boolean cancelable = true;

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
    public SimpleProgressAsyncTask(Context context, HandyAsyncCommandEx handyAsyncCommand) {
        AssertException.assertNotNull(context);
        AssertException.assertNotNull(handyAsyncCommand);
        this.context = context;
        this.handyAsyncCommand = handyAsyncCommand;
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
        if (pd != null) {
            pd.dismiss();
        }
        // Cancellation is always reported as false with a CancelledException, replacing any
        // exception recorded earlier.
        handyAsyncCommand.onResult(false, new CancelledException());
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (pd != null) {
            pd.dismiss();
        }
        // A null result becomes false, so onResult always gets a real boolean.
        result = (result == null) ? false : result;
        // Passes the exception recorded by setException or by the catch blocks in execute; it
        // stays null when nothing failed.
        handyAsyncCommand.onResult(result, exception);
        super.onPostExecute(result);
    }

    public void execute() {

        try {
            super.executeMutiThreaded();
        }
        catch (Exception e) {
            LOG.warn(e);
            exception = e;
            onPostExecute(false);
        }
    }

    public void executeSingleThreaded() {

        try {
            super.executeSingleThreaded();
        }
        catch (Exception e) {
            LOG.warn(e);
            exception = e;
            onPostExecute(false);
        }
    }
    @Override
    public void setException(Exception e) {
        exception = e;
    }
}
