/*
 * Contract to start, cancel and query downloads of T targets, and to register or remove progress
 * listeners.
 */
package com.linecorp.lineselfie.android.resource.downloader;

import com.linecorp.selfiecon.infra.listener.DownloadMonitor;

public interface Downloader<T> {
    public void download(T target);
    public void cancel(T target);

    public boolean isDownloading(T target);

    public void registerListener(DownloadMonitor<T> listener);
    public void unregisterListener(DownloadMonitor<T> listener);
}
