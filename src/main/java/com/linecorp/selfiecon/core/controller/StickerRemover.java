/*
 * Deletes sticker rows from the database on a progress task, then cleans up their image files. The
 * result callback first notifies the listener, then starts a second background task. That task
 * removes each deleted sticker's end JPG if present and its square thumbnail PNG. It removes a
 * face JPG only when no sticker still in the database uses it. The file cleanup is started only
 * after the row deletion has run, so the database read during cleanup already excludes the deleted
 * stickers.
 */
package com.linecorp.selfiecon.core.controller;

import android.content.Context;

import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerItemFaceData;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.HYStickerDao430;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.concurrent.SimpleProgressAsyncTask;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import java.util.HashSet;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class StickerRemover {

    final static LogObject LOG = LogTag.LOG_CORE;

    /**
     * deleteKeyList selects the rows and deleteItemList supplies the file URIs; listener must not
     * be null, because it is called unconditionally.
     */
    public static void remove(Context context, final List<Long> deleteKeyList,
            final List<StickerItemData> deleteItemList, final OnRemoveCompleteListener listener) {

        SimpleProgressAsyncTask dbRemoveTask = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() {

                // The container is closed even when delete throws. A throw skips the true result.
                DBContainer dbContainer = new DBContainer();
                HYStickerDao430 dao = dbContainer.hyStickerDao;
                try {
                    dao.delete(deleteKeyList);
                } finally {
                    dbContainer.close();
                }

                return true;
            }

            @Override
            public void onResult(boolean isSuccess, Exception exception) {
                // Failures are only logged, and only in debug builds.
                if (!isSuccess) {
                    if (AppConfig.isDebug()) {
                        LOG.warn("StickerRemover.remove " + exception);
                    }
                }

                // The listener fires whether or not the delete succeeded, and file cleanup also
                // runs in both cases.
                listener.onRemoveComplete();
                removeBitmap(deleteItemList);
            }
        });

        dbRemoveTask.execute();
    }

    private static void removeBitmap(final List<StickerItemData> deletedItemList) {

        HandyAsyncTaskEx bitmapRemoveTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // assume this function is executed in background thread.

                HashSet<String> deletedFaceUriSet = new HashSet<String>();
                for (StickerItemData itemData : deletedItemList) {
                    // Only stickers migrated from older versions have an end image; new ones name
                    // their square thumbnail here, which the PNG removal below drops.
                    if (itemData.endJpgURI != null) {
                        SelficonImageLoader.removeFromDiscCache(ImageLoaderType.JPG_RESOURCE, itemData.endJpgURI);
                    }
                    SelficonImageLoader.removeFromDiscCache(ImageLoaderType.PNG_RESOURCE, itemData.thumbSquaredPngURI);
                    for (StickerItemFaceData faceData : itemData.faceDataList) {
                        deletedFaceUriSet.add(faceData.getFaceJpgURI());
                    }
                }

                // Stickers sharing a face image share its file, so a face image is dropped only
                // when no sticker left in the DB uses it.
                DBContainer dbContainer = new DBContainer();
                try {
                    for (StickerItemData itemData : dbContainer.hyStickerDao.getItemList()) {
                        for (StickerItemFaceData faceData : itemData.faceDataList) {
                            deletedFaceUriSet.remove(faceData.getFaceJpgURI());
                        }
                    }
                } finally {
                    dbContainer.close();
                }

                for (String faceUri : deletedFaceUriSet) {
                    if (AppConfig.isDebug()) {
                        LOG.info("removeFromDiscCache faceBitmap " + faceUri);
                    }
                    SelficonImageLoader.removeFromDiscCache(ImageLoaderType.JPG_RESOURCE, faceUri);
                }

                return true;
            }

            @Override
            public void onResult(boolean isSuccess, Exception exception) {
                // nothing to do
            }
        });

        // Its onResult ignores failures, so a failed cleanup leaves files behind silently.
        bitmapRemoveTask.execute();
    }

    public static interface OnRemoveCompleteListener {
        public void onRemoveComplete();
    }
}
