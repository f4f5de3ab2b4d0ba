/*
 * Downloads one URL over HTTP GET into a file in a given directory, using a file name that
 * ResourcePath derives from the URL. downloadFile blocks the calling thread and returns the
 * result. downloadFileAsync runs the same private download on a HandyAsyncTaskEx and reports to an
 * OnLoadListener. download requires status 200 and streams the body to disk through writeToFile
 * and cleanUp. On its first IOException it waits about five seconds and retries once, and the
 * ableToRetry flag behind this is shared by every call on the instance.
 */
package com.linecorp.lineselfie.android.resource.downloader;

import android.os.SystemClock;

import com.linecorp.lineselfie.android.common.attribute.NotMainThread;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.resource.bo.OnLoadListener;
import com.linecorp.lineselfie.android.resource.helper.ResourcePath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.common.android.image.HandyProfiler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class MasterImageFileDownloader {
    static final int BUF_SIZE = 8192;
    static final int PEEK_INTERVAL = 100;
    private static final int RETRY_CHECK_INTERVAL = 5 * 1000;
    static final LogObject LOG = new LogObject("line-selfie");

    /**
     * Cleared by the first automatic retry and never set back, so one instance retries at most
     * once over its whole lifetime, whichever call hits the IOException.
     */
    private boolean ableToRetry = true;

    public MasterImageFileDownloader() {
        super();
    }

    @NotMainThread
    public boolean downloadFile(final String url, final String dstDir) throws Exception {
        String sourceUrl = url;
        String dstFile = dstDir + "/" + ResourcePath.getFileName(url);

        if (AppConfig.isDebug()) {
            LOG.debug("MasterImageFileDownloader.download from:" + url);
        }

        boolean result = download(sourceUrl, dstFile);
        if (result) {
            LOG.debug("MasterImageFileDownloader.downloaded to:" + dstFile);
        } else {
            LOG.warn("MasterImageFileDownloader.download failed");
        }

        return result;
    }

    /**
     * Returns true at once, before the download has run. The real outcome arrives later through
     * listener.onDataLoaded or listener.onException.
     */
    public boolean downloadFileAsync(final String url, final String dstDir, final OnLoadListener listener) {
        final String sourceUrl = url;
        final String dstFile = dstDir + "/" + ResourcePath.getFileName(url);

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                return download(sourceUrl, dstFile);
            }
            @Override
            public void onResult(boolean result, Exception e) {
                // Success needs both a true result and no exception; anything else goes to
                // onException.
                if (result && e == null) {
                    LOG.debug("MasterImageFileDownloader.downloadedAysnc to:" + dstFile);
                    listener.onDataLoaded();
                } else {
                    LOG.warn("MasterImageFileDownloader.downloadAysnc failed");
                    listener.onException(e);
                }
            }
        }).execute();


        return true;
    }

    private boolean download(final String sourceUrl, final String destFilePath) throws Exception
    {
        String url = sourceUrl;

        HttpGet getRequest = new HttpGet(url);
        final AndroidHttpClient httpClient = AndroidHttpClient.newInstance(HandyHttpClientImpl.userAgent);

        getRequest.addHeader("Accept-Encoding", "");

        HandyProfiler profiler = new HandyProfiler(LOG);
        try
        {
            HttpResponse response = httpClient.execute(getRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as success; every other code, including other 2xx codes, throws.
            if (statusCode != 200) {
                throw new InvalidStatusCodeException("failed to download", statusCode);
            }

            HttpEntity entity = response.getEntity();
            File destFile = new File(destFilePath);

            writeToFile(entity, destFile);
        }
        catch (Exception e)
        {
            LOG.warn(e);

            // Abort releases the failed request's connection before the wait and the retry.
            getRequest.abort();

            if (e instanceof IOException && ableToRetry) {
                ableToRetry = false;

                LOG.warn("=== retry automatically ===");
                //리트라이전 5초 대기
                doCancelableSleep(RETRY_CHECK_INTERVAL);

                // The retry is a recursive call with its own client. The finally block of this
                // attempt, which closes the first client, runs only after the retry returns or
                // throws.
                return download(sourceUrl, destFilePath);
            }

            // Failures that are not IOExceptions, and any failure once the retry is spent, reach
            // the caller unchanged.
            throw e;
        }
        finally
        {
            httpClient.close();

            if (AppConfig.isDebug())
            {
                profiler.tockWithDebug("MasterImageFileDownloader.download");
            }
        }

        return true;

    }

    /**
     * Copies the entity body into destFile in 8192-byte chunks until read returns -1, replacing
     * any existing file. The streams are released in cleanUp even when a read or a write throws.
     */
    private void writeToFile(HttpEntity entity, File destFile) throws IOException {

        InputStream in = null;

        BufferedInputStream bin = null;
        FileOutputStream fos = null;
        try
        {
            in = entity.getContent();
            bin = new BufferedInputStream(in);

            fos = new FileOutputStream(destFile);
            byte[] data = new byte[BUF_SIZE];
            int count;
            while ((count = bin.read(data, 0, data.length)) != -1)
            {
                fos.write(data, 0, count);
            }
        }
        finally
        {
            cleanUp(entity, in, bin, fos);
        }
    }

    /**
     * Closes the output file, then the buffered input stream, then the raw input stream, and
     * finally consumes the entity. Close errors on the first two are logged and ignored. An error
     * from in.close or consumeContent propagates, and an error from in.close skips consumeContent.
     */
    private void cleanUp(HttpEntity entity, InputStream in, BufferedInputStream bin, FileOutputStream fos) throws IOException {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                LOG.warn(e);
            }
        }

        if (bin != null) {
            try {
                bin.close();
            } catch (IOException e) {
                LOG.warn(e);
            }
        }

        if (in != null) {
            in.close();
        }

        entity.consumeContent();
    }

    /**
     * Sleeps in PEEK_INTERVAL steps until more than ms has passed by wall clock. For ms 5000,
     * about 5000 ms have passed after 50 steps, which is not above the limit, so a 51st step runs
     * and the total comes to about 5100 ms.
     */
    void doCancelableSleep(long ms) {
        long startTimeMillis = System.currentTimeMillis();
        long elaspedTimeMillis;
        do {
            SystemClock.sleep(PEEK_INTERVAL);
            elaspedTimeMillis = System.currentTimeMillis() - startTimeMillis;
        }
        while (elaspedTimeMillis <= ms);
    }
}
