/*
 * Keeps JSON bodies as files named after an integer key derived from each URL, with the matching
 * etag stored in EtagPreference under the same key. putCache copies a reader into a temporary
 * file, renames it into place, then records the etag. getCache returns a reader over the file only
 * when both the file and its etag exist. The cache directory is computed once from the internal
 * files directory plus the path given to setTopCacheDir, so that path must be set before the first
 * cache call. commitCache moves a body cached under one URL into another URL's slot.
 */
package com.linecorp.selfiecon.infra.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.CacheKeyHelper;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.PlatformUtils;

public class JsonWithEtagCacher {

    public static final LogObject LOG = new LogObject("ycon");

    private String topCacheDir;
    private String cacheDir;

    EtagPreference etagPreference;

    public JsonWithEtagCacher(EtagPreference etagPreference) {
        this.etagPreference = etagPreference;
    }

    /**
     * @param url
     * @return if there isn't cached file for url, return null
     */
    public JsonWithEtag getCache(String url) {
        if (AppConfig.isDebug()) {
            LOG.debug("getCache " + url);
        }
        initCacheDirIfNotInited();
        // With key 123 the cache file is cacheDir/123.json.
        int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
        File file = new File(getFilePathFromCacheKey(cacheKey));

        if (file.exists() == false) {
            return null;
        } else {
            JsonWithEtag res = new JsonWithEtag();
            res.etag = etagPreference.getEtag(cacheKey);
            // A file with no stored etag counts as a miss and returns null, and the file is left
            // in place.
            if (res.etag == null) {
                LOG.warn("JsonWithEtagCache getCache eTag is null!!");
                return null;
            }

            HandyProfiler profiler = new HandyProfiler(LOG);
            try {
                // The reader stays open; the caller closes it, for example through
                // JsonWithEtag.cleanUp.
                res.reader = new BufferedReader(new FileReader(file));
                return res;
            } catch (Exception e) {
                LOG.warn(e);

                return null;
            } finally {
                if (AppConfig.isDebug()) {
                    profiler.tockWithDebug("JsonWithEtagCacherImpl.getCache");
                }
            }
        }

    }

    public void setTopCacheDir(String path) {
        topCacheDir = path;
    }

    /**
     * Runs only while cacheDir is null, so later setTopCacheDir calls no longer change the
     * directory.
     */
    private void initCacheDirIfNotInited() {
        if (cacheDir == null) {
            cacheDir = PlatformUtils.getInternalFilesDir().getAbsolutePath() + topCacheDir;
            if (AppConfig.isDebug()) {
                LOG.debug("JsonWithEtagCacherImpl." + "cacheDir" + " " + cacheDir);
            }
        }
    }

    void checkCacheDir() {
        File f = new File(cacheDir);
        if (f.exists() && f.isDirectory()) {
            return;
        } else {
            f.mkdirs();
        }
    }

    /**
     * The etag is stored after save returns, whether or not the body was written or the reader was
     * null.
     */
    public void putCache(String url, JsonWithEtag item) {
        LOG.debug("putCache " + url);

        initCacheDirIfNotInited();
        checkCacheDir();
        int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
        save(cacheKey, item.reader);
        etagPreference.setEtag(cacheKey, item.etag);
    }

    String getFilePathFromCacheKey(int cacheKey) {
        return String.format("%s/%d.json", cacheDir, cacheKey);
    }

    String getTempFilePathFromCacheKey(int cacheKey) {
        return String.format("%s/%d.json.temp", cacheDir, cacheKey);
    }

    /**
     * Copies in 1024-char chunks until read returns 0 or less, which is -1 at end of stream.
     * Writing to the .temp file first means a failed copy never touches the existing .json file.
     */
    private void save(int cacheKey, Reader reader) {
        if (reader == null) {
            return;
        }
        HandyProfiler profiler = new HandyProfiler(LOG);
        File file = null;
        FileWriter writer = null;
        boolean isError = false;

        file = new File(getTempFilePathFromCacheKey(cacheKey));
        try {
            writer = new FileWriter(file);
            char[] buff = new char[1024];
            int len = 0;
            while (true) {
                len = reader.read(buff);
                if (len <= 0) {
                    break;
                }
                writer.write(buff, 0, len);
            }

        } catch (Exception e) {
            isError = true;
            ImageLogger.warn(e);
        } finally {
            cleanUpOnSave(cacheKey, file, writer, isError);
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("JsonWithEtagCacherImpl.save");
            }
        }
    }

    /**
     * save() 후 writer를 닫고, 에러가 없으면 임시 파일을 캐시 파일로 옮김
     *
     * @param cacheKey
     * @param file
     * @param writer
     * @param isError
     *            true이면 임시 파일을 옮기지 않음
     */
    private void cleanUpOnSave(int cacheKey, File file, FileWriter writer, boolean isError) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                isError = true;
                LOG.warn(e);
            }
        }

        // On error the partial .temp file stays on disk until removeCache deletes it.
        if (isError) {
            return;
        }

        final File destFile = new File(getFilePathFromCacheKey(cacheKey));
        file.renameTo(destFile);
    }

    /**
     * deletes the cached file and its temporary file for url.
     *
     * @param url
     */
    public void removeCache(String url) {
        initCacheDirIfNotInited();
        int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
        new File(getFilePathFromCacheKey(cacheKey)).delete();
        new File(getTempFilePathFromCacheKey(cacheKey)).delete();
    }

    public void clear() {
        initCacheDirIfNotInited();
        etagPreference.clear();
        File dir = new File(cacheDir);
        // listFiles returns null when the directory does not exist, as before the first putCache,
        // so there is nothing to delete.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * commit the temporary file for new version
     *
     * @param tempUrl
     * @param liveUrl
     * @param eTag
     * its etag value.
     */
    public void commitCache(String tempUrl, String liveUrl, String eTag) {
        // Unlike the other public methods, this does not compute cacheDir, so an earlier cache
        // call must have set it. The etag stored under the temporary URL's key is left in the
        // preferences.
        final int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(liveUrl);
        final int tempCacheKey = CacheKeyHelper.getCacheKeyFromUrl(tempUrl);

        File tempFile = new File(getFilePathFromCacheKey(tempCacheKey));
        File liveFile = new File(getFilePathFromCacheKey(cacheKey));

        tempFile.renameTo(liveFile);
        etagPreference.setEtag(cacheKey, eTag);

    }
}
