/*
 * Saves a sticker the user has just created. makeSaveInfo builds its StickerItemData with
 * timestamped URIs and puts copies of the face images in the memory cache. saveThumb then writes
 * each face, flattened onto white, as a JPG and the square thumbnail as a PNG to the image
 * loader's disc cache, and only after all writes succeed inserts the item into the DB and puts it
 * at the front of the shared item list. Face bitmaps are read from the FilteredBitmapContainer
 * singleton, so they must already be there for the sticker's type. Any failed disc write removes
 * that entry, closes the DB and returns false before anything is inserted.
 */
package com.linecorp.selfiecon.core.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.SkinColor;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.HYStickerDao430;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerSaver {

    private static final LogObject LOG = LogTag.LOG_CORE;

    public static boolean saveNewStickerSync(StickerModel stickerModel, Bitmap thumbSticker,
            List<CameraModel.TakenData> takenDataList) {
        // Runs on the caller's thread, including disc and DB I/O; the result is false when any
        // disc-cache write fails.
        return saveThumb(stickerModel, thumbSticker, takenDataList);
    }

    /**
     * Saves the face images and the square thumbnail of a sticker newly created by the user to the disc cache and
     * inserts its item data into the DB.
     * 
     * @param stickerModel
     * @param galleryThumb
     */

    private static boolean saveThumb(StickerModel stickerModel, Bitmap galleryThumb,
            List<CameraModel.TakenData> takenDataList) {
        FilteredBitmapContainer bitmapContainer = FilteredBitmapContainer.getInstance();
        Date date = new Date();
        boolean thumb = false;
        DBContainer dbContainer = new DBContainer();
        HYStickerDao430 HYStickerDao = dbContainer.hyStickerDao;

        StickerCoreData coreData = stickerModel.getCoreData();

        // The downloaded sticker JSON must be deserialized before getStickerJson(false) is read on
        // the next line.
        coreData.deserializeDownloadStickerJsonIfNeccesary(false);
        StickerJsonModel430 stickerJson = coreData.getStickerJson(false);
        // Uses one Date for every URI, so all faces and the thumbnail of this sticker share the
        // same timestamp.
        StickerItemData saveInfo = makeSaveInfo(coreData, date, takenDataList, thumb);
        stickerModel.setItemData(saveInfo);

        // One JPG is written per face in the JSON, each under the URI makeSaveInfo assigned to
        // that index.
        for (int i = 0; i < stickerJson.getFaceCount(); i++) {
            Bitmap containerFaceBitmap = bitmapContainer.getFaceBitmap(stickerJson.stickerType, thumb, i);

            // A mutable copy is needed so the white background can be drawn without changing the
            // container's bitmap.
            Bitmap faceBitmap = containerFaceBitmap.copy(containerFaceBitmap.getConfig(), true);
            drawWhiteBackground(faceBitmap);

            if (SelficonImageLoader.saveToDiscCache(ImageLoaderType.JPG_RESOURCE,
                    saveInfo.getItemFaceData(i).getFaceJpgURI(), faceBitmap) == false) {
                SelficonImageLoader.removeFromDiscCache(ImageLoaderType.JPG_RESOURCE,
                        saveInfo.getItemFaceData(i).getFaceJpgURI());
                LOG.warn("StickerSaver - fail to save :  saveToDiscCache JPG_RESOURCE faceJpgURI");
                // Each early return closes the DB itself, since only the insert below sits inside
                // try/finally.
                dbContainer.close();
                return false;
            }
        }
        HandyProfiler profiler = new HandyProfiler(LOG);
        profiler.tick();

        // save square thumb
        Bitmap endJpg = galleryThumb.copy(galleryThumb.getConfig(), false);

        // The disc cache gets the immutable copy, while the original galleryThumb is put in the
        // memory cache below at 160x160.
        if (!SelficonImageLoader.saveToDiscCache(ImageLoaderType.PNG_RESOURCE, saveInfo.thumbSquaredPngURI, endJpg)) {
            SelficonImageLoader.removeFromDiscCache(ImageLoaderType.PNG_RESOURCE, saveInfo.thumbSquaredPngURI);
            LOG.warn("StickerSaver - fail to save :  saveToDiscCache PNG_RESOURCE thumbPngURI");
            dbContainer.close();
            return false;
        }

        SelficonImageLoader.saveToMemoryCache(ImageLoaderType.PNG_RESOURCE, saveInfo.thumbSquaredPngURI,
                galleryThumb, new ImageSize(160, 160));

        try {
            // The row id returned by insert is stored on the item before it goes to index 0 of the
            // shared list, and syncItemDataIndex runs after that insertion; the finally block
            // closes the DB even if insert throws.
            saveInfo.id = HYStickerDao.insert(saveInfo);

            StickerModelContainer.getInstance().itemDataList.add(0, saveInfo);
            StickerModelContainer.getInstance().syncItemDataIndex();
        } finally {
            dbContainer.close();
        }
        return true;
    }

    private static StickerItemData makeSaveInfo(StickerCoreData coreData, Date date,
            List<CameraModel.TakenData> takenDataList, boolean thumb) {
        StickerJsonModel430 stickerJson = coreData.getStickerJson(thumb);

        // Face data is created from the thumb-variant JSON chosen by the thumb flag, which
        // saveThumb passes as false.
        StickerItemData saveInfo = StickerItemData.obtain(stickerJson);

        for (int i = 0; i < coreData.getFaceCount(); i++) {
        	// Head shots copy the hair and face item names from takenDataList at the same index,
        	// so that list needs an entry for every face; fixed head shots use "fixed_01" for
        	// both, and other kinds leave them unchanged.
        	if (coreData.isHeadShot()) {
                saveInfo.getItemFaceData(i).headShotHairItemName = takenDataList.get(i).hairItem.name;
                saveInfo.getItemFaceData(i).headShotFaceItemName = takenDataList.get(i).faceItem.name;
        	} else if (coreData.isFixedHeadShot()) {
                String fixedShapeName = "fixed_01";
                saveInfo.getItemFaceData(i).headShotHairItemName = fixedShapeName;
                saveInfo.getItemFaceData(i).headShotFaceItemName = fixedShapeName;
        	}
            saveInfo.getItemFaceData(i).skinColor = new SkinColor(stickerJson.getSkinColor(i));

            // The face URI ends in "_<i>", so faces taken at the same moment still get distinct
            // keys.
            saveInfo.getItemFaceData(i).setFaceJpgURI(generateURI(date, URIType.FACE_BITMAP, stickerJson, i));
            FilteredBitmapContainer bitmapContainer = FilteredBitmapContainer.getInstance();
            Bitmap faceBitmap = bitmapContainer.getFaceBitmap(stickerJson.stickerType, thumb, i);
            // A recycled or missing face is skipped here; a copy made with createBitmap is cached
            // so the container can reuse its own bitmap.
            if (faceBitmap != null && faceBitmap.isRecycled() == false) {
                Bitmap newFaceBitmap = Bitmap.createBitmap(faceBitmap);
                SelficonImageLoader.saveToMemoryCache(ImageLoaderType.JPG_RESOURCE,
                        saveInfo.getItemFaceData(i).getFaceJpgURI(), newFaceBitmap);
            }
        }
        saveInfo.date = date;
        saveInfo.thumbSquaredPngURI = generateURI(date, URIType.THUMB_SQUARE, stickerJson);
        // No separate end image is stored; endJpgURI points at the square thumbnail PNG.
        saveInfo.endJpgURI = saveInfo.thumbSquaredPngURI;

        return saveInfo;
    }

    /**
     * DST_OVER paints only behind existing pixels, so transparent areas become white while opaque
     * ones keep their colour, which matters because the result is saved as a JPG with no alpha.
     */
    private static void drawWhiteBackground(Bitmap faceBitmap) {
        Canvas canvas = new Canvas(faceBitmap);
        Paint paint = new Paint();

        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paint.setColor(Color.WHITE);
        canvas.drawPaint(paint);
        paint.setXfermode(null);
    }

    public static enum URIType {
        /**
         * Each uri string becomes the prefix of the keys built by generateURI.
         */
        FACE_BITMAP("face"), THUMB("thumb"), THUMB_SQUARE("thumbSquare"), END_JPG("endjpg");
        public String uri;

        URIType(String uri) {
            this.uri = uri;
        }
    }

    public static String generateURI(Date date, URIType type, StickerJsonModel430 stickerJson) {
        // Key is <prefix>_<id>_<yyyy-MM-dd_HH-mm-ss.SSS>, where FACE_BITMAP uses the sticker type
        // and every other type uses the sticker id; Locale.ENGLISH keeps the digits ASCII whatever
        // the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.ENGLISH);

        return new StringBuilder().append(type.uri)
                .append('_')
                .append((type == URIType.FACE_BITMAP) ? stickerJson.stickerType : stickerJson.stickerId)
                .append('_')
                .append(formatter.format(date)).toString();
    }

    public static String generateURI(Date date, URIType type, StickerJsonModel430 stickerJson, int index) {
        // Same key as the three-argument overload with "_<index>" appended, e.g.
        // "face_<type>_<timestamp>_1" for the second face.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.ENGLISH);

        return new StringBuilder().append(type.uri)
                .append('_')
                .append((type == URIType.FACE_BITMAP) ? stickerJson.stickerType : stickerJson.stickerId)
                .append('_')
                .append(formatter.format(date))
                .append('_')
                .append(index).toString();
    }

    public static String generateURI(URIType type, String stickerId) {
        // Stamps the current time and always uses the given id, even for FACE_BITMAP.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.ENGLISH);
        Date date = new Date();

        return new StringBuilder().append(type.uri)
                .append('_')
                .append(stickerId)
                .append('_')
                .append(formatter.format(date)).toString();
    }
}
