/*
 * Declares a single no-argument callback, onRejected, for implementers to receive.
 */
package com.linecorp.selfiecon.utils;

public interface RejectionAware {
    public void onRejected();
}
