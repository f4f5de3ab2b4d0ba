/*
 * Writes bitmaps as JPEG files on background tasks and reports each outcome through an
 * OnSaveCompletedListener callback. Saves meant for the gallery first check that external storage
 * is mounted, compress at quality 100 and recycle the bitmap; when compression succeeds they
 * register the file with MediaStore and broadcast a new-picture intent. File names are built from
 * getPath, generateDate and generateSaveFileName, which adds a numeric suffix until the name is
 * unused. Batch export renders each StickerInfo through StickerMaker and saves it synchronously
 * inside one background task, stopping on the first failure or once cancelSaveToExternal has been
 * called.
 */
package com.linecorp.lineselfie.android.helper.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.controller.StickerMaker;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.HandyProfiler;
import com.linecorp.lineselfie.android.helper.SimpleProgressAsyncTask;
import com.linecorp.lineselfie.android.model.JsonInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;

public class SaveUtils {

    private static final LogObject LOG = new LogObject(SaveUtils.class.getSimpleName());
    /**
     * Shared by every task this instance starts; tick and tock bracket the file write being timed.
     */
    private HandyProfiler profiler = new HandyProfiler(LOG);
    private Context context;
    /**
     * Set by cancelSaveToExternal and read by the batch loop in saveToExternal(List, ...), which
     * clears it when it stops.
     */
    private boolean cancelSaveToExternal = false;

    public SaveUtils(Context context) {
        this.context = context;
    }

    /**
     * Inserts a MediaStore image row whose DATA column holds the already written file path, so the
     * gallery can find the file. It returns the new content Uri, which ContentResolver.insert may
     * return as null.
     */
    private static Uri registerAlbum(Context context, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, fileName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return result;
    }

    private static Uri registerAtGallery(Context context, String fileName) {
        Uri imagePathUri = registerAlbum(context, fileName);
        // The broadcast carries the content Uri from the insert so that receivers can pick up the
        // new picture.
        Intent intent = new Intent("android.hardware.action.NEW_PICTURE"); //$NON-NLS-1$
        Uri uri = imagePathUri;
        intent.setData(uri);
        context.sendBroadcast(intent);
        return uri;
    }

    public interface OnSaveCompletedListener {
        void onSaveCompleted(boolean success);
    }

    /**
     * Returns the target file name at once while the write continues in the background, so the
     * file may not exist yet when this returns; the listener learns the result later.
     */
    public String saveCache(final Bitmap bitmap, final String path,
            String stickerId, final OnSaveCompletedListener listener) {
        // 保存先
        final String date = generateDate();
        // The unique name is fixed here on the calling thread, so the returned string and the file
        // that gets written always match.
        final String fileName = generateSaveFileName(path, stickerId, date);
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public void onResult(boolean result, Exception exception) {
                if (listener != null) {
                    listener.onSaveCompleted(result);
                }
            }

            @Override
            public boolean executeExceptionSafely() throws Exception {
                profiler.tick();
                FileOutputStream out = null;
                try {
                    try {
                        out = new FileOutputStream(fileName);

                        // The bitmap is recycled right after compress, so callers must not draw or
                        // reuse it after passing it in; save and saveSync do the same.
                        boolean ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        BitmapRecycler.recycleSafely(bitmap);

                        LOG.debug("save:fileName = " + fileName + ", ret = " + ret);
                    } catch (Exception e) {
                        LOG.error(e.getMessage());

                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                } catch (IOException e) {
                    LOG.warn(e.getMessage());
                }
                profiler.tock();
                return true;
            }
        }).execute();

