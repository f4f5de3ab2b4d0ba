/*
 * Lets background code hand a caught exception to its owner.
 */
package com.linecorp.lineselfie.android.helper;

public interface ExceptionAware {
    public void setException(Exception e);
}
