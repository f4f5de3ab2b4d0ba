/*
 * Writes sticker bitmaps to disk as JPEG or PNG and reports the outcome through listener
 * callbacks. The external save methods create a unique file name under getPath() with
 * generateDate() and generateSaveFileName(), compress the bitmap through saveSync(), and register
 * the file with the media store so it shows in the gallery. Share files go to a "share" folder
 * under the app files directory, which saveTempShareFile empties first, and copyShareTempFile
 * copies a file byte for byte. Most work runs inside HandyAsyncTaskEx commands, which report
 * through onResult. One instance shares its context, profiler and cancel flag across these calls.
 */
package com.linecorp.selfiecon.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.concurrent.SimpleProgressAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.PlatformUtils;

public class SaveUtils {

    private static final LogObject LOG = new LogObject("SaveUtils");

    /**
     * Used for content resolver access and broadcasts; error dialogs and snackbars appear only
     * when it is an Activity.
     */
    private Context context;
    /**
     * Timed with tick()/tock() around each write; calls on the same instance share this one
     * profiler.
     */
    private HandyProfiler profiler = new HandyProfiler(LOG);
    /**
     * Set by cancelSaveToExternal() and read between stickers by the list overload of
     * saveToExternal, which clears it again once it stops, so a later batch starts uncancelled.
     */
    private boolean cancelSaveToExternal = false;

    public interface OnSaveCompletedListener {
        void onSaveCompleted(boolean result);
    }
    
    /**
     * Adds per-item progress for batch saves; onProgress receives the count of stickers saved so
     * far, starting at 1.
     */
    public interface SaveListener extends  OnSaveCompletedListener {

        void onProgress(int progress);
    }

    /**
     * Either path can be null: the watermark path is set only when a watermark was requested, and
     * neither is set if the work fails before that point.
     */
    public interface OnSaveTempFileListner {
        void onSaveTempCompleted(boolean result, String stickerPath, String stickerWithWatermarkPath);
    }

    public SaveUtils(Context context) {
        super();
        this.context = context;
    }

