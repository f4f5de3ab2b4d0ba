/*
 * Downloads a password-protected sticker zip over HTTP into a randomly named sibling of the
 * destination directory, extracts it there, checks that a JSON file named after the sticker id
 * exists, then replaces the destination directory with the temp directory and re-saves the sticker
 * JSON in secure form. The destination directory, source URL and password must be set before run,
 * because the first steps read them. Any exception or cancellation before the swap deletes only
 * the temp directory, so the old destination stays. Cancellation is cooperative: cancel sets a
 * volatile flag that every stage polls through throwIfCanceled. Progress is kept in lastProgress
 * on a 0 to 360 scale.
 */
package com.linecorp.selfiecon.infra.jobs;

import android.os.SystemClock;

import com.linecorp.selfiecon.common.exception.CancelledException;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.helper.Zip4JWrapper;
import com.linecorp.selfiecon.infra.line.NeloWarning;
import com.linecorp.selfiecon.infra.listener.DownloadMonitor;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.SelfieSecureJson;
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

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.common.android.image.HandyProfiler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * One instance serves one run: resultReported and ableToRetry are never reset, so a second run
 * would neither log its result nor retry a failed download.
 */
public class StickerZipDownloader {

    private static final LogObject LOG = LogTag.LOG_INFRA;

    final static String TEMPORAL_ZIP_FILE = "temp.zip";
    final static String NO_MEDIA = ".nomedia";
    final static int BUF_SIZE = 8192;
    /**
     * Step in milliseconds between cancel checks in doCancelableSleep.
     */
    final static int PEEK_INTERVAL = 100;
    /**
     * Wait in milliseconds, ten seconds, before the single automatic download retry.
     */
    final static int RETRY_CHECK_INTERVAL = 10000;
    /**
     * The progress scale reserves 0 to 359 for the download and the last step up to 360 for
     * extraction; unzipWithPassword and endTransaction jump straight to MAX_PROGRESS.
     */
    private static final int MAX_PROGRESS_IN_DOWNLOAD = 359;
    private static final int START_PROGRESS_IN_ZIP = 359;
    private static final int MAX_PROGRESS_IN_ZIP = 1;
    public static final int MAX_PROGRESS = 360;

    final StickerCoreData target;
    final boolean thumb;
    private String sourceUrl;
    private String password;
    private String destDir;

    /**
     * Volatile because cancel writes it from a thread other than the one polling it in
     * throwIfCanceled.
     */
    volatile boolean canceled = false;
    /**
     * Cleared on the first retry, which limits download to one automatic retry.
     */
    boolean ableToRetry = true;

    File tempZipDir;
    File tempZipFile;
    /**
     * Only rises and is capped at MAX_PROGRESS; see notifyProgress.
     */
    int lastProgress = 0;
    /**
     * Set by the first notifyResult call, whether from run or cancel, after which later results
     * and progress updates are ignored.
     */
    AtomicBoolean resultReported = new AtomicBoolean(false);

    public StickerZipDownloader(StickerCoreData target, boolean thumb) {
        this.target = target;
        this.thumb = thumb;
    }

