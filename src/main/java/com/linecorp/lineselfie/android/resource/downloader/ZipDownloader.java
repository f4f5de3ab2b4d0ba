/*
 * Downloads one sticker set's zip archive over HTTP into a randomly named temporary directory next
 * to the destination, extracts it there with a password, and renames that directory onto the
 * destination. Callers set the destination, URL and password through the setters before run, which
 * then goes through begin, download, extract, commit, serialize and report in that order. Progress
 * runs from 0 to 360 and goes to both the sticker set and the monitor. A volatile cancel flag is
 * checked between and inside the steps. A single atomic flag makes the first reported result the
 * only one.
 */
package com.linecorp.lineselfie.android.resource.downloader;

import android.os.SystemClock;

import com.linecorp.lineselfie.android.common.exception.CancelledException;
import com.linecorp.lineselfie.android.consts.NeloWarning;
import com.linecorp.lineselfie.android.helper.FileHelper;
import com.linecorp.lineselfie.android.helper.SelfieJsonSerializer;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.resource.helper.ResourcePath;
import com.linecorp.lineselfie.android.resource.helper.Zip4JWrapper;
import com.linecorp.lineselfie.android.resource.model.attribute.Cancelable;
import com.nhncorp.nelo2.android.NeloLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.common.android.image.CancelableFlushedInputStream;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.HandyProfiler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs as a Runnable on a worker thread, while cancel may be called from another thread. It is
 * also the CancelledAware that the download stream is given.
 */
public class ZipDownloader<T extends DownloadMonitor<T>> implements Runnable, Cancelable, CancelledAware {

    /**
     * The archive's name inside the temporary directory. endTransaction deletes it before the
     * rename, so it never reaches the destination.
     */
    static final String TEMPORAL_ZIP_FILE = "temp.zip";
    private static final LogObject LOG = StickerSetDownloaderImpl.LOG;
    static final int BUF_SIZE = 8192;
    // 進捗はダウンロードに359、unzipに1を割り当てる
    public static final int MAX_PROGRESS = 360;
    /**
     * Of the 360 progress units, 1 is for extraction. That gives START_PROGRESS_IN_ZIP = 359 and
     * MAX_PROGRESS_IN_DOWNLOAD = 359.
     */
    private static final int MAX_PROGRESS_IN_ZIP = 1;
    private static final int START_PROGRESS_IN_ZIP = MAX_PROGRESS - MAX_PROGRESS_IN_ZIP;
    private static final int MAX_PROGRESS_IN_DOWNLOAD = MAX_PROGRESS - MAX_PROGRESS_IN_ZIP;
    /**
     * Receives the same progress and result callbacks as the monitor. Its stickerSetId drives
     * equals and the serialized file paths.
     */
    final StickerSet target;
    final DownloadMonitor<T> downloadMonitor;
    private String password;
    private String sourceUrl;
    private String destDir;
    /**
     * Written by cancel, possibly from another thread, and read by every throwIfCanceled check.
     */
    volatile boolean canceled = false;
    /**
     * Allows exactly one automatic retry after an IOException. download clears it before retrying,
     * so a second failure is rethrown.
     */
    boolean ableToRetry = true;
    /**
     * Highest progress reported so far. notifyProgress uses it to keep reported values from going
     * down.
     */
    int lastProgress = 0;
    /**
     * Set by the first notifyResult. Later results and all further progress are then dropped.
     */
    AtomicBoolean resultReported = new AtomicBoolean(false);

    static final int PEEK_INTERVAL = 100; // 100ms

    static final int RETRY_CHECK_INTERVAL = 10000; // 10sec
    /**
     * Marker file that checkDir puts in the temporary directory. Android's media scanner skips
     * directories that contain it.
     */
    static final String NO_MEDIA = ".nomedia";
    /**
     * Assigned in beginTransaction. rollback deletes it, and endTransaction renames it onto
     * destDir.
     */
    File tempZipDir;

