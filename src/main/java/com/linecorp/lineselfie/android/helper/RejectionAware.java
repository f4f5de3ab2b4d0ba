/*
 * Callback contract with one method, onRejected, taking and returning nothing.
 */
package com.linecorp.lineselfie.android.helper;

public interface RejectionAware {
    public void onRejected();
}
