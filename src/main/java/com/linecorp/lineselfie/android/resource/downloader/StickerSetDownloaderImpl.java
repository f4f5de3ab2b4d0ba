/*
 * Queues sticker set zip downloads and runs them one at a time on a single consumer loop, which
 * the first download starts. download builds a ZipDownloader, registers it in downloaderMap by
 * stickerSetId, adds one token to blockingQueue and puts the task on the manual or auto queue. The
 * consumer takes one token per pass and runs the next task, with manual tasks first.
 * zipDownloadListener relays each task's callbacks to the registered listeners and drops the map
 * entry when a result arrives. lock and unlock pause the consumer between tasks through isLocked
 * and pauseQueue.
 */
package com.linecorp.lineselfie.android.resource.downloader;

import android.content.Context;
import android.os.SystemClock;

import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.resource.helper.ResourcePath;
import com.linecorp.lineselfie.android.resource.helper.SelfieCipher;
import com.linecorp.lineselfie.android.resource.model.attribute.Cancelable;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.StringUtils;

public class StickerSetDownloaderImpl extends AbstractDownloader<StickerSet>
    implements StickerSetDownloader {

    private static final String BLOCKING_DUMMY_VALUE = "string for block";
    private static final String PAUSE_UNLOCK_DUMMY_VALUE = "unlock pause";

    /**
     * Counts requests: each download adds one token and each consumer pass removes one. A
     * cancelled task that was removed from its queue still leaves a token, which later wakes the
     * consumer.
     */
    LinkedBlockingQueue<String> blockingQueue = new LinkedBlockingQueue<String>();
    LinkedBlockingQueue<String> pauseQueue = new LinkedBlockingQueue<String>();

    ConcurrentLinkedQueue<ZipDownloader<StickerSet>> autoQueue
        = new ConcurrentLinkedQueue<ZipDownloader<StickerSet>>();

    ConcurrentLinkedQueue<ZipDownloader<StickerSet>> manualQueue
        = new ConcurrentLinkedQueue<ZipDownloader<StickerSet>>();

    volatile ZipDownloader<StickerSet> currentTask = null;
    /**
     * Static, so lock or unlock on any instance affects the consumer loop of every instance.
     */
    private static volatile boolean isLocked = false;

    Runnable queueConsumerTask = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.isDebug()) LOG.info("== StickerSetDownloaderImpl.run start " + Thread.currentThread().getId());

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    SystemClock.sleep(100);

                    // The pause check runs only before waiting for a token. A task already running
                    // is not stopped, and a consumer already blocked on blockingQueue still runs
                    // its next task.
                    if (isLocked) {
                        LOG.info("== pausedLock : true(1)");
                        pauseQueue.take();
                        LOG.info("== pausedLock : true(2)");
                    }

                    //1. blockingQueue 에 입력이 있을때 까지 블락
                    blockingQueue.take();

                    //2. ZipDownloader 추출 및 실행
                    currentTask = takeTaskFromQueue();
                    // Null when both queues are empty, for example when the token belonged to a
                    // task that was cancelled and removed.
                    if (currentTask != null) {
                        LOG.debug("=== consume: " + currentTask.target.stickerSetId);
                        LOG.debug("thread manualQueue.size():" + manualQueue.size());

                        // Tasks cancelled while queued, such as auto tasks left behind by
                        // cancelAll, are skipped here.
                        if (!currentTask.isCancelled()) {
                            try {
                                LOG.debug("=== run start: " + currentTask.target.stickerSetId);
                                currentTask.run();
                                LOG.debug("=== run end: " + currentTask.target.stickerSetId);
                            } 
                            catch (Exception e) {
                                LOG.warn("=== run failed : " + currentTask.target.stickerSetId);
                                LOG.warn(e);
                            } finally {
                                currentTask = null;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    LOG.warn("== StickerSetDownloaderImpl.run terminated " + Thread.currentThread().getId());
                    LOG.warn(e);
                }
            }

            if (AppConfig.isDebug()) LOG.warn("== StickerSetDownloaderImpl.run end " + Thread.currentThread().getId());

            // Lets the next download() call submit a fresh consumer loop through init.
            inited = false;
        }
    };

    DownloadMonitor<StickerSet> zipDownloadListener = new DownloadMonitor<StickerSet>() {
        @Override
        public void onWaiting() {
            for (DownloadMonitor<StickerSet> listener : listeners) {
                listener.onWaiting();
            }
        }

        @Override
        public void onProgress(StickerSet sticerSet, int percent) {
            for (DownloadMonitor<StickerSet> listener : listeners) {
                listener.onProgress(sticerSet, percent);
            }
        }

        @Override
        public void onResult(StickerSet sticerSet,
                ResultType resultType, Exception e) {
            // The entry is dropped before listeners are notified, so a listener can call download
            // again for the same set without it being rejected as a duplicate.
            downloaderMap.remove(sticerSet.stickerSetId);

            for (DownloadMonitor<StickerSet> listener : listeners) {
                listener.onResult(sticerSet, resultType, e);
            }
        }

    };

    public StickerSetDownloaderImpl(Context context) {
        this.context = context;
    }

    @Override
    protected void init() {
        if (!inited) {
            LOG.info("=== StickerSetDownloaderImpl.init ===");
            inited = true;

            executor.execute(queueConsumerTask);
        }
    }

    @Override
    public void cancel(final StickerSet stickerSet) {
        final Cancelable downloader = downloaderMap.get(stickerSet.stickerSetId);
        if (downloader == null) {
            LOG.warn("no downloader found");
        } else {
            LOG.debug("=== cancel " + stickerSet.stickerSetId);
            downloader.cancel();

            // The fresh ZipDownloader serves only as a key for remove. It matches a queued task
            // only if ZipDownloader equality treats the two as equal; the queued task is cancelled
            // above either way.
            final ZipDownloader<StickerSet> zipDownloader 
                = new ZipDownloader<StickerSet>(stickerSet, zipDownloadListener);
            autoQueue.remove(zipDownloader);
            manualQueue.remove(zipDownloader);

            LOG.debug("cancel autoQueue.size():" + autoQueue.size());
            LOG.debug("cancel manualQueue.size():" + manualQueue.size());
        }
    }

    @Override
    public void cancelAll() {
        // Each key is read again with get because an entry can be removed between iterating keySet
        // and that lookup, hence the null check.
        for (String key : downloaderMap.keySet()) {
            final Cancelable downloader = downloaderMap.get(key);
            if (downloader == null) {
                LOG.warn("no downloader found");
            } else {
                LOG.debug("=== cancel " + key);
                downloader.cancel();
            }
        }

        // Only manualQueue is emptied. Cancelled auto tasks stay queued, and the consumer drops
        // them through its isCancelled check.
        manualQueue.clear();

        LOG.debug("cancelAll autoQueue.size():" + autoQueue.size());
        LOG.debug("cancelAll manualQueue.size():" + manualQueue.size());
    }

    @Override
    public int getRemainingCount() {
        // Counts queued manual tasks plus the running task if it is manual. For example, two
        // queued manual sets while a manual set downloads gives 3; auto tasks never count.
        int remainingCount = manualQueue.size();

        final ZipDownloader<StickerSet> runningTask = currentTask;
        if (runningTask != null && (runningTask.target.isManualType())) {
            remainingCount++;
        }

        LOG.debug("getRemainingCount manualQueue.size():" + remainingCount);

        return remainingCount;
    }

    /**
     * Manual requests take priority: the auto queue is polled only when manualQueue is empty.
     * Returns null if both queues are empty.
     */
    protected synchronized ZipDownloader<StickerSet> takeTaskFromQueue() {
        if (manualQueue.isEmpty()) {
            return autoQueue.poll();
        } else {
            return manualQueue.poll();
        }
    }

    @Override
    synchronized public void download(StickerSet stickerSet) {
        init();

        //1. 중복 요청은 체크한다
        Cancelable duplicated = downloaderMap.get(stickerSet.stickerSetId);
        // An earlier request that was cancelled does not count as a duplicate, and it is replaced
        // in downloaderMap.
        if (duplicated != null && !duplicated.isCancelled()) {
            LOG.warn("duplicated request:" + stickerSet.stickerSetId);
            return;
        }

        //2. 자원이 없을때 요청은 체크한다
        if (StringUtils.isEmpty(stickerSet.zipUrl)) {
            LOG.warn("empty Url request:" + stickerSet.stickerSetId);
            // A set with no zip URL has nothing to fetch, so it is reported as SUCCESS at once and
            // never queued.
            stickerSet.onResult(stickerSet, DownloadMonitor.ResultType.SUCCESS, null);
            return;
        }

        final ZipDownloader<StickerSet> downloader 
            = new ZipDownloader<StickerSet>(stickerSet, zipDownloadListener);

        String destDir = ResourcePath.getStickerSetResourceDir(stickerSet.stickerSetId);
        downloader.setSourceUrl(stickerSet.zipUrl);
        downloader.setDestinationDir(destDir);

        String password = SelfieCipher.decrypt(stickerSet.zipKey);
        downloader.setPassword(password);

        //3. add
        LOG.debug("=== input: " + stickerSet.stickerSetId);
        downloaderMap.put(stickerSet.stickerSetId, downloader);

        blockingQueue.add(BLOCKING_DUMMY_VALUE);
        
        //4. add to local Queue
        if (stickerSet.isAutoType()) {
            if (blockingQueue.size() > 0 || currentTask != null) {
                stickerSet.onWaiting();
            }

            autoQueue.add(downloader);

            LOG.debug("download autoQueue.size():" + autoQueue.size());
        } else {
            if (manualQueue.size() > 0 || currentTask != null) {
                stickerSet.onWaiting();
            }

            manualQueue.add(downloader);

            LOG.debug("download manualQueue.size():" + manualQueue.size());
        }
    }

    @Override
    public void lock() {
        // Removes unlock values left by earlier unlock calls, so the consumer really blocks at its
        // next pause check.
        pauseQueue.clear();
        isLocked = true;
    }

    @Override
    public void unlock() {
        // The value is added before the flag is cleared, which wakes a consumer already blocked on
        // pauseQueue.
        pauseQueue.add(PAUSE_UNLOCK_DUMMY_VALUE);
        isLocked = false;
    }
}