    File tempZipFile;

    /**
     * Only the monitor is checked for null. destDir, sourceUrl and password stay null until their
     * setters are called, and run needs them.
     */
    public ZipDownloader(StickerSet StickerSetArg, DownloadMonitor<T> downloadMonitor) {
        AssertException.assertNotNull(downloadMonitor);
        this.target = StickerSetArg;
        this.downloadMonitor = downloadMonitor;
    }

    @Override
    public boolean equals(Object o) {

        boolean res = (o instanceof ZipDownloader);
        if (!res) {
            return false;
        }
        ZipDownloader<StickerSet> zd = (ZipDownloader<StickerSet>) o;
        return target.stickerSetId.equals(zd.target.stickerSetId);
    }

    @Override
    public void run() throws CancelledException {
        final HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            LOG.debug("=== ZipDownloader.run begin ===");
            beginTransaction();
            download();
            unzipWithPassword();
            checkResult();
            endTransaction();
            serializeMyStickerJson();
            notifyResult(DownloadMonitor.ResultType.SUCCESS, null);
        }
        catch (CancelledException e) {
            notifyResult(DownloadMonitor.ResultType.CANCELLED, null);
            rollback();
        }
        catch (Exception e) {
            notifyResult(DownloadMonitor.ResultType.FAILED, e);
            rollback();
        }
        finally {
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("=== ZipDownloader.run end ===");
            }
        }
    }

    /**
     * The existing destination is deleted before anything is downloaded. For a destDir of
     * /a/sets/12 the working directory becomes, for example, /a/sets/12.48213, with the archive at
     * /a/sets/12.48213/temp.zip.
     */
    private void beginTransaction() {
        LOG.debug("=== beginTransaction ===");
        File destdirFile = new File(destDir);
        FileHelper.deleteRecursively(destdirFile); // すでに存在している場合は削除

        // 作業用の一時ディレクトリを作成する
        // Randomを使うので重複する可能性は低い。失敗した場合はrollbackで消す。

        String tempPath = destdirFile.getAbsolutePath() + "." + Math.abs(new Random().nextInt());
        LOG.info("=== make tempPath " + tempPath);
        tempZipDir = new File(tempPath);
        this.tempZipFile = new File(tempZipDir, TEMPORAL_ZIP_FILE);

        checkDir(this.tempZipDir);
    }

    void checkResult() throws FileNotFoundException {
    }

    /**
     * After a successful commit the temporary path no longer exists, because it was renamed.
     */
    private void rollback() {
        if (AppConfig.isDebug()) {
            LOG.warn("=== rollback  === " + tempZipDir.getAbsolutePath());
        }
        FileHelper.deleteRecursively(tempZipDir);
    }

    /**
     * Runs after the commit, so every exception is only logged and cannot turn a committed
     * download into FAILED. A parse failure is also only logged, and the set is still serialized.
     * The sticker JSON file is deleted afterwards.
     */
    private void serializeMyStickerJson() {
        try {
            if (!target.parsingMyStickerJson(null)) {
                LOG.warn("parsing error mysticker.json : " + target.stickerSetId);
            }
            String path = ResourcePath.getSerializeFile(target.stickerSetId);
            SelfieJsonSerializer.serialize(target, path);

            String filename = ResourcePath.getMyStickerJsonFile(target.stickerSetId);
            FileHelper.deleteRecursively(filename);
        }
        catch (Exception e) {
            LOG.warn(e);
        }
    }

    /**
     * This is the last cancel check. Once the rename succeeds, a cancel cannot undo the commit. If
     * rename reports failure, the RuntimeException leads run to report FAILED and roll back.
     */
    private void endTransaction() {
        LOG.debug("=== endTransaction ===");
        throwIfCanceled();
        FileHelper.deleteRecursively(tempZipFile);
        File destDirFile = new File(this.destDir);
        boolean success = tempZipDir.renameTo(destDirFile);

        if (!success) {
            throw new RuntimeException("commit failed");
        }
        notifyProgress(MAX_PROGRESS);
    }

    /**
     * Extracts next to temp.zip in the same temporary directory. Cancellation is checked only
     * before and after the wrapper call, not during it. Progress then jumps straight to 360.
     */
    private void unzipWithPassword() throws IOException {
        throwIfCanceled();
        String zipPath = tempZipFile.getAbsolutePath();
        String destPath = tempZipDir.getAbsolutePath();
        Zip4JWrapper.unZipWithPassword(zipPath, destPath, password);
        throwIfCanceled();
        notifyProgress(MAX_PROGRESS);
    }
    @SuppressWarnings("unused")
    private void unzip() throws IOException {
        throwIfCanceled();
        final HandyProfiler profiler = new HandyProfiler(LOG);
        File zipPath = tempZipFile;
        int unzippedCount = 0;

        int zipEntrySize = Math.max(getZipEntrySize(zipPath), 1); // エントリ数0だと0除算になるのでMath.maxを入れた
        // 進捗を通知する間隔のエントリ数
        long notifyingProgressFrequency = Math.max(zipEntrySize / MAX_PROGRESS_IN_ZIP, 1);
        FileInputStream fin = new FileInputStream(zipPath);
        ZipInputStream zin = new ZipInputStream(fin);
        try {
            ZipEntry ze;
            int lastUnzipProgress = 0;
            while ((ze = zin.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                FileOutputStream fout = null;
                try {
                    fout = new FileOutputStream(resolveEntryFile(ze.getName()));
                    byte[] b = new byte[BUF_SIZE];
                    int len = 0;
                    while ((len = zin.read(b, 0, b.length)) != -1) {
                        throwIfCanceled();
                        fout.write(b, 0, len);
                    }
                }
                finally {
                    try {
                        if (fout != null) {
                            try {
                                fout.close();
                            }
                            catch (Exception e) {
                                LOG.warn(e);
                            }
                        }
                    }
                    finally {
                        zin.closeEntry();
                    }
                }

                if (unzippedCount > ((lastUnzipProgress + 1) * notifyingProgressFrequency)) {
                    lastUnzipProgress = (MAX_PROGRESS_IN_ZIP * unzippedCount) / zipEntrySize;
                    lastUnzipProgress = Math.min(lastUnzipProgress, MAX_PROGRESS_IN_ZIP);
                    notifyProgress(START_PROGRESS_IN_ZIP + lastUnzipProgress);
                }

                unzippedCount += 1;
            }

        }
        finally {
            try {
                zin.close();
            }
            catch (Exception e) {
                LOG.warn(e);
            }
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("ZipDownloader.unzip");
            }
            zipPath.delete();
        }
    }

    /**
     * Compares canonical paths with a trailing separator appended. An entry such as ../x, or one
     * that resolves into a sibling directory whose name merely starts with the same text, raises
     * IOException.
     */
    private File resolveEntryFile(String entryName) throws IOException {
        File entryFile = new File(tempZipDir, entryName);
        String basePath = tempZipDir.getCanonicalPath() + File.separator;
        if (!entryFile.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("zip entry outside of target directory: " + entryName);
        }
        return entryFile;
    }

    /**
     * Counts entries by reading through the archive once, and closes the stream even on failure.
     */
    private int getZipEntrySize(File file) throws IOException {
        int zipEntrySize = 0;

        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));

        try {
            while (zin.getNextEntry() != null) {
                zipEntrySize += 1;
            }
        }
        finally {
            zin.close();
        }

        return zipEntrySize;
    }

    /**
     * The result of mkdirs is not checked; a missing directory shows up when the marker file
     * cannot be created. Any failure is logged, then reported to Nelo with one of two codes
     * depending on whether the directory exists. It is then rethrown unchecked, so run reports
     * FAILED.
     */
    static void checkDir(File dir) {
        dir.mkdirs(); // 念のためcreate directory
        File nomediaFile = new File(dir, NO_MEDIA); // .nomedia
        try {
            LOG.debug("nomedia path:" + nomediaFile.getAbsoluteFile());
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
            }
        }
        catch (Exception e) {

            LOG.warn(e);
            if (dir.exists()) {
                NeloLog.error(
                        NeloWarning.E1000.code,
                        String.format(NeloWarning.E1000.formatMsg, nomediaFile.getAbsoluteFile()));
            }
            else {
                NeloLog.error(
                        NeloWarning.E1001.code,
                        String.format(NeloWarning.E1001.formatMsg, dir.getAbsoluteFile()));
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call creates and closes its own client. A status other than 200 becomes
     * InvalidStatusCodeException. After an IOException with a retry still allowed, it waits 10
     * seconds and calls itself once more. The outer client is closed only after that inner call
     * returns.
     */
    private void download() throws Exception {

        throwIfCanceled();

        String url = sourceUrl;
        if (AppConfig.isDebug()) {
            LOG.debug("ZipDownloader.download " + url);
        }

        HttpGet getRequest = new HttpGet(url);
        // Accept-Encodingを空にして圧縮されていない応答を受け取る
        getRequest.addHeader("Accept-Encoding", "");

        AndroidHttpClient client = AndroidHttpClient.newInstance(HandyHttpClientImpl.userAgent);
        final HandyProfiler profiler = new HandyProfiler(LOG);

        try {
            HttpResponse response = client.execute(getRequest);
            throwIfCanceled();
            int statuscode = response.getStatusLine().getStatusCode();
            if (statuscode == 200) {
                HttpEntity entity = response.getEntity();
                downloadToFile(tempZipFile, entity);
                return;
            }
            else {
                throw new InvalidStatusCodeException("failed to download", statuscode);
            }
        }
        catch (Exception e) {

            LOG.warn(e);

            // The request is aborted before any retry or rethrow.
            getRequest.abort();
            // A cancel that arrives during the request surfaces as CancelledException instead of
            // the network error.
            throwIfCanceled();

            if (e instanceof IOException && ableToRetry) {
                ableToRetry = false;
                LOG.warn("=== retry automatically ===");
                doCancelableSleep(RETRY_CHECK_INTERVAL);
                download();
            }
            else {
                throw e;
            }
        }
        finally {
            client.close();
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("ZipDownloader.download");
            }
        }
    }

    /**
     * Sleeps in 100 ms slices and checks for cancel before each one, so a cancel takes effect
     * within about one slice. It returns once elapsed time is strictly greater than msec, so 10000
     * takes about 101 slices, measured on the wall clock.
     */
    void doCancelableSleep(long msec) {
        long start = System.currentTimeMillis();
        while (true) {
            throwIfCanceled();
            SystemClock.sleep(PEEK_INTERVAL);

            long elaspedtime = (System.currentTimeMillis() - start);
            if (elaspedtime > msec) {
                return;
            }
        }
    }

    /**
     * Progress is raised only when a threshold is passed. For example, a length of 3,590,000 gives
     * a step of 10,000 bytes. After 20,480 bytes (more than 10,000), progress becomes
     * 359*20480/3590000 = 2, and the next threshold is 30,000. With an unknown length of -1, the
     * step is 1 and the computed value is negative, which notifyProgress raises back to
     * lastProgress.
     */
    private void downloadToFile(File outfile, HttpEntity hEntity) throws IOException {
        long contentLength = 0;
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {

            contentLength = hEntity.getContentLength();
            LOG.debug(("contentLength : ") + contentLength);
            long notifyingProgressFrequency = Math.max(contentLength / MAX_PROGRESS_IN_DOWNLOAD, 1L);
            int lastDownloadProgress = 0;
            is = hEntity.getContent();
            bis = new BufferedInputStream(new CancelableFlushedInputStream(is, this));
            fos = new FileOutputStream(outfile);

            byte[] b = new byte[BUF_SIZE];
            int len = 0;
            long downloadedBytes = 0L;
            while ((len = bis.read(b, 0, b.length)) != -1) {
                downloadedBytes += len;
                fos.write(b, 0, len);
                if (downloadedBytes > ((lastDownloadProgress + 1) * notifyingProgressFrequency)) {
                    lastDownloadProgress = (int) (MAX_PROGRESS_IN_DOWNLOAD * downloadedBytes / contentLength);
                    lastDownloadProgress = Math.min(lastDownloadProgress, MAX_PROGRESS_IN_DOWNLOAD);
                    notifyProgress(lastDownloadProgress);
                }
                throwIfCanceled();
            }
        }
        finally {

            cleanUp(hEntity, is, bis, fos);
        }
    }

    /**
     * Failures closing the output and buffered streams are only logged. Failures from the raw
     * stream's close and from consumeContent propagate to download, where an IOException can
     * trigger the retry.
     */
    private void cleanUp(
            HttpEntity hEntity,
            InputStream is,
            BufferedInputStream bis,
            FileOutputStream fos) throws IOException {
        if (fos != null) {
            try {
                fos.close();
            }
            catch (IOException e) {
                LOG.warn(e);
            }
        }
        if (bis != null) {
            try {
                bis.close();
            }
            catch (IOException e) {
                LOG.warn(e);
            }
        }
        if (is != null) {
            is.close();
        }
        hEntity.consumeContent();
    }

    @Override
    public void cancel() {
        canceled = true;
        LOG.debug("ZipDownloader.cancel");
        notifyResult(DownloadMonitor.ResultType.CANCELLED, null);
    }

    @Override
    public boolean isCancelled() {
        return canceled;
    }

    @Override
    public boolean cancelled() {
        return canceled;
    }

    /**
     * CancelledException unwinds through every step to run's catch, so no step needs to handle it.
     */
    void throwIfCanceled() {
        if (isCancelled() == true) {
            throw new CancelledException();
        }
    }
    /**
     * Clamps to the range from lastProgress to 360. With lastProgress 200, an input of 150 reports
     * 200 and an input of 400 reports 360. The sticker set is notified before the monitor, and
     * both receive the set as the source.
     */
    private void notifyProgress(int tmpProgress) {
        if (resultReported.get()) {
            return;
        }
        
        // 無理やりprogressを合わせてる
        tmpProgress=Math.max(Math.min(MAX_PROGRESS, tmpProgress),lastProgress);
        target.onProgress(target, tmpProgress);
        ((DownloadMonitor) downloadMonitor).onProgress((DownloadMonitor) target, tmpProgress);
        lastProgress = tmpProgress;
    }

    /**
     * The exception is logged even when the report is dropped. getAndSet makes cancel and run race
     * for a single report, and only the first one reaches the set and the monitor.
     */
    private void notifyResult(DownloadMonitor.ResultType type, Exception e) {
        if (e != null) {
            LOG.error(e);
        }

        if (resultReported.getAndSet(true)) {
            LOG.debug("=== result already reported ===");
            return;
        }

        if (AppConfig.isDebug()) {
            LOG.debug(String.format("ZipDownloader.onResult (%s, %s, %s)", target.stickerSetId, type, e));
        }

        target.onResult(target, type, e);
        ((DownloadMonitor) downloadMonitor).onResult((DownloadMonitor) target, type, e);
    }

    /**
     * Used as given, both as the path that beginTransaction deletes and as the rename target. It
     * must be set before run.
     */
    public void setDestinationDir(String destDir) {
        this.destDir = destDir;

    }

    /**
     * Read once per download attempt, including the automatic retry.
     */
    public void setSourceUrl(String puri) {
        this.sourceUrl = puri;
    }

    /**
     * Passed unchanged to Zip4JWrapper during extraction.
     */
    public void setPassword(String password) {
        this.password = password;
    }

}