    /**
     * The stages run in a fixed order: checkResult comes before endTransaction so an archive
     * without the sticker JSON never replaces the destination. CancelledException has its own
     * handler so a cancellation is reported as CANCELLED and not as FAILED; both paths then delete
     * the temp directory.
     */
    public void run() throws CancelledException {
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            LOG.debug("=== ZipDownloader.run begin ===");
            beginTransaction();
            download();
            unzipWithPassword();
            checkResult();
            endTransaction();
            serializeMyStickerJson();
            notifyResult(DownloadMonitor.ResultType.SUCCESS, null);
        } catch (CancelledException e) {
            notifyResult(DownloadMonitor.ResultType.CANCELLED, null);
            rollback();
        } catch (Exception e) {
            notifyResult(DownloadMonitor.ResultType.FAILED, e);
            rollback();
        } finally {
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("=== ZipDownloader.run end ===");
            }
        }
    }

    private void beginTransaction() {
        LOG.debug("=== beginTransaction ===");
        File file = new File(destDir);

        // The temp directory is a sibling of the destination, e.g. /data/stickers/42 becomes
        // /data/stickers/42.123456, so the later renameTo only changes the last path element.
        String tempPath = file.getAbsolutePath() + "." + Math.abs(new Random().nextInt());
        LOG.info("=== make tempPath " + tempPath);
        tempZipDir = new File(tempPath);
        tempZipFile = new File(tempZipDir, TEMPORAL_ZIP_FILE);

        checkDir(tempZipDir);
    }

    /**
     * Creates the directory and a .nomedia marker in it. A failure is sent to Nelo with a code
     * that tells apart an existing and a missing directory, then rethrown unchecked so run treats
     * it as FAILED.
     */
    private void checkDir(File tempZipDirFile) {
        tempZipDirFile.setWritable(true);
        tempZipDirFile.mkdirs();

        File nomediaFile = new File(tempZipDirFile, NO_MEDIA);
        try {
            LOG.debug("nomedia path:" + nomediaFile.getAbsoluteFile());
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
            }
        } catch (Exception e) {
            LOG.warn(e);
            if (tempZipDirFile.exists()) {
                NeloLog.error(NeloWarning.E1000.code,
                        String.format(NeloWarning.E1000.formatMsg, nomediaFile.getAbsoluteFile())); // create.nomedia：O
            } else {
                NeloLog.error(NeloWarning.E1001.code,
                        String.format(NeloWarning.E1001.formatMsg, tempZipDirFile.getAbsoluteFile())); // create.nomedia：X
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * The extracted archive must hold <stickerId>.json at the top of the temp directory; for
     * sticker id 42 that is <tempDir>/42.json.
     */
    void checkResult() throws FileNotFoundException {
        String treePath = tempZipDir + "/" + target.stickerId + ".json";
        if (!FileUtils.isExist(treePath)) {
            throw new FileNotFoundException(treePath);
        }
    }

    /**
     * Deletes only the temp directory; the destination directory is not touched here.
     */
    private void rollback() {
        if (AppConfig.isDebug()) {
            LOG.warn("=== rollback  === " + tempZipDir.getAbsolutePath());
        }
        FileUtils.deleteRecursively(tempZipDir);
    }

    /**
     * Parse failures and exceptions are only logged and never rethrown, so run still reports
     * SUCCESS. The finally block clears tempParsedStickerJson on every path.
     */
    private void serializeMyStickerJson() {
        try {
            boolean parsingResult = target.parsingDownloadStickerJson(thumb);
            if (!parsingResult) {
                LOG.error("parsing error mysticker.json : " + target.stickerId);
            } else {
                String myStickerSeucreJsonFile = StickerResourceName.getMyStickerSecureJsonFile(target.stickerId, thumb);
                SelfieSecureJson.serialize(target.getStickerJson(thumb), myStickerSeucreJsonFile);

                // remove old mysticker.json
                String myStickerJsonFile = StickerResourceName.getMyStickerJsonFile(target.stickerId, thumb);
                FileUtils.deleteRecursively(myStickerJsonFile);
            }
        } catch (Exception e) {
            LOG.error(e);
        } finally {
            target.tempParsedStickerJson = null;
        }
    }

    /**
     * This is the last cancel check before the commit. The old destination is deleted before the
     * rename, so a failed rename throws "commit failed" and run then rolls back the temp
     * directory.
     */
    private void endTransaction() {
        LOG.debug("=== endTransaction ===");
        throwIfCanceled();

        File file = new File(destDir);
        FileUtils.deleteRecursively(file);
        if (!tempZipDir.renameTo(file)) {
            throw new RuntimeException("commit failed");
        }
        LOG.debug("rename:" + tempZipDir.getAbsolutePath() + " to " + destDir);
        notifyProgress(MAX_PROGRESS);
    }

    /**
     * Extracts into the temp directory beside the zip, then deletes the zip so it does not end up
     * in the committed directory.
     */
    private void unzipWithPassword() throws IOException {
        throwIfCanceled();

        if (tempZipFile.exists() == false) throw new FileNotFoundException(tempZipFile.getAbsolutePath());

        String zipFile = tempZipFile.getAbsolutePath();
        String filePath = tempZipDir.getAbsolutePath();

        Zip4JWrapper.unZipWithPassword(zipFile, filePath, password);
        FileUtils.deleteRecursively(tempZipFile);

        throwIfCanceled();
        notifyProgress(MAX_PROGRESS);
    }


    private void unzip() throws IOException {

        throwIfCanceled();
        HandyProfiler profiler = new HandyProfiler(LOG);
        File zipFile = tempZipFile;
        int zipEntriesCount = Math.max(getZipEntrySize(zipFile), 1);

        long intervalCount = Math.max(zipEntriesCount / MAX_PROGRESS_IN_ZIP, 1);
        int lastUpdateIndex = 0;

        ZipEntry ze;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
        int index = 0;
        try {
            while ((ze = zin.getNextEntry()) != null) {
                // directory entries are skipped and not counted
                if (ze.isDirectory()) {
                    continue;
                }
                FileOutputStream fos = null;
                try {
                    File outFile = new File(tempZipDir, ze.getName());
                    String basePath = tempZipDir.getCanonicalPath() + File.separator;
                    if (!outFile.getCanonicalPath().startsWith(basePath)) {
                        throw new IOException("zip entry outside target dir: " + ze.getName());
                    }
                    fos = new FileOutputStream(outFile);
                    byte[] buf = new byte[BUF_SIZE];
                    int size = 0;
                    while ((size = zin.read(buf, 0, buf.length)) != -1) {
                        throwIfCanceled();
                        fos.write(buf, 0, size);
                    }
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        LOG.warn(e);
                    }
                    zin.closeEntry();
                }

                if (index > intervalCount * (lastUpdateIndex + 1)) {
                    lastUpdateIndex = (index * MAX_PROGRESS_IN_ZIP) / zipEntriesCount;
                    lastUpdateIndex = Math.min(lastUpdateIndex, MAX_PROGRESS_IN_ZIP);
                    notifyProgress(START_PROGRESS_IN_ZIP + lastUpdateIndex);
                }
                index++;
            }
        } finally {
            try {
                zin.close();
            } catch (Exception e) {
                LOG.warn(e);
            }
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("ZipDownloader.unzip");
            }
            zipFile.delete();
        }
    }

    private int getZipEntrySize(File zipFile) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        int size = 0;
        try {
            while (zin.getNextEntry() != null) {
                size++;
            }
        } finally {
            zin.close();
        }
        return size;
    }

    private void download() throws Exception {
        throwIfCanceled();
        if (AppConfig.isDebug()) {
            LOG.debug("ZipDownloader.download " + sourceUrl);
        }
        HttpGet getRequest = new HttpGet(sourceUrl);
        // An empty Accept-Encoding asks the server for the identity encoding, so the bytes written
        // are the zip itself and the content length used for progress matches them.
        getRequest.addHeader("Accept-Encoding", "");

        AndroidHttpClient client = AndroidHttpClient.newInstance(HandyHttpClientImpl.userAgent);
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            HttpResponse response = client.execute(getRequest);
            throwIfCanceled();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new InvalidStatusCodeException("failed to download", statusCode);
            }

            HttpEntity entity = response.getEntity();
            downloadToFile(tempZipFile, entity);
        } catch (Exception e) {

            LOG.warn(e);
            getRequest.abort();
            throwIfCanceled();

            // an I/O failure is retried once after a cancelable wait
            if ((e instanceof IOException) && ableToRetry) {
                ableToRetry = false;
                LOG.warn("=== retry automatically ===");
                doCancelableSleep(RETRY_CHECK_INTERVAL);
                // The retry runs the whole method again, overwriting tempZipFile from the start.
                // This outer client is closed only after the retry returns.
                download();
            } else {
                throw e;
            }
        } finally {
            client.close();
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("ZipDownloader.download");
            }
        }

    }

    /**
     * Polls the cancel flag every PEEK_INTERVAL and stops once strictly more than millis of
     * wall-clock time have passed; for 10000 that is about a hundred 100 ms sleeps.
     */
    void doCancelableSleep(long millis) {
        long startTime = System.currentTimeMillis();
        while (true) {
            throwIfCanceled();
            SystemClock.sleep(PEEK_INTERVAL);
            long elaspedTime = System.currentTimeMillis() - startTime;
            if (elaspedTime > millis) break;
        }
    }

    /**
     * Progress is reported only when the byte count passes the next multiple of contentLength /
     * 359, computed as at least 1. With 3,590,000 bytes the interval is 10,000. After 25,000 bytes
     * the index is 359 * 25000 / 3590000 = 2, and the next update comes past 30,000. When the
     * length is unknown, -1, the index is negative and notifyProgress keeps the earlier value.
     */
    private void downloadToFile(File zipFile, final HttpEntity entity) throws IOException {
        FileOutputStream fos = null;
        BufferedInputStream in = null;
        InputStream is = null;
        try {
            long contentLength = entity.getContentLength();
            LOG.debug("contentLength : " + contentLength);
            long intervalCount = Math.max(contentLength / MAX_PROGRESS_IN_DOWNLOAD, 1);
            int lastUpdateIndex = 0;

            is = entity.getContent();
            in = new BufferedInputStream(is);
            fos = new FileOutputStream(zipFile);

            byte[] buff = new byte[BUF_SIZE];
            long downloadedSize = 0;
            int DOWNLOAD_SIZE_BUFFER = 0;
            while ((DOWNLOAD_SIZE_BUFFER = in.read(buff, 0, buff.length)) != -1) {
                downloadedSize += DOWNLOAD_SIZE_BUFFER;
                fos.write(buff, 0, DOWNLOAD_SIZE_BUFFER);

                if (downloadedSize > intervalCount * (lastUpdateIndex + 1)) {
                    lastUpdateIndex = (int) (MAX_PROGRESS_IN_DOWNLOAD * downloadedSize / contentLength);
                    lastUpdateIndex = Math.min(lastUpdateIndex, MAX_PROGRESS_IN_DOWNLOAD);
                    notifyProgress(lastUpdateIndex);
                }
                // Checking after each write lets a cancel stop the transfer within one buffer of
                // 8192 bytes.
                throwIfCanceled();
            }
        } finally {
            cleanUp(entity, is, in, fos);
        }
    }

    /**
     * Close failures of the file and buffered streams are only logged. A failure closing the raw
     * stream, or in consumeContent, propagates to the caller.
     */
    private void cleanUp(final HttpEntity entity, InputStream is, BufferedInputStream in, FileOutputStream fos) throws IOException {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                LOG.warn(e);
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                LOG.warn(e);
            }
        }
        if (is != null) {
            is.close();
        }
        entity.consumeContent();
    }

    /**
     * Reports CANCELLED at once, so the run thread's later report is ignored. The work itself
     * stops at the next throwIfCanceled poll.
     */
    public void cancel() {
        canceled = true;
        LOG.debug("ZipDownloader.cancel");
        notifyResult(DownloadMonitor.ResultType.CANCELLED, null);
    }

    /**
     * Declared without a throws clause, so CancelledException must be unchecked; callers see it
     * through run.
     */
    void throwIfCanceled() {
        if (canceled) throw new CancelledException();
    }

    /**
     * Keeps the highest value seen, capped at 360: with lastProgress 120, a call with 80 leaves
     * 120 and one with 400 gives 360. Nothing changes once a result has been reported.
     */
    private void notifyProgress(int progress) {
        if (!resultReported.get()) {
            lastProgress = Math.max(Math.min(MAX_PROGRESS, progress), lastProgress);
        }
    }

    /**
     * The exception is logged even when a result was already reported. getAndSet makes sure only
     * the first caller, across threads, takes the reporting branch.
     */
    private void notifyResult(DownloadMonitor.ResultType resultType, Exception e) {
        if (e != null) {
            LOG.error(e);
        }

        if (resultReported.getAndSet(true)) {
            LOG.debug("=== result already reported ===");
        } else {
            if (AppConfig.isDebug()) {
                LOG.debug(String.format("ZipDownloader.onResult (%s, %s, %s)", target.stickerId, resultType, e));
            }
        }
    }

    /**
     * Must be called before run; beginTransaction builds the temp path from it.
     */
    public void setDestinationDir(String destDir) {
        this.destDir = destDir;
    }

    /**
     * Must be called before run; download requests this URL on the first try and again on the
     * retry.
     */
    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * Passed to Zip4JWrapper to extract the archive; must be set before run.
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
