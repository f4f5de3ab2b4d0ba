/*
 * Renders each sticker of a StickerSet to image files in the loader's disc caches, then records
 * one SaveInfo per sticker in the database, with the work run on a non-cancelable progress task.
 * saveTempStickers writes face and end JPGs to the temp cache and replaces the whole temp table.
 * saveNewStickers also writes a square thumbnail PNG, stores rows in the sticker table and
 * refreshes the gallery. It reuses a temp-saved SaveInfo when the set was temp-saved and a sticker
 * id matches. When a disc write fails, files of the same cache type already written in that run
 * are removed and false goes to the listener. makeSaveInfo names every file through generateURI
 * from one Date per run, so a run's files share a timestamp.
 */
package com.linecorp.lineselfie.android.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.linecorp.lineselfie.android.camera.controller.HeadShotHelper;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.StickerDao;
import com.linecorp.lineselfie.android.db.dao.StickerTempDao;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.gallery.controller.GalleryLoader;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyProfiler;
import com.linecorp.lineselfie.android.helper.SimpleProgressAsyncTask;
import com.linecorp.lineselfie.android.helper.utils.RawImageFileCacherExImpl;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class StickerSaver {

    /**
     * File-name prefixes that generateURI puts first, one per kind of saved image; THUMB has no
     * caller in this class.
     */
    public static enum URIType {
        FACE_BITMAP("face"),
        THUMB("thumb"),
        THUMB_SQUARE("thumbSquare"),
        END_JPG("endjpg");

        public String uri;

        URIType(String uri) {
            this.uri = uri;
        }

        /**
         * Returns the sticker id unchanged, whatever the enum constant.
         */
        public String getStickerIdForUri(JsonInfo jsonInfo) {
            String stickerIdForUri = jsonInfo.stickerId;
            return stickerIdForUri;
        }
    }

    final static LogObject LOG = new LogObject("line-selfie");

    public interface OnStickerSaveCompleteListener {
        public void onStickerSaveCompleted(boolean result);
    }

    /**
     * The file cacher and head-shot item name are read here on the calling thread before the task
     * starts, then captured by the background command. The listener may be null and receives only
     * the success flag.
     */
    public static void saveTempStickers(final StickerSet stickerSet, final int screenWidth, final Context context,
            final OnStickerSaveCompleteListener listener) {
        final RawImageFileCacherExImpl fileCacher = FilteredBitmapMaker.getFileCacher();
        final String headShotItemName = HeadShotHelper.getCurrentHeadShotItemName();

        SimpleProgressAsyncTask stickerSaveTask = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {

                HandyProfiler profiler = new HandyProfiler(LOG);
                boolean result = saveTemp(stickerSet, screenWidth, context, fileCacher, headShotItemName);
                if (AppConfig.isDebug()) {
                    profiler.tockWithInfo("StickerSaver.saveTempStickers");
                }

                return result;
            }

            @Override
            public void onResult(boolean isSuccess, Exception exception) {
                if (listener != null) {
                    listener.onStickerSaveCompleted(isSuccess);
                }
            }
        });

        stickerSaveTask.setCancelable(false);
        stickerSaveTask.execute();
    }

    /**
     * Returns false at the first failed disc write, before any database change, so the temp table
     * keeps its previous rows in that case.
     */
    private static boolean saveTemp(StickerSet stickerSet, int screenWidth, Context context,
            RawImageFileCacherExImpl rawFileCacher, String headShotItemName) {
        StickerMaker stickerMaker = new StickerMaker();
        FilteredBitmapContainer bitmapContainer = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);

        // make SaveInfo
        List<SaveInfo> saveInfoList = new ArrayList<SaveInfo>();
        // Tracks URIs written in this run, so a face image shared by stickers of one type is
        // written once and a failure can delete what was written.
        List<String> savedJpgFiles = new ArrayList<String>();
        Date date = new Date();

        // An empty sticker list writes no files but still clears the temp table and returns true.
        for (JsonInfo jsonInfo : stickerSet.stickerList) {
            SaveInfo saveInfo = makeSaveInfo(stickerSet, jsonInfo, date, headShotItemName);
            if (!savedJpgFiles.contains(saveInfo.faceJpgURI)) {
                Bitmap srcFaceBitmap = bitmapContainer.getFaceBitmap(jsonInfo.stickerType);
                // The copy is mutable, as a Canvas needs, and leaves the container's shared face
                // bitmap untouched.
                Bitmap faceBitmap = srcFaceBitmap.copy(srcFaceBitmap.getConfig(), true);
                drawWhiteBackground(faceBitmap);

                if (!SelfieImageLoader.saveToDiscCache(SelfieImageLoader.ImageLoaderType.TEMP_RESOURCE,
                        saveInfo.faceJpgURI, faceBitmap)) {
                    clearBadFiles(SelfieImageLoader.ImageLoaderType.TEMP_RESOURCE, savedJpgFiles);

                    LOG.warn("StickerSaver - fail to save :  saveToDiscCache JPG_RESOURCE faceJpgURI");
                    return false;
                }

                savedJpgFiles.add(saveInfo.faceJpgURI);
            }

            // save real images

            // jpg
            Bitmap srcBitmap = stickerMaker.make(jsonInfo);
            // Gives the sticker a background before it is written as a JPG, which has no alpha
            // channel.
            stickerMaker.addBackgroundForJpg(srcBitmap);
            if (!SelfieImageLoader.saveToDiscCache(SelfieImageLoader.ImageLoaderType.TEMP_RESOURCE,
                    saveInfo.endJpgURI, srcBitmap)) {
                clearBadFiles(SelfieImageLoader.ImageLoaderType.TEMP_RESOURCE, savedJpgFiles);

                LOG.warn("StickerSaver - fail to save :  saveToDiscCache JPG_RESOURCE endJpgURI");
                return false;
            }
            savedJpgFiles.add(saveInfo.endJpgURI);

            saveInfoList.add(saveInfo);

        }

        DBContainer dbContainer = new DBContainer();
        try {
            // Deleting first means the temp table only ever holds the most recent temp save;
            // finally closes the container even if either call throws.
            dbContainer.stickerTempDao.deleteAll();
            dbContainer.stickerTempDao.insert(saveInfoList);
        } finally {
            dbContainer.close();
        }

        return true;
    }

    /**
     * Same task setup as saveTempStickers, but the command also refreshes the gallery whether or
     * not the save succeeded. onResult logs a warning when the save failed or threw.
     */
    public static void saveNewStickers(final StickerSet stickerSet, final int screenWidth, final Context context,
            final OnStickerSaveCompleteListener listener) {

        final RawImageFileCacherExImpl fileCacher = FilteredBitmapMaker.getFileCacher();
        final String headShotItemName = HeadShotHelper.getCurrentHeadShotItemName();

        SimpleProgressAsyncTask stickerSaveTask = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {

                HandyProfiler profiler = new HandyProfiler(LOG);
                boolean result = save(stickerSet, screenWidth, context, fileCacher, headShotItemName);
                if (AppConfig.isDebug()) {
                    profiler.tockWithInfo("StickerSaver.saveNewStickers");
                }

                GalleryLoader.instance().refresh();

                return result;
            }

            @Override
            public void onResult(boolean isSuccess, Exception exception) {

                if (!isSuccess || exception != null) {
                    LOG.warn(exception);
                }

                if (listener != null) {
                    listener.onStickerSaveCompleted(isSuccess);
                }
            }
        });

        stickerSaveTask.setCancelable(false);
        stickerSaveTask.execute();
    }

    private static boolean save(StickerSet stickerSet, int screenWidth, Context context,
            RawImageFileCacherExImpl rawFileCacher, String headShotItemName) {
        StickerMaker stickerMaker = new StickerMaker();
        FilteredBitmapContainer bitmapContainer = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);

        // make SaveInfo
        List<SaveInfo> saveInfoList = new ArrayList<SaveInfo>();
        List<String> savedJpgFiles = new ArrayList<String>();
        List<String> savedPngFiles = new ArrayList<String>();
        Date date = new Date();

        // load temp save info if needed
        DBContainer dbContainer = new DBContainer();
        StickerDao stickerDao = dbContainer.stickerDao;
        StickerTempDao tempStickerDao = dbContainer.stickerTempDao;
        // Temp rows are read even when the set was not temp-saved; they are only used when
        // isTempSaved is true.
        List<StickerInfo> tempStickerInfoList = tempStickerDao.getList();

        for (JsonInfo jsonInfo : stickerSet.stickerList) {
            String stickerId = jsonInfo.stickerId;
            // make new save info
            StickerInfo foundStickerInfo = findGalleryItemInTempSavedList(stickerId, tempStickerInfoList);
            SaveInfo saveInfo = makeSaveInfo(stickerSet, jsonInfo, date, headShotItemName);

            // Reusing the temp SaveInfo keeps its stored URIs and date, so the permanent files get
            // the names chosen at temp-save time instead of new ones.
            if (stickerSet.isTempSaved && foundStickerInfo != null) {
                saveInfo = foundStickerInfo.getSaveInfo();
            }

            if (!savedJpgFiles.contains(saveInfo.faceJpgURI)) {
                Bitmap srcFaceBitmap = bitmapContainer.getFaceBitmap(jsonInfo.stickerType);
                Bitmap faceBitmap = srcFaceBitmap.copy(srcFaceBitmap.getConfig(), true);
                drawWhiteBackground(faceBitmap);

                if (!SelfieImageLoader.saveToDiscCache(SelfieImageLoader.ImageLoaderType.JPG_RESOURCE,
                        saveInfo.faceJpgURI, faceBitmap)) {

                    clearBadFiles(SelfieImageLoader.ImageLoaderType.JPG_RESOURCE, savedJpgFiles);

                    LOG.warn("StickerSaver - fail to save :  saveToDiscCache JPG_RESOURCE faceJpgURI");
                    // Each early return closes the container itself, because it was opened before
                    // the loop and the finally block is only reached after the loop.
                    dbContainer.close();
                    return false;
                }

                savedJpgFiles.add(saveInfo.faceJpgURI);
            }

            // make and save real image
            HandyProfiler profiler = new HandyProfiler(LOG);
            profiler.tick();
            StickerInfo stickerInfo = new StickerInfo(jsonInfo, saveInfo);
            // This edited image is both the source for the thumbnail and, after a background is
            // added, the final JPG.
            Bitmap editedBitmap = stickerMaker.makeEditedImage(context, stickerInfo, false, false);

            // The thumbnail side is a quarter of the screen width; for example 1080 gives 270
            // pixels.
            Bitmap thumbSquaredBitmap = stickerMaker.makeSquaredThumbEx(context, jsonInfo, screenWidth / 4,
                    rawFileCacher,
                    editedBitmap);

            profiler.tockWithDebug("stickerMaker.makeRoundedThumb");

            // An immutable copy is taken before the disc write, and this copy, not the written
            // bitmap, goes into the memory cache below at 160 by 160.
            Bitmap copiedThumbSquaredBitmap = thumbSquaredBitmap.copy(thumbSquaredBitmap.getConfig(), false);

            if (!SelfieImageLoader.saveToDiscCache(SelfieImageLoader.ImageLoaderType.PNG_RESOURCE,
                    saveInfo.thumbSquaredPngURI, thumbSquaredBitmap)) {

                clearBadFiles(SelfieImageLoader.ImageLoaderType.PNG_RESOURCE, savedPngFiles);

                LOG.warn("StickerSaver - fail to save :  saveToDiscCache PNG_RESOURCE thumbPngURI");
                dbContainer.close();
                return false;
            }

            savedPngFiles.add(saveInfo.thumbSquaredPngURI);
            SelfieImageLoader.saveToMemoryCache(SelfieImageLoader.ImageLoaderType.PNG_RESOURCE,
                    saveInfo.thumbSquaredPngURI, copiedThumbSquaredBitmap, new ImageSize(160, 160));

            profiler.tick();
            stickerMaker.addBackgroundForJpg(editedBitmap);
            profiler.tockWithDebug("stickerMaker.makeForJpg");
            // Unlike the other writes, the URI is recorded on success inside the branch; on
            // failure all JPGs from this run, faces included, are deleted.
            if (SelfieImageLoader.saveToDiscCache(SelfieImageLoader.ImageLoaderType.JPG_RESOURCE,
                    saveInfo.endJpgURI, editedBitmap)) {
                savedJpgFiles.add(saveInfo.endJpgURI);
            } else {
                clearBadFiles(SelfieImageLoader.ImageLoaderType.JPG_RESOURCE, savedJpgFiles);

                LOG.warn("StickerSaver - fail to save :  saveToDiscCache JPG_RESOURCE endJpgURI");
                dbContainer.close();
                return false;
            }

            saveInfoList.add(saveInfo);
        }

        try {
            // Rows are inserted only after every file was written, so a failure leaves no rows
            // pointing at missing files.
            stickerDao.insert(saveInfoList);
        } finally {
            dbContainer.close();
        }

        return true;
    }

    /**
     * Case-insensitive match on the stored sticker id; the first match wins and null means none,
     * for example on an empty list.
     */
    private static StickerInfo findGalleryItemInTempSavedList(String stickerId, List<StickerInfo> galleryItems) {
        StickerInfo found = null;
        for (StickerInfo stickInfo : galleryItems) {
            String stickerIdInfo = stickInfo.getSaveInfo().stickerId;
            if (stickerId.equalsIgnoreCase(stickerIdInfo)) {
                found = stickInfo;
                break;
            }
        }
        return found;
    }

    /**
     * DST_OVER paints white only underneath existing pixels, so transparent areas become white and
     * opaque areas keep their colour before the JPEG encode.
     */
    private static void drawWhiteBackground(Bitmap faceBitmap) {
        Canvas canvas = new Canvas(faceBitmap);
        Paint bgPaint = new Paint();
        bgPaint.setFilterBitmap(true);
        bgPaint.setAntiAlias(true);
        bgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        bgPaint.setColor(0xffffffff);
        canvas.drawPaint(bgPaint);
        bgPaint.setXfermode(null);
    }

    /**
     * The face URI is keyed by sticker type, so every sticker of one type in a set shares one face
     * file. The rounded thumbnail URI is left empty because no rounded thumbnail is produced here.
     */
    public static SaveInfo makeSaveInfo(StickerSet stickerSet, JsonInfo jsonInfo, Date date, String headShotItemName) {
        SaveInfo saveInfo = null;

        if (stickerSet.isHeadShotType()) {
            saveInfo = SaveInfo.obtainForHeadShot(stickerSet.stickerSetId, jsonInfo, headShotItemName);
        } else {
            saveInfo = SaveInfo.obtain(stickerSet.stickerSetId, jsonInfo);
        }

        saveInfo.skinColor = jsonInfo.skinColor;
        saveInfo.date = date;
        saveInfo.faceJpgURI = generateURI(date, URIType.FACE_BITMAP, stickerSet.stickerSetId, jsonInfo);
        saveInfo.thumbRoundedPngURI = "";
        saveInfo.thumbSquaredPngURI = generateURI(date, URIType.THUMB_SQUARE, stickerSet.stickerSetId, jsonInfo);
        saveInfo.endJpgURI = generateURI(date, URIType.END_JPG, stickerSet.stickerSetId, jsonInfo);

        FilteredBitmapContainer bitmapContainer = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);
        Bitmap loadedBitmap = bitmapContainer.getFaceBitmap(jsonInfo.stickerType);
        // The face is put into the JPG memory cache under its new URI only when the container
        // still holds a live bitmap; a null or recycled face is skipped without error.
        if (loadedBitmap != null && !loadedBitmap.isRecycled()) {
            Bitmap copiedBitmap = Bitmap.createBitmap(loadedBitmap);
            SelfieImageLoader.saveToMemoryCache(SelfieImageLoader.ImageLoaderType.JPG_RESOURCE,
                    saveInfo.faceJpgURI, copiedBitmap);
        }

        return saveInfo;
    }

    private static void clearBadFiles(SelfieImageLoader.ImageLoaderType imageLoaderType, List<String> savedFiles) {
        for (String fileUri : savedFiles) {
            SelfieImageLoader.removeFromDiscCache(imageLoaderType, fileUri);
        }
    }

    /**
     * A new SimpleDateFormat is built per call, and the English locale keeps the digits fixed. For
     * example, THUMB_SQUARE, set id s1 and sticker id k2 give "thumbSquare_s1_k2_" followed by the
     * formatted date with milliseconds.
     */
    public static String generateURI(Date date, URIType type, String stickerSetId, JsonInfo jsonInfo) {
        SimpleDateFormat dateformatYYYYMMDD =
                new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.ENGLISH);

        // face bitmaps are shared per sticker type, the other images are per sticker
        String uri =
                new StringBuilder(type.uri)
                        .append('_')
                        .append(stickerSetId)
                        .append('_')
                        .append(type == URIType.FACE_BITMAP ? (Object) jsonInfo.stickerType : (Object) jsonInfo.stickerId)
                        .append('_')
                        .append(dateformatYYYYMMDD.format(date))
                        .toString();

        return uri;
    }
}
