/*
 * Keeps a size-capped record of the entries under the sticker cache resource directory and deletes
 * the oldest ones once their combined size reaches the limit. initAsync runs initInternal once on
 * a background task; it scans the directory, orders the entries oldest first by modification time,
 * and records each entry's size while adding it to totalUsedSpace. addDir appends a newly written
 * directory and then calls removeIfOverflow. removeIfOverflow asks getDeleteSubFileList for the
 * shortest run from the front of the list that brings the total under the cap, and deletes those
 * entries. The mutating methods synchronize on the single instance, keeping subFileList,
 * dirSizeMap and totalUsedSpace in step.
 */
package com.linecorp.selfiecon.infra.jobs;

import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class SmallResourceDiskCache {
    private static SmallResourceDiskCache instance;
    protected static final LogObject LOG = LogTag.LOG_INFRA;

    /**
     * 83886080 bytes is 80 * 1024 * 1024, the cap on totalUsedSpace; it is static and non-final so
     * setMaxSize can change it for every caller.
     */
    private static int SMALL_RESOURCE_MAX_CACHE_SIZE = 83886080;//80m
    /**
     * Bytes recorded per top-level entry; initInternal also uses it to skip entries that are
     * already counted.
     */
    private Map<File, Long> dirSizeMap = new HashMap<File, Long>();
    /**
     * Eviction order: entries at the front are deleted first.
     */
    private ArrayList<File> subFileList = new ArrayList<File>();
    /**
     * Sum of the values in dirSizeMap, adjusted on every add and delete.
     */
    private long totalUsedSpace = 0;
    /**
     * Set before the task starts, so a later initAsync call does not start a second scan.
     */
    private boolean inited = false;

    private SmallResourceDiskCache() {
    }

    public static SmallResourceDiskCache instance() {
        if (instance == null) {
            instance = new SmallResourceDiskCache();
        }
        return instance;
    }

    public void initAsync() {
        if (!inited) {
            inited = true;
            new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public void onResult(boolean success, Exception e) {
                }

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    // The profiler logs how long the scan took, under the tag passed to
                    // tockWithInfo.
                    HandyProfiler profiler = new HandyProfiler(LOG);
                    initInternal();
                    profiler.tockWithInfo("SmallResourceDiskCache.initAsync");

                    return false;
                }

            }).execute();
        }
    }

    /**
     * Entries already added through addDir are skipped by both the contains check and the
     * dirSizeMap check, so their size is not counted twice; they are, however, re-sorted by
     * modification time with the rest.
     */
    private synchronized void initInternal() {

        String resourcePath = StickerResourceName.getCacheResourceDir();
        File resourceFile = new File(resourcePath);
        // If the directory is absent, nothing is recorded and totalUsedSpace keeps its current
        // value.
        if (resourceFile.isDirectory() && resourceFile.exists()) {

            File[] subFiles = resourceFile.listFiles();
            for (File subFile : subFiles) {
                if (!subFileList.contains(subFile)) {
                    subFileList.add(subFile);
                }
            }

            // oldest first
            Collections.sort(subFileList, new Comparator<File>() {

                @Override
                public int compare(File lhs, File rhs) {
                    long lhsModified = lhs.lastModified();
                    long rhsModified = rhs.lastModified();
                    // Compares the longs directly instead of subtracting them, so large timestamp
                    // gaps cannot overflow an int result.
                    return lhsModified < rhsModified ? -1 : (lhsModified == rhsModified ? 0 : 1);
                }
            });

            for (File subFile : subFileList) {
                if (dirSizeMap.containsKey(subFile)) {
                    continue;
                }
                // Directories are measured recursively with FileUtils.getTotalLength; plain files
                // by their own length.
                if (subFile.isDirectory()) {
                    Long subLength = FileUtils.getTotalLength(subFile);
                    totalUsedSpace += subLength;
                    dirSizeMap.put(subFile, subLength);
                } else {
                    Long subLength = subFile.length();
                    totalUsedSpace += subLength;
                    dirSizeMap.put(subFile, subLength);
                }
            }
        }
    }

    /**
     * Set debug max cache size.
     */
    public void setMaxSize(int maxSize) {
        // Only debug builds change the cap; in other builds the call has no effect.
        if (AppConfig.isDebug()) {
            SMALL_RESOURCE_MAX_CACHE_SIZE = maxSize;
        }
    }

    /**
     * Throws IllegalArgumentException for a null, missing or non-directory argument. The directory
     * goes to the end of the list, so every earlier entry is deleted before it; if removing all of
     * them still leaves the total at or above the cap, the new directory is deleted too.
     */
    public synchronized void addDir(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            throw new IllegalArgumentException("dir is not valid.");
        }

        Long subLength = FileUtils.getTotalLength(dir);
        totalUsedSpace += subLength;
        subFileList.add(dir);
        dirSizeMap.put(dir, FileUtils.getTotalLength(dir));

        removeIfOverflow();
    }

    /**
     * Returns the number of entries deleted. Example: cap 80 MB, total 85 MB, entries of 3, 4 and
     * 10 MB in list order; after 3 MB the total is 82, still over, and after 4 MB it is 78, so two
     * entries go and 78 MB remains.
     */
    public synchronized int removeIfOverflow() {

        // A total exactly equal to the cap counts as overflow.
        if (totalUsedSpace < SMALL_RESOURCE_MAX_CACHE_SIZE) {
            return 0;
        }

        ArrayList<File> deleteList = getDeleteSubFileList();
        for (File deleteFile : deleteList) {
            FileUtils.deleteRecursively(deleteFile);
            // Subtracts the size recorded earlier rather than re-measuring the entry.
            totalUsedSpace -= dirSizeMap.get(deleteFile);
            subFileList.remove(deleteFile);
            dirSizeMap.remove(deleteFile);
        }

        if (AppConfig.isDebug()) {
            LOG.info("SmallResourceDiskCache delete cout : " + deleteList.size());
        }

        return deleteList.size();
    }

    private ArrayList<File> getDeleteSubFileList() {
        // Works on a local copy, so this method only plans; removeIfOverflow does the deleting and
        // bookkeeping.
        long totalSize = totalUsedSpace;
        ArrayList<File> deleteList = new ArrayList<File>();

        // If the total stays at or above the cap after every entry, the whole list is returned.
        for (File subFile : subFileList) {
            totalSize -= dirSizeMap.get(subFile);
            deleteList.add(subFile);

            if (totalSize < SMALL_RESOURCE_MAX_CACHE_SIZE) {
                break;
            }
        }

        return deleteList;
    }

}
