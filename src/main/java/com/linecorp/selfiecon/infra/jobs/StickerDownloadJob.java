/*
 * Queues network jobs on the shared download JobManager that fetch a sticker's small (thumb) or
 * big zip into its resource directory. downloadSmallZip and downloadBigZip post a failed
 * StickerDownloadedEvent at once when the device is offline; otherwise they add a foreground job,
 * and they return whether a job was added. downloadBigZipBackground adds a job without checking
 * connectivity, and that job's successful run posts no event. onRun refreshes coreData's download
 * status and does nothing if the zip is already present. Otherwise it sets up StickerZipDownloader
 * with the URL, destination and decrypted password, runs it, registers small-zip directories with
 * SmallResourceDiskCache and posts the refreshed status.
 */
package com.linecorp.selfiecon.infra.jobs;

import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;
import com.linecorp.selfiecon.utils.device.NetworkUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Downloads sticker zip and unzip.
 *
 */
public class StickerDownloadJob extends Job {

    protected static final LogObject LOG = LogTag.LOG_INFRA;

    private static final int PRIORITY = 10;

    /**
     * When true, onRun posts no completion event; onCancel still posts one.
     */
    private boolean background = false;

    /**
     * Selects the small zip, its URL and its status flag when true, and the big ones when false.
     */
    private boolean thumb;

    private StickerCoreData coreData;

    private StickerDownloadJob(StickerCoreData coreData, boolean thumb) {
        // requireNetwork makes the queue hold the job until a connection exists; the group name
        // runs downloads one at a time.
        super(new Params(PRIORITY).requireNetwork().groupBy("DownloadStickerSet"));

        this.coreData = coreData;
        this.thumb = thumb;
    }

    /**
     * Both small and big jobs use this manager, so this drops queued jobs of both kinds.
     */
    public static void clearDownloadJob() {
        JobManager jobManager = SelficonJobManager.getInstance().getDownloadJobManager();

        // cancel previous task.
        jobManager.clear();
    }

    public static boolean downloadSmallZip(StickerCoreData coreData) {
        boolean downloadAdded = false;
        JobManager jobManager = SelficonJobManager.getInstance().getDownloadJobManager();

        if (!NetworkUtils.isNetworkConnected()) {
            // Same event shape as notifyDownload: sticker id, true for small, and false as the
            // result.
            EventBus.getDefault().post(new EventBusType.StickerDownloadedEvent(coreData.stickerId, true, false));
        } else {
            StickerDownloadJob job = new StickerDownloadJob(coreData, true);
            job.background = false;
            jobManager.addJob(job);

            downloadAdded = true;
        }

        return downloadAdded;
    }

    public static boolean downloadBigZip(StickerCoreData coreData) {
        boolean downloadAdded = false;
        JobManager jobManager = SelficonJobManager.getInstance().getDownloadJobManager();

        if (!NetworkUtils.isNetworkConnected()) {
            EventBus.getDefault().post(new EventBusType.StickerDownloadedEvent(coreData.stickerId, false, false));
        } else {
            StickerDownloadJob job = new StickerDownloadJob(coreData, false);
            job.background = false;
            jobManager.addJob(job);

            downloadAdded = true;
        }

        return downloadAdded;
    }

    /**
     * Downloads big zip in background job.
     */
    public static void downloadBigZipBackground(StickerCoreData coreData) {
        JobManager jobManager = SelficonJobManager.getInstance().getDownloadJobManager();

        // no job cancel.
        StickerDownloadJob job = new StickerDownloadJob(coreData, false);
        job.background = true;
        // addJobInBackground adds the job without blocking the caller, and earlier jobs are left
        // queued.
        jobManager.addJobInBackground(job);
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        StickerZipDownloader downloader = new StickerZipDownloader(coreData, thumb);

        // Call download status before start.
        if (thumb) {
            // Refreshes the flag read on the next line, so a zip fetched by an earlier job is not
            // fetched again.
            coreData.updateSmallZipDownloadStatus();
        } else {
            coreData.updateBigZipDownloadStatus();
        }

        boolean isDownloaded = thumb ? coreData.smallZipDownloaded : coreData.bigZipDownloaded;

        // Download the zip only in case it's not existing in local.
        if (isDownloaded == false) {
            String stickerDirectory = StickerResourceName.getStickerResourceDir(coreData.stickerId, thumb);
            String zipUrl;
            if (thumb) {
                zipUrl = StickerResourceName.getSmallZipUrl(coreData.stickerId, coreData.zip);
            } else {
                zipUrl = StickerResourceName.getBigZipUrl(coreData.stickerId, coreData.zip);
            }

            downloader.setSourceUrl(zipUrl);
            downloader.setDestinationDir(stickerDirectory);

            // coreData holds the zip password in encrypted form; SelfieCipher.decrypt produces the
            // password handed to the downloader.
            String password = SelfieCipher.decrypt(coreData.zipKey);
            downloader.setPassword(password);

            downloader.run();

            if (thumb) {
                // Only small-zip directories count toward the size-capped cache, and adding one
                // may delete older small resource directories at once.
                SmallResourceDiskCache.instance().addDir(new File(stickerDirectory));
            }
            // Both statuses are refreshed, so coreData is current whichever zip was fetched.
            coreData.updateSmallZipDownloadStatus();
            coreData.updateBigZipDownloadStatus();

            if (!background) {
                // Reports the refreshed status flag rather than a value from the downloader, so a
                // run that leaves the zip missing reports false.
                notifyDownload(thumb ? coreData.smallZipDownloaded : coreData.bigZipDownloaded);
            }
        }
    }

    private void notifyDownload(boolean result) {
        EventBus.getDefault().post(new EventBusType.StickerDownloadedEvent(coreData.stickerId, thumb, result));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    @Override
    protected int getRetryLimit() {
        // The job queue's retry limit for this job is 1.
        return 1;
    }

    @Override
    protected void onCancel() {
        LOG.info("onCancel");
        // Posts a failure event for foreground and background jobs alike.
        notifyDownload(false);
    }

}
