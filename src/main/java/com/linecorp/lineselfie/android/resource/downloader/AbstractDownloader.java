/*
 * Shared base for downloaders of T. It holds a map of in-flight Cancelable downloads keyed by
 * string id, a two-thread executor whose threads are made with minimum priority, and a
 * copy-on-write list of DownloadMonitor listeners. Subclasses override init() to start their work
 * on the executor, use the inited flag so that start happens once, and fan results out to the
 * listeners.
 */
package com.linecorp.lineselfie.android.resource.downloader;

import android.content.Context;

import com.linecorp.selfiecon.infra.listener.DownloadMonitor;
import com.linecorp.selfiecon.utils.concurrent.PriorityThreadFactory;
import com.linecorp.lineselfie.android.resource.model.attribute.Cancelable;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;

public abstract class AbstractDownloader<T> implements Downloader<T> {
    static final int MAX_THREAD = 2;
    public static final LogObject LOG = new LogObject("downloader");

    protected Context context;
    protected BeanContainer beanContainer = BeanContainerImpl.instance();

    /**
     * Set by init(); StickerSetDownloaderImpl clears it when its consumer loop ends, so the next
     * download restarts the loop.
     */
    protected boolean inited = false;
    
    ConcurrentHashMap<String, Cancelable> downloaderMap
        = new ConcurrentHashMap<String, Cancelable>();

    final ExecutorService executor
        = Executors.newFixedThreadPool(MAX_THREAD, new PriorityThreadFactory(Thread.MIN_PRIORITY));

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop iterates over
     * them.
     */
    List<DownloadMonitor<T>> listeners = new CopyOnWriteArrayList<DownloadMonitor<T>>();

    // ===============================================
    // init
    // ===============================================
    protected void init() {
        if (!inited) {
            LOG.info("=== AbstractDownloadService.init ===");
            inited = true;
        }
    }

    // ===============================================
    // Listener
    // ===============================================
    @Override
    public void registerListener(DownloadMonitor<T> listener) {
        // Skips a listener that is already present, so it is not notified twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(DownloadMonitor<T> listener) {
        listeners.remove(listener);
    }

    // ===============================================
    // etc
    // ===============================================

    @Override
    public boolean isDownloading(T target) {
        return downloaderMap.containsKey(target);
    }
}
