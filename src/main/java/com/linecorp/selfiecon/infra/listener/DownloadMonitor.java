/*
 * Callback for a download of T: progress percent, waiting, final ResultType.
 */
package com.linecorp.selfiecon.infra.listener;

public interface DownloadMonitor<T> {

    void onResult(T ext, ResultType resultType, Exception e);

    void onProgress(T ext, int percent);

    void onWaiting();

    enum ResultType {
        SUCCESS,
        FAILED,
        CANCELLED
    }

}
