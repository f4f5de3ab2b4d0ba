/*
 * Callbacks for a download's waiting state, its percent progress and its final SUCCESS, FAILED or
 * CANCELLED outcome.
 */
package com.linecorp.lineselfie.android.resource.downloader;

public interface DownloadMonitor<T> {
    enum ResultType {SUCCESS, FAILED, CANCELLED};

    public void onWaiting();
    public void onProgress(T target, int percent);
    public void onResult(T target, ResultType resultType, Exception e);
}
