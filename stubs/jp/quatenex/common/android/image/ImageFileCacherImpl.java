/*
 * Stand-in for the maker's common image library's file cache (not served by any registry):
 * bitmaps cached under a URL or name, each written at once to its own file in a folder of the
 * app's files, and kept in memory as well until clearCache(). Subclasses choose how files are read
 * and written.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;

public class ImageFileCacherImpl {

    /**
     * Told when reading a file runs out of memory, so the app can free some.
     */
    public interface OutOfMemoryHandler {
        void handleOutOfMemory(OutOfMemoryError e);
    }

    protected OutOfMemoryHandler memoryHandler;

    private File dir;

    private final HashMap<String, SafeBitmap> memoryCache = new HashMap<String, SafeBitmap>();

    /**
     * Puts the cache's folder, named dirName, under PlatformUtils.getFilesDirIntelligently().
     */
    public void setFilesDirIntelligently(String dirName) {
        dir = new File(PlatformUtils.getFilesDirIntelligently(), dirName);
        dir.mkdirs();
    }

    /**
     * The app only ever passes false: every bitmap stays in memory until clearCache().
     */
    public void setCleanUpFlag(boolean cleanUpFlag) {
    }

    /**
     * Writes the bitmap to url's file and keeps it in memory. A failed write is logged and the
     * bitmap is still kept in memory.
     */
    public synchronized void addBitmapToCache(String url, Bitmap bitmap) {
        if (!saveBitmap(getFilePathFromUrl(url), bitmap)) {
            ImageLogger.warn("failed to save " + url);
        }
        memoryCache.put(url, new SafeBitmap(bitmap, url));
    }

    /**
     * The bitmap cached under url, from memory or else from its file; null when there is none or
     * it cannot be read.
     */
    public synchronized SafeBitmap getSafeBitmapFromCache(String url) {
        SafeBitmap cached = memoryCache.get(url);
        if (cached != null && cached.getBitmap() != null && !cached.getBitmap().isRecycled()) {
            return cached;
        }
        memoryCache.remove(url);
        if (!new File(getFilePathFromUrl(url)).exists()) {
            return null;
        }
        SafeBitmap fromFile = buildSafeBitmap(url, null, null);
        if (fromFile == null || fromFile.getBitmap() == null) {
            return null;
        }
        memoryCache.put(url, fromFile);
        return fromFile;
    }

    /**
     * Drops every bitmap from memory and deletes every file of the cache.
     */
    public synchronized void clearCache() {
        memoryCache.clear();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    protected String getFilePathFromUrl(String url) {
        return new File(dir, CacheKeyHelper.getCacheKeyFromUrl(url) + ".img").getAbsolutePath();
    }

    /**
     * Reads url's file. Gives back result unchanged when cancelledAware reports a cancel, when
     * the file cannot be read, or when memory runs out (memoryHandler is told then).
     */
    protected SafeBitmap buildSafeBitmap(String url, CancelledAware cancelledAware, SafeBitmap result) {
        if (cancelledAware != null && cancelledAware.cancelled()) {
            return result;
        }
        try {
            Bitmap bitmap = RawImageUtils.loadBitmapSafely(getFilePathFromUrl(url));
            if (bitmap != null) {
                result = new SafeBitmap(bitmap, url);
            }
        } catch (OutOfMemoryError e) {
            ImageLogger.warn("Got oom exception", e);
            if (memoryHandler != null) {
                memoryHandler.handleOutOfMemory(e);
            }
        }
        return result;
    }

    /**
     * Writes one cached bitmap to filePath; false when it could not be written.
     */
    public boolean saveBitmap(String filePath, Bitmap bitmap) {
        return RawImageUtils.saveBitmap(filePath, bitmap);
    }
}
