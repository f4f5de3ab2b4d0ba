/*
 * Runs a command and turns anything it throws into an Exception passed to the ExceptionAware. It
 * returns false whenever the command throws.
 */
package com.linecorp.lineselfie.android.helper;

import com.linecorp.lineselfie.android.common.exception.CancelledException;
import com.linecorp.lineselfie.android.common.exception.OutOfMemoryException;
import com.linecorp.lineselfie.android.common.exception.ThrowableException;

public class HandyAsyncTaskHelper {

    public static boolean runCommand(HandyAsyncCommandEx asyncCmd,
            ExceptionAware ea) {
        boolean success = false;
        try {
            success = asyncCmd.executeExceptionSafely();
        } catch (CancelledException e) {
            ea.setException(e);
        } catch (OutOfMemoryError e) {
            ea.setException(new OutOfMemoryException(e));
        } catch (Exception e) {
            ea.setException(e);
        } catch (Throwable t) {
            ea.setException(new ThrowableException(t));
        }
        return success;
    }

}
