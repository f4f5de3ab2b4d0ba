/*
 * Loads the newest device photos from the MediaStore into the GalleryModel in the background. Each
 * call builds a LoadPreviewCommand that queries up to GalleryModel.MAX_PREVIEW_IMAGE_COUNT images,
 * newest taken first. The command turns each row into a PhotoItem holding a file URI string, the
 * raw path and the orientation. On success, onResult sets the list on the model and calls the
 * caller's listener. Every load runs on one executor from
 * CustomAsyncTask.getNewSingleThreadExecutor, created on the first call and reused afterwards.
 */
package com.linecorp.selfiecon.camera.controller;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.linecorp.selfiecon.camera.model.GalleryModel;
import com.linecorp.selfiecon.camera.model.GalleryModel.PhotoItem;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.concurrent.CustomAsyncTask;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandySerialAsyncTaskEx;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class GalleryPhotoController {
    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    /**
     * Created lazily in loadGalleryPhotoList, so it cannot be final.
     */
    private Executor SINGLE_EXECUTOR;

    private final Activity owner;
    private final GalleryModel model;

    public interface onLoadGalleryListListener {
        void onLoadCompleted();
    }

    public GalleryPhotoController(Activity owner, GalleryModel model) {
        this.owner = owner;
        this.model = model;
    }

    /**
     * Loading phone albums
     */
    public void loadGalleryPhotoList(final onLoadGalleryListListener listener) {
        if (SINGLE_EXECUTOR == null) {
            SINGLE_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor();
        }

        HandySerialAsyncTaskEx loadingTask = new HandySerialAsyncTaskEx(new LoadPreviewCommand(listener));

        loadingTask.executeOnExecutor(SINGLE_EXECUTOR);
    }

    private final class LoadPreviewCommand implements HandyAsyncCommandEx {
        /**
         * Filled on the worker thread and handed to the model in onResult; each command has its
         * own list, so separate loads do not share results.
         */
        ArrayList<PhotoItem> list = new ArrayList<PhotoItem>();
        onLoadGalleryListListener listener;

        public LoadPreviewCommand(onLoadGalleryListListener listener) {
            this.listener = listener;
        }

        private Cursor getCursor() {
            HandyProfiler profiler = new HandyProfiler(LOG);
            int count = GalleryModel.MAX_PREVIEW_IMAGE_COUNT;
            // The row limit is appended to the sort-order argument because this query overload has
            // no separate limit parameter. A count of 100, for example, gives DATE_TAKEN + " desc
            // limit 100".
            String countStr = " limit " + count;
            String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
            final Cursor cursor = owner.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media.DATE_TAKEN + " desc" + countStr);
            if (AppConfig.isDebug()) {
                LOG.info("getAlbumQuery count " + cursor.getCount());
                profiler.tockWithDebug("LoadPreviewCommand.getCursor");
            }
            return cursor;
        }

        @Override
        public boolean executeExceptionSafely() {
            // Try-with-resources closes the cursor even if reading a row throws.
            try (Cursor cursor = getCursor()) {
                if (cursor.moveToFirst()) {
                    do {
                        String filePathKEY = MediaStore.Images.Media.DATA;
                        String orientationKEY = MediaStore.Images.Media.ORIENTATION;

                        String path = cursor.getString(cursor.getColumnIndex(filePathKEY));
                        int orientation = cursor.getInt(cursor.getColumnIndex(orientationKEY));
                        // The raw DATA path is turned into a file URI and then decoded, so the
                        // stored string keeps characters such as spaces unescaped.
                        Uri uri = Uri.fromFile(new File(path));
                        String filePath = Uri.decode(uri.toString());

                        list.add(new PhotoItem(filePath, path, orientation));
                    } while (cursor.moveToNext());
                }
            }
            return true;
        }

        @Override
        public void onResult(boolean result, Exception exception) {
            // The model and listener are touched only when result is true; otherwise the previous
            // photo list stays in place.
            if (result) {
                if (AppConfig.isDebug()) {
                    LOG.info("== LoadPreviewCommand compelted ==");
                }

                model.setPhotoItems(list);

                if (listener != null) {
                    listener.onLoadCompleted();
                }
            }
        }
    }
}
