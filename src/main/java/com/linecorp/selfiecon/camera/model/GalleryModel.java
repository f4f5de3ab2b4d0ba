/*
 * Keeps the gallery screen's state: the device photo list, the history list of earlier results
 * with their thumbnails, and two UI flags for click locking and history editing. Both lists start
 * empty. The setters replace them with the caller's list objects, and later adds and removes act
 * on whichever list was set last.
 */
package com.linecorp.selfiecon.camera.model;

import java.util.ArrayList;

public class GalleryModel {
    public static final int MAX_PREVIEW_IMAGE_COUNT = 99;

    public static class PhotoItem {

        public String uriString;
        public String path;
        public int orientation;

        public PhotoItem(String uriString, String path, int orientation) {
            this.uriString = uriString;
            this.path = path;
            this.orientation = orientation;
        }

        @Override
        public String toString() {
            // The hex identity hash tells apart items whose fields are equal in log output.
            return "[PhotoItem " + Integer.toHexString(System.identityHashCode(this)) + "] (uriString = " + uriString
                    + ", path = " + path + "), orientation = " + orientation;
        }
    }

    public static class HistoryItem {

        public final String historyPath;
        public final String historyThumbPath;

        public HistoryItem(String historyPath, String historyThumbPath) {
            this.historyPath = historyPath;
            this.historyThumbPath = historyThumbPath;
        }

        @Override
        public String toString() {
            // Uses the same identity-hash prefix as PhotoItem, so history entries with equal paths
            // can still be told apart in logs.
            return "[HistoryItem " + Integer.toHexString(System.identityHashCode(this)) + "] (historyPath = "
                    + historyPath + ", historyThumbPath = " + historyThumbPath + ")";
        }
    }

    private ArrayList<HistoryItem> historyList;
    private ArrayList<PhotoItem> photoList;
    private boolean lockClickEvent;
    private boolean historyEditMode;

    public GalleryModel() {
        this.historyList = new ArrayList<HistoryItem>();
        this.photoList = new ArrayList<PhotoItem>();
        this.lockClickEvent = false;
        this.historyEditMode = false;
    }

    public void setPhotoItems(ArrayList<PhotoItem> photoList) {
        this.photoList = photoList;
    }

    public ArrayList<PhotoItem> getPhotoItems() {
        return photoList;
    }

    public void setHistoryItems(ArrayList<HistoryItem> newHistories) {
        this.historyList = newHistories;
    }

    public ArrayList<HistoryItem> getHistoryItems() {
        return this.historyList;
    }

    /**
     * Inserts at index 0, so the list runs newest first and each add shifts the existing entries
     * up by one.
     */
    public void addHistoryItem(HistoryItem historyItem) {
        this.historyList.add(0, historyItem);
    }

    /**
     * HistoryItem does not override equals, so only the same object is removed; returns false when
     * that object is not in the list.
     */
    public boolean removeHistoryItem(HistoryItem historyItem) {
        return this.historyList.remove(historyItem);
    }

    public boolean isLockClickEvent() {
        return this.lockClickEvent;
    }

    public void setLockClickEvent(boolean lockClickEvent) {
        this.lockClickEvent = lockClickEvent;
    }

    public void setHistoryEditMode(boolean isHistoryEditMode) {
        historyEditMode = isHistoryEditMode;
    }

    public boolean getHistoryEditMode() {
        return historyEditMode;
    }
}
