package com.linecorp.lineselfie.android.controller;

import android.content.Context;

import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.StickerDao;
import com.linecorp.lineselfie.android.gallery.controller.GalleryLoader;
import com.linecorp.lineselfie.android.gallery.model.GalleryListContainer;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.SimpleProgressAsyncTask;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.save.SaveInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class StickerRemover {

    final static LogObject LOG = new LogObject("line-selfie");

    /**
     * Deletes the DB rows behind a progress dialog. The disc cache cleanup starts only from
     * onResult, after the listener has run.
     */
    public static void remove(Context context, GalleryListContainer galleryContainer, List<Long> deleteKeyList,
            List<SaveInfo> deleteSaveInfoList, OnRemoveCompleteListener listener) {

        SimpleProgressAsyncTask dbRemoveTask = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() {

                // The container is closed even when delete throws. A throw skips both the gallery
                // refresh and the true result.
                DBContainer dbContainer = new DBContainer();
                StickerDao dao = dbContainer.stickerDao;
                try {
                    dao.delete(deleteKeyList);
                } finally {
                    dbContainer.close();
                }

                GalleryLoader.instance().refresh();

                return true;
            }

            @Override
            public void onResult(boolean isSuccess, Exception exception) {
                if (!isSuccess) {
                    if (AppConfig.isDebug()) {
                        LOG.warn("StickerRemover.remove " + exception);
                    }
                }

                // The listener fires whether or not the delete succeeded, and the cache files are
                // removed in either case.
                listener.onRemoveComplete();
                removeBitmap(galleryContainer, deleteKeyList, deleteSaveInfoList);
            }
        });

        dbRemoveTask.execute();
    }

    private static void removeBitmap(final GalleryListContainer galleryContainer, final List<Long> deleteKeyList,
            final List<SaveInfo> deletedSaveInfoList) {

        HandyAsyncTaskEx bitmapRemoveTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // assume this function is executed in background thread.

                HashMap<String, Integer> faceUriCountMap = new HashMap<String, Integer>();
                for (SaveInfo saveInfo : deletedSaveInfoList) {
                    // Seeding every deleted face URI with 0 lets both counting maps unbox get()
                    // for those keys without hitting a null.
                    faceUriCountMap.put(saveInfo.faceJpgURI, 0);
                    SelfieImageLoader.removeFromDiscCache(SelfieImageLoader.ImageLoaderType.JPG_RESOURCE,
                            saveInfo.endJpgURI);
                    SelfieImageLoader.removeFromDiscCache(SelfieImageLoader.ImageLoaderType.PNG_RESOURCE,
                            saveInfo.thumbSquaredPngURI);
                }

                HashMap<String, Integer> deletedFaceUriCountMap = new HashMap<String, Integer>(faceUriCountMap);
                for (SaveInfo saveInfo : deletedSaveInfoList) {
                    // Stickers sharing a face image each add one. For example, three deleted
                    // stickers with one face give a count of 3.
                    int count = deletedFaceUriCountMap.get(saveInfo.faceJpgURI);
                    deletedFaceUriCountMap.put(saveInfo.faceJpgURI, count + 1);
                }

                HashMap<String, Integer> totalFaceUriCountMap = new HashMap<String, Integer>(faceUriCountMap);
                galleryContainer.buildFaceUriCountMap(totalFaceUriCountMap);

                for (Map.Entry<String, Integer> entry : deletedFaceUriCountMap.entrySet()) {
                    // A face image is dropped only once the deleted count reaches the gallery's
                    // count for that URI. Deleting 2 against a gallery count of 3 keeps it;
                    // against a count of 2 it is removed.
                    if (entry.getValue() >= totalFaceUriCountMap.get(entry.getKey())) {
                        if (AppConfig.isDebug()) {
                            LOG.info("removeFromDiscCache faceBitmap " + entry.getKey());
                        }
                        SelfieImageLoader.removeFromDiscCache(SelfieImageLoader.ImageLoaderType.JPG_RESOURCE,
                                entry.getKey());
                    }
                }

                return true;
            }

            @Override
            public void onResult(boolean isSuccess, Exception exception) {
                // nothing to do
            }
        });

        bitmapRemoveTask.execute();
    }

    public static interface OnRemoveCompleteListener {
        public void onRemoveComplete();
    }
}
