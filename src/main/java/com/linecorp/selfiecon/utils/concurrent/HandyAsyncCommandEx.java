/*
 * A unit of background work: executeExceptionSafely does the work, and onResult receives the
 * success flag and any exception.
 */
package com.linecorp.selfiecon.utils.concurrent;

public interface HandyAsyncCommandEx {

    boolean executeExceptionSafely() throws Exception;

    void onResult(boolean success, Exception e);
}