    /**
     * Registers the image file in the media store.
     */
    private static Uri registerAlbum(Context context, String destinationPath) {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, destinationPath);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return uri;
    }

    /**
     * Inserts a JPEG row whose DATA column is destinationPath, then broadcasts ACTION_NEW_PICTURE
     * with the returned content URI so gallery apps can pick up the file.
     */
    private static Uri registerAtGallery(Context context, String destinationPath) {
        Uri uri = registerAlbum(context, destinationPath);
        context.sendBroadcast(new Intent(android.hardware.Camera.ACTION_NEW_PICTURE, uri));
        return uri;
    }

    /**
     * Builds share files from a copy of stickerBitmap: first with the sticker background only,
     * then, if asked, with a watermark drawn over the same canvas. Both paths are passed to
     * listener once the task ends.
     */
    public void saveTempShareFile(final Bitmap stickerBitmap, final StickerModel info, final boolean
            exportWithWatermark, final OnSaveTempFileListner listener) {

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            static final String EXTERNAL_FILES_DIR_EXCEPTION = "External File Directory returns null";

            File externalFilesDir;

            String path;

            String stickerFilePath;

            String stickerWithWatermarkFilePath;

            @Override
            public boolean executeExceptionSafely() throws Exception {

                profiler.tick();

                externalFilesDir = PlatformUtils.getFilesDirIntelligently();

                if (externalFilesDir == null) {
                    throw new Exception(EXTERNAL_FILES_DIR_EXCEPTION);
                }

                // Every call uses the same folder, so each call removes the share files left by
                // the one before.
                path = externalFilesDir.getPath() + "/share";

                // create the share directory with a .nomedia directory inside
                File nomediaFile = new File(path + "/.nomedia");
                nomediaFile.mkdirs();

                // clean origin files
                File d = new File(path);
                // listFiles returns null when the folder cannot be listed, which the check below
                // skips.
                File deleteFiles[] = d.listFiles();
                if (deleteFiles != null) {
                    for (File dFile : deleteFiles) {
                        dFile.delete();
                    }
                }

                // save sticker background result
                StickerMaker maker = new StickerMaker();
                // A mutable copy is needed because Canvas draws into its bitmap; the caller's
                // stickerBitmap is left unchanged.
                Bitmap workingBitmap = stickerBitmap.copy(stickerBitmap.getConfig(), true);
                Canvas canvasWithStickerBg = new Canvas(workingBitmap);

                maker.drawBackground(canvasWithStickerBg);
                // Written before the watermark is drawn; drawing first would put the watermark
                // into both files.
                stickerFilePath = saveCache(workingBitmap, path, info.stickerId, false);

                // save with watermark
                if (exportWithWatermark) {
                    maker.drawWaterMark(canvasWithStickerBg);
                    // Same folder, id and second as the first file, so generateSaveFileName finds
                    // that file and appends "_1", giving a separate file.
                    stickerWithWatermarkFilePath = saveCache(workingBitmap, path, info.stickerId, false);
                }

                profiler.tockWithDebug("Save temp File completed");

                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (e != null) {
                    LOG.error(e);

                    // Missing storage gets its own message; every other exception, or a false
                    // result, shows the generic temporary error.
                    if (e.getMessage() == EXTERNAL_FILES_DIR_EXCEPTION) {
                        onInitFailed(R.string.resource_bitmap_save_failed);
                    } else {
                        onInitFailed(R.string.temporary_error);
                    }
                } else if (!result) {
                    onInitFailed(R.string.temporary_error);
                }

                if(listener != null){
                    listener.onSaveTempCompleted(result, stickerFilePath, stickerWithWatermarkFilePath);
                }
            }

        }).execute();

    }

    /**
     * Shows an error dialog whose confirm button finishes the Activity; when context is not an
     * Activity nothing is shown.
     */
    private void onInitFailed(int resId) {
        if (context instanceof Activity) {

            CustomAlertDialog.show((Activity) context,
                    resId, R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) context).finish();
                        }
                    });
        }
    }

    /**
     * Writes bitmap as a quality-100 JPEG named fileName_date.jpg inside path and returns that
     * full path. Write errors are only logged, so the returned path may name a missing or partial
     * file.
     */
    public String saveCache(Bitmap bitmap, String path, String fileName, boolean recyle) {
        String destinationPath = generateDate();
        String file = generateSaveFileName(path, fileName, destinationPath);
        profiler.tick();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            LOG.debug("save:fileName = " + file + ", ret = " + ret);
        } catch (Exception e) {
            LOG.error(e.getMessage());

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ig) {
                    LOG.warn(ig.getMessage());
                }
            }
        }

        profiler.tock();
        return file;
    }

    /**
     * Runs saveCache in the background; because saveCache logs and does not rethrow, listener gets
     * true even when the write failed.
     */
    public void saveCacheAsync(final Bitmap bitmap, final String path,
            final String fileName,
            final OnSaveCompletedListener listener,
            final boolean recyle) {

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {

                saveCache(bitmap, path, fileName, recyle);
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {

                if (listener != null) {
                    listener.onSaveCompleted(result);
                }
            }

        }).execute();
    }

    /**
     * Copies filePath to copyFilePath in 1024-byte chunks until read returns -1. Any exception is
     * logged and reported as false instead of being thrown to the task.
     */
    public static void copyShareTempFile(final String filePath, final String copyFilePath, final OnSaveCompletedListener listener) {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                File oFile = new File(filePath);

                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(oFile);
                    fos = new FileOutputStream(copyFilePath);

                    int read;
                    byte buf[] = new byte[1024];

                    while(true) {
                        read = fis.read(buf, 0, buf.length);

                        if (read == -1) break;

                        fos.write(buf, 0, read);
                    }
                    return true;
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                    return false;
                } finally {
                    // The output is closed before the input, and each close has its own try, so a
                    // failure in one still closes the other.
                    if (fos != null) {
                        try {fos.close();} catch (IOException ig){LOG.warn(ig.getMessage());}
                    }

                    if (fis != null) {
                        try {fis.close();} catch (IOException ig){LOG.warn(ig.getMessage());}
                    }
                }
            }

            @Override
            public void onResult(boolean result, Exception e) {

                if (listener != null) {
                    listener.onSaveCompleted(result);
                }
            }

        }).execute();
    }

    /**
     * Writes bitmap as a quality-100 JPEG to fileName, which must be a full path, and adds it to
     * the gallery only if compress succeeds. The result is false when external storage is not
     * mounted or the write fails.
     */
    public void save(final Bitmap bitmap, final String destinationPath, final String fileName, final OnSaveCompletedListener listener) {

        SimpleProgressAsyncTask spt = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                boolean result = true;
                String storageState = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(storageState)) {

                    result = false;
                    if (context instanceof Activity) {
                        CustomSnackBarHelper.showError((Activity) context, R.string.resource_bitmap_save_failed);
                    }
                } else {
                    profiler.tick();
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(fileName);

                        boolean ret = bitmap.compress(
                                Bitmap.CompressFormat.JPEG, 100, out); // saves the image as jpeg
                        LOG.debug("save:fileName = " + fileName + ", ret = " + ret);
                        result = ret;
                        if (ret) {
                            registerAtGallery(context, fileName);
                        }
                    } catch (Exception e) {
                        LOG.error(e.getMessage());
                        result = false;
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ig) {
                                LOG.warn(ig.getMessage());
                            }
                        }
                    }

                    profiler.tock();
                }
                return result;
            }

            @Override
            public void onResult(boolean result, Exception e) {

                if (listener != null) {
                    listener.onSaveCompleted(result);
                }
            }

        });
        spt.execute();
    }

    /**
     * Shared by the saveToExternal methods: compresses at quality 100 in the chosen format,
     * registers the file on success, and returns false on unmounted storage or any exception.
     */
    private static boolean saveSync(final Context context, Bitmap bitmap, String destinationPath, String fileName, SaveFileFormat exportFileFormat) {
        boolean result = false;
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {

            if (context instanceof Activity) {
                CustomSnackBarHelper.showError((Activity) context, R.string.resource_bitmap_save_failed);
            }
        } else {

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fileName);
                boolean ret = bitmap.compress(exportFileFormat.compressFormat, 100, out);

                LOG.debug("save:fileName = " + fileName + ", ret = " + ret);
                if (ret) {
                    registerAtGallery(context, fileName);
                }
                // Returning from inside try still runs finally, so the stream is closed before the
                // value reaches the caller.
                return ret;

            } catch (Exception e) {
                LOG.error(e.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ig) {
                        LOG.warn(ig.getMessage());
                    }
                }
            }
        }

        return result;
    }

    public void cancelSaveToExternal(){
        this.cancelSaveToExternal = true;
    }

    /**
     * Saves each sticker in order as a JPEG under getPath(), all with one timestamp captured
     * before the task starts. It stops and reports false at the first failed save. listener must
     * not be null, because it is called without a check.
     */
    public void saveToExternal(final List<StickerModel> infoList,
            final SaveListener listener) {
        final StickerMaker maker = new StickerMaker();
        final String dirPath = getPath();
        final String destinationPath = generateDate();

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                int size = infoList.size();
                for (int i = 0; i < size; i++) {
                    if(cancelSaveToExternal) {
                        cancelSaveToExternal = false;
                        break;
                    }

                    final StickerModel info = infoList.get(i);
                    // Stickers sharing an id and the shared timestamp get the suffixes _1, _2 and
                    // so on from generateSaveFileName.
                    String fileName = generateSaveFileName(dirPath, info.getCoreData().stickerId, destinationPath);

                    Bitmap exportBitmap = maker.makeBig(info, true, true);
                    if(!saveSync(context, exportBitmap, dirPath, fileName, SaveFileFormat.JPEG)) {
                        return false;
                    }

                    listener.onProgress(i + 1);
                    // Runs after each sticker so the cached filtered bitmaps do not build up over
                    // the batch.
                    FilteredBitmapContainer.getInstance().clear();
                }

                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                LOG.error(e);
                listener.onSaveCompleted(result);
            }

        }).execute();
    }


    /**
     * Only JPEG passes true for the two makeBig flags; PNG passes false for both. The timestamp is
     * taken when the task runs.
     */
    public void saveToExternal(final StickerModel stickerInfo,
            final OnSaveCompletedListener listener, final SaveFileFormat exportFileFormat) {
        final StickerMaker maker = new StickerMaker();
        final StickerCoreData jsonInfo = stickerInfo.getCoreData();
        final String dirPath = getPath();

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public void onResult(boolean result, Exception e) {

                if (listener != null) {
                    listener.onSaveCompleted(result);
                }
            }

            @Override
            public boolean executeExceptionSafely() throws Exception {
                String fileName = generateSaveFileName(dirPath, jsonInfo.stickerId, generateDate(), exportFileFormat);

                boolean isFitToBackground = (exportFileFormat == SaveFileFormat.JPEG) ? true : false;
                Bitmap exportBitmap = maker
                        .makeBig(stickerInfo, isFitToBackground, isFitToBackground);

                boolean result = saveSync(context, exportBitmap, dirPath, fileName, exportFileFormat);
                return result;
            }

        }).execute();
    }

    public void saveToExternal(final StickerModel stickerInfo, final OnSaveCompletedListener listener) {

        saveToExternal(stickerInfo, listener, SaveFileFormat.JPEG);

    }

    /**
     * Uses the external storage root, or the internal files dir when that root is missing, and
     * returns root + "/ycon". The path is returned whether or not the rename or mkdir succeeds.
     */
    public static String getPath() {
        String sdcard = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        File externalDir = new File(sdcard);
        if (!externalDir.exists()) {
            sdcard = PlatformUtils.getInternalFilesDir().getAbsolutePath();
        }
        String path = sdcard + "/ycon";
        File dir = new File(path);
        // change folder name
        File oldDir = new File(sdcard + "/LineSeifieSticker"); // old directory
                                                               // name
        if (oldDir.exists()) {
            // If a LineSeifieSticker folder exists, it is renamed to ycon so its files stay
            // reachable; otherwise ycon is created, and mkdir does nothing when ycon already
            // exists.
            oldDir.renameTo(dir);
        } else {
            dir.mkdir();
        }

        return path;
    }

    /**
     * Second resolution, so two saves in the same second get the same stamp and depend on the
     * collision suffix. The fixed locale stops the device locale from changing the name.
     */
    public static String generateDate() {

        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        return sdf.format(now);
    }

    /**
     * Adds a numeric suffix until the name is free. Example: if dir/abc_D.png exists, loop 0
     * replaces ".png" with "_1.png"; if that also exists, loop 1 replaces "_1.png" with "_2.png".
     * String.replace changes every match in the whole path, not only the ending.
     */
    public static String generateSaveFileName(String dirPath, String stickerId, String date, SaveFileFormat saveFileFormat) {
        String filePath = dirPath + "/" + stickerId + "_" + date + saveFileFormat.extension;
        File saveFile = new File(filePath);
        int loop = 0;
        while (saveFile.exists()) {
            LOG.debug("same file exists!");
            String replaceStr = saveFileFormat.extension;
            if (loop > 0) {
                replaceStr = "_" + loop + saveFileFormat.extension;
            }
            loop++;
            filePath = filePath.replace(replaceStr, "_" + loop + saveFileFormat.extension);
            saveFile = new File(filePath);
        }
        return filePath;
    }

    /**
     * Same collision handling as the overload above, with the extension fixed to ".jpg".
     */
    public static String generateSaveFileName(String dirPath, String stickerId, String date) {
        String filePath = dirPath + "/" + stickerId + "_" + date + ".jpg";
        File saveFile = new File(filePath);
        int loop = 0;
        while (saveFile.exists()) {
            LOG.debug("same file exists!");
            String replaceStr = ".jpg";
            if (loop > 0) {
                replaceStr = "_" + loop + ".jpg";
            }
            loop++;
            filePath = filePath.replace(replaceStr, "_" + loop + ".jpg");
            saveFile = new File(filePath);
        }
        return filePath;
    }

    /**
     * Links each file extension to the Bitmap compress format; the quality value 100 used by
     * saveSync is ignored for PNG.
     */
    public enum SaveFileFormat {
        PNG(".png", Bitmap.CompressFormat.PNG), JPEG(".jpg", Bitmap.CompressFormat.JPEG);

        public final String extension;
        public final Bitmap.CompressFormat compressFormat;

        SaveFileFormat(String extension, Bitmap.CompressFormat compressFormat) {
            this.extension = extension;
            this.compressFormat = compressFormat;
        }
    }

}