        return fileName;
    }

    /**
     * Copies filePath byte for byte to copyFilePath on a background task, creating or truncating
     * the target file, and reports the result to the listener.
     */
    public static void copyShareTempFile(final String filePath,
            final String copyFilePath, final OnSaveCompletedListener listener) {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public void onResult(boolean result, Exception exception) {
                if (listener != null) {
                    listener.onSaveCompleted(result);
                }
            }

            @Override
            public boolean executeExceptionSafely() throws Exception {
                File file = new File(filePath);
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    try {
                        fis = new FileInputStream(file);
                        fos = new FileOutputStream(copyFilePath);

                        int readCount;
                        byte[] buffer = new byte[1024];
                        // read returns -1 only at end of file; writing readCount bytes rather than
                        // the whole buffer keeps the last partial chunk from adding stale bytes.
                        while ((readCount = fis.read(buffer, 0, 1024)) != -1) {
                            fos.write(buffer, 0, readCount);
                        }
                    } catch (Exception e) {
                        LOG.error(e.getMessage());
                        // The finally block still closes both streams before false reaches the
                        // listener.
                        return false;
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        if (fis != null) {
                            fis.close();
                        }
                    }
                } catch (IOException e) {
                    LOG.warn(e.getMessage());
                }
                return true;
            };
        }).execute();
    }

    /**
     * fileName is the full target path and is used as given, without the uniqueness check that
     * generateSaveFileName performs.
     */
    public void save(final Bitmap bitmap,
            final String path,
            final String fileName,
            final OnSaveCompletedListener listener) {
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                String state = Environment.getExternalStorageState();
                // Without mounted storage nothing is written; a toast is shown and false reaches
                // the listener.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    profiler.tick();
                    boolean saved = false;
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(fileName);
                        boolean ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        BitmapRecycler.recycleSafely(bitmap);

                        LOG.debug("save:fileName = " + fileName + ", ret = " + ret);

                        // Registration happens only after a successful compress, so the gallery is
                        // never told about a file that failed to encode.
                        if (ret) {
                            registerAtGallery(context, fileName);
                        }
                        // saved stays false when opening the stream or compressing throws, so the
                        // listener then receives false.
                        saved = ret;
                    } catch (Exception e) {
                        LOG.error(e.getMessage());
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignore) {
                                LOG.warn(ignore.getMessage());
                            }
                        }
                    }
                    profiler.tock();
                    return saved;
                }
                CustomToastHelper.showNotifyToast(R.string.resource_bitmap_save_failed);
                return false;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (listener != null) {
                    listener.onSaveCompleted(result);
                }
            }
        });
        task.execute();
    }

    /**
     * Blocking variant for use inside an already running background task. It returns compress's
     * result, or false when storage is unmounted or any exception is thrown.
     */
    private static boolean saveSync(Context context,
            Bitmap bitmap,
            final String path,
            final String fileName) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fileName);
                boolean ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                BitmapRecycler.recycleSafely(bitmap);

                LOG.debug("save:fileName = " + fileName + ", ret = " + ret);

                if (ret) {
                    registerAtGallery(context, fileName);
                }
                return ret;
            } catch (Exception e) {
                LOG.error(e.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignore) {
                        LOG.warn(ignore.getMessage());
                    }
                }
            }
        } else {
            CustomToastHelper.showNotifyToast(R.string.resource_bitmap_save_failed);
        }
        return false;
    }

    /**
     * Batch exports also receive onProgress with the number of stickers saved so far.
     */
    public interface SaveListener extends OnSaveCompletedListener {
        void onProgress(int progress);
    }

    public void cancelSaveToExternal() {
        this.cancelSaveToExternal = true;
    }

    /**
     * All files in one batch share a single date string, so stickers with the same id get
     * suffixes. For example, two stickers with id "a" become a_D.jpg and then a_D_1.jpg, because
     * the first file already exists when the second is named.
     */
    public void saveToExternal(final List<StickerInfo> list, final SaveListener listener) {
        final StickerMaker stickerMaker = new StickerMaker();
        final String path = getPath();
        final String date = generateDate();
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // 保存開始
                boolean result = true;
                final int size = list.size();
                for (int i = 0; i < size; i++) {
                    // Cancel進捗通知を見て中止
                    if (cancelSaveToExternal) {
                        // 中断フラグをクリア
                        cancelSaveToExternal = false;
                        break;
                    }
                    StickerInfo stickerInfo = list.get(i);
                    String fileName = generateSaveFileName(path, stickerInfo.getJsonInfo().stickerId, date);
                    Bitmap bitmap = stickerMaker.makeEditedImage(context, stickerInfo, true, true);
                    result = saveSync(context, bitmap, path, fileName);
                    if (!result) {
                        break;
                    }
                    // The count reports finished items: after the third sticker is saved the
                    // listener receives 3.
                    listener.onProgress(i + 1);
                }
                return result;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // The listener is called without a null check here, so callers of both
                // saveToExternal overloads must pass one.
                listener.onSaveCompleted(result);
            }
        }).execute();
    }

    /**
     * Exports a single sticker. Its date is generated inside the task, at the moment of saving.
     */
    public void saveToExternal(final StickerInfo stickerInfo, final OnSaveCompletedListener listener) {
        final JsonInfo jsonInfo = stickerInfo.getJsonInfo();
        final String path = getPath();
        final StickerMaker stickerMaker = new StickerMaker();
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                String fileName = generateSaveFileName(path, jsonInfo.stickerId, generateDate());
                Bitmap bitmap = stickerMaker.makeEditedImage(context, stickerInfo, true, true);
                return saveSync(context, bitmap, path, fileName);
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                listener.onSaveCompleted(result);
            }
        }).execute();
    }

    /**
     * Makes sure the folder exists under the external storage root; mkdir returns false for an
     * existing folder, so repeated calls are harmless.
     */
    public static String getPath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LineSeifieSticker";
        File file = new File(path);
        file.mkdir();
        return path;
    }

    public static String generateDate() {
        Date date = new Date();
        // Locale.ENGLISH keeps the digits ASCII on any device locale. With one-second resolution,
        // saves in the same second collide, which generateSaveFileName resolves.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        String strDate = simpleDateFormat.format(date);
        return strDate;
    }

    /**
     * Example: if p/s_D.jpg exists, ".jpg" becomes "_1.jpg"; if p/s_D_1.jpg also exists, "_1.jpg"
     * becomes "_2.jpg", and so on until a free name is found.
     */
    public static String generateSaveFileName(String path, String stickerId, String date) {
        String fileName = path + "/" + stickerId + "_" + date + ".jpg";
        File tempFile = new File(fileName);
        int i = 0;
        while (tempFile.exists()) {
            LOG.debug("same file exists!");
            String replace;
            // Replacing only the suffix added on the previous pass turns _1.jpg into _2.jpg
            // instead of stacking suffixes.
            String replacement = "_" + (i + 1) + ".jpg";
            if (i > 0) {
                replace = "_" + i + ".jpg";
            } else {
                replace = ".jpg";
            }
            fileName = fileName.replace(replace, replacement);
            tempFile = new File(fileName);
            i++;
        }
        return fileName;
    }
}
