/*
 * Stand-in for the maker's common image library's file cache (not served by any registry):
 * bitmaps cached under a URL or name, each written at once to its own file in a folder of the
 * app's files, and kept in memory as well. An index file in the folder lists the cached entries,
 * oldest first; once there are more than MAX_FILE_COUNT, the eldest file is deleted. The cache
 * reads its index on first use and writes it again on a background thread after each addition.
 * Subclasses may turn those steps off, choose how files are read and written, and keep every
 * bitmap in memory (setCleanUpFlag(false)) instead of only the latest few.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class ImageFileCacherImpl {

    static final int MAX_FILE_COUNT = 100;

    static final int MAX_MEMORY_COUNT = 10;

    static final String INDEX_FILE_NAME = "cache.index";

    /**
     * Told when reading a file runs out of memory, so the app can free some.
     */
    public interface OutOfMemoryHandler {
        void handleOutOfMemory(OutOfMemoryError e);
    }

    protected OutOfMemoryHandler memoryHandler;

    private File dir;

    private boolean cleanUpFlag = true;

    private boolean loaded = false;

    /**
     * Cached names, least recently added first.
     */
    private final LinkedHashSet<String> entries = new LinkedHashSet<String>();

    /**
     * Bitmaps in memory, least recently used first.
     */
    private final LinkedHashMap<String, SafeBitmap> memoryCache = new LinkedHashMap<String, SafeBitmap>(16, 0.75f, true);

    /**
     * Puts the cache's folder, named dirName, under PlatformUtils.getFilesDirIntelligently().
     */
    public void setFilesDirIntelligently(String dirName) {
        dir = new File(PlatformUtils.getFilesDirIntelligently(), dirName);
        dir.mkdirs();
    }

    /**
     * With true (the default) only the MAX_MEMORY_COUNT most recently used bitmaps stay in
     * memory; with false every bitmap stays until clearCache().
     */
    public void setCleanUpFlag(boolean cleanUpFlag) {
        this.cleanUpFlag = cleanUpFlag;
    }

    /**
     * Writes the bitmap to url's file and keeps it in memory. A failed write is logged and the
     * bitmap is still kept in memory.
     */
    public synchronized void addBitmapToCache(String url, Bitmap bitmap) {
        doLazyLoading();
        if (saveBitmap(getFilePathFromUrl(url), bitmap)) {
            entries.remove(url);
            entries.add(url);
        } else {
            ImageLogger.warn("failed to save " + url);
        }
        putInMemory(url, new SafeBitmap(bitmap, url));
        removeEldestEntry();
        startSaveThread();
    }

    /**
     * The bitmap cached under url, from memory or else from its file; null when there is none or
     * it cannot be read.
     */
    public synchronized SafeBitmap getSafeBitmapFromCache(String url) {
        doLazyLoading();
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
        putInMemory(url, fromFile);
        return fromFile;
    }

    /**
     * Drops every bitmap from memory and deletes every file of the cache.
     */
    public synchronized void clearCache() {
        memoryCache.clear();
        entries.clear();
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

    /**
     * Reads the index the first time the cache is used.
     */
    protected void doLazyLoading() {
        if (!loaded) {
            loaded = true;
            load();
        }
    }

    /**
     * Reads the index file, keeping the entries whose file is still there.
     */
    public void load() {
        File index = new File(dir, INDEX_FILE_NAME);
        if (!index.exists()) {
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(index));
            String url;
            while ((url = reader.readLine()) != null) {
                if (new File(getFilePathFromUrl(url)).exists()) {
                    synchronized (this) {
                        entries.add(url);
                    }
                }
            }
        } catch (IOException e) {
            ImageLogger.warn(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ImageLogger.warn(e);
                }
            }
        }
    }

    /**
     * Writes the index file, one name per line, oldest first.
     */
    public void save() {
        List<String> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<String>(entries);
        }
        File index = new File(dir, INDEX_FILE_NAME);
        FileWriter writer = null;
        try {
            writer = new FileWriter(index);
            for (String url : snapshot) {
                writer.write(url);
                writer.write('\n');
            }
        } catch (IOException e) {
            ImageLogger.warn(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    ImageLogger.warn(e);
                }
            }
        }
    }

    protected void startSaveThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                save();
            }
        }, "ImageFileCacherSave").start();
    }

    /**
     * Deletes the files of the eldest entries while there are more than MAX_FILE_COUNT.
     */
    protected void removeEldestEntry() {
        Iterator<String> iterator = entries.iterator();
        while (entries.size() > MAX_FILE_COUNT && iterator.hasNext()) {
            String eldest = iterator.next();
            iterator.remove();
            memoryCache.remove(eldest);
            new File(getFilePathFromUrl(eldest)).delete();
        }
    }

    private void putInMemory(String url, SafeBitmap bitmap) {
        memoryCache.put(url, bitmap);
        if (cleanUpFlag) {
            Iterator<String> iterator = memoryCache.keySet().iterator();
            while (memoryCache.size() > MAX_MEMORY_COUNT && iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
    }
}
