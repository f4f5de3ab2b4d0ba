/*
 * Keeps a capped on-disk history of captured photos and mirrors it into the GalleryModel. Each
 * history entry is a full JPEG plus a face-cropped JPEG whose names share one timestamp. Loading
 * lists the storage folder and splits files into full images and face crops by the "_face" suffix.
 * It sorts both lists newest first, pairs them by index and trims to 28 entries, deleting the rest
 * from disk. New pairs are written off the main thread by addNewFaceHistorySync, and
 * updateFaceHistoryFile renames a pair to a fresh timestamp and moves it to the front of the model
 * list. Deleting from the UI goes through a confirm dialog and a shrink animation, then removes
 * the files, posts to the EventBus and notifies the GalleryController.
 */
package com.linecorp.selfiecon.camera.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.camera.model.FaceInfo;
import com.linecorp.selfiecon.camera.model.GalleryModel;
import com.linecorp.selfiecon.camera.model.GalleryModel.HistoryItem;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.annotation.NotMainThread;
import com.linecorp.selfiecon.infra.eventbus.EventBusType.DeleteHistoryItemEvent;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.anim.EndAnimationListener;
import com.linecorp.selfiecon.utils.anim.ScaleAnimationUtils;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.graphic.BitmapUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.PlatformUtils;

public class GalleryHistoryController {
    protected static final LogObject LOG = LogTag.LOG_CAMERA;
    /**
     * GalleryHistory item의 저장 위치
     */
    private static final String DISK_FILE_PATH_FOR_HISTORY = "galleryhistory";

    /**
     * History List에 보이기위한 최대 Face 개수
     */
    private static final int MAX_HISTORY_FACE_IMAGE_COUNT = 28;

    // SimpleDateFormat for file name generate
    private final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss.SSS";
    /**
     * Full names take the form storagePath + "/face_history_" + timestamp + ".jpg", and a face
     * crop inserts FACE_POST_FIX before the extension. Because the timestamp format is zero-padded
     * with its most significant field first, string order of the names follows capture time.
     */
    private final String FACE_HISTORY_PREFIX = "/face_history_";
    private final String JPG_FILE = ".jpg";
    /**
     * Any listed file whose path contains this text is treated as a face crop, and
     * getThumbFileName derives a crop path by inserting it before the extension.
     */
    private final String FACE_POST_FIX = "_face";

    private final Activity owner;
    private final GalleryModel model;
    private final GalleryController galleryController;

    /**
     * Absolute history folder, fixed in the constructor; every generated name and every loaded
     * path starts with it.
     */
    private String storagePath;

    /**
     * Called from loadHistoryListAsync after the model has been given the new list.
     */
    public interface onLoadHistoryListListener {
        void onLoadCompleted();
    }

    public GalleryHistoryController(Activity owner, GalleryModel model, GalleryController galleryController) {
        this.owner = owner;
        this.model = model;
        this.galleryController = galleryController;

        this.storagePath = String.format("%s/%s", PlatformUtils.getFilesDirIntelligently().getAbsolutePath(), DISK_FILE_PATH_FOR_HISTORY);
    }

    public void setEditMode(boolean editMode) {
        model.setHistoryEditMode(editMode);
    }

    /**
     * 프로그램에서 쓰고 있는 메모리에서 읽는게 아닌, 디스크 상에서 읽는다.
     */
    public void loadHistoryList() {
        ArrayList<HistoryItem> newHistories = new ArrayList<HistoryItem>();

        ArrayList<String> historyList = new ArrayList<String>();
        ArrayList<String> historyThumbList = new ArrayList<String>();

        // Creates the folder on first use so the listing has a directory to read. If list() still
        // returns null, the method returns and the model is left unchanged.
        FileUtils.checkAndmkdirs(storagePath);
        File dirFile = new File(storagePath);

        String[] filesStr = dirFile.list();
        if (filesStr == null) {
            return;
        }

        for (String fileStr : filesStr) {
            String fullPath = storagePath + "/" + fileStr;

            // Face crops carry the _face suffix, and every other file counts as a full image,
            // whatever its name.
            if (fullPath.contains(FACE_POST_FIX)) {
                historyThumbList.add(fullPath);

            } else {
                historyList.add(fullPath);
            }
        }

        // 내림차순 정렬
        Collections.sort(historyList);
        // Names differ only in the timestamp, so the reversed sorted list starts with the newest
        // capture; for example, ..._10-00-01.000.jpg comes before ..._09-59-59.999.jpg.
        Collections.reverse(historyList);

        Collections.sort(historyThumbList);
        Collections.reverse(historyThumbList);

        final int _historySize = historyList.size();
        final int _historyThumbSize = historyThumbList.size();
        // Pairs full image i with crop i, which matches the right files only when both lists hold
        // the same timestamps. Entries are built up to the smaller of the two counts, and
        // unmatched files get no entry and are not touched by the trimming below.
        for (int i = 0; i < _historySize; i++) {
            if (i < _historyThumbSize) {
                newHistories.add(new HistoryItem(historyList.get(i), historyThumbList.get(i)));
            }
        }

        // 이전 히스토리는 MAX_HISTORY_FACE_IMAGE_COUNT개만 남겨놓고 지운다.
        deleteHistoryIfOverflow(newHistories);

        // Replaces the model's list wholesale; the listing, sorting and any overflow deletions all
        // run on the caller's thread.
        model.setHistoryItems(newHistories);
    }

    /**
     * Runs the same scan as loadHistoryList inside a HandyAsyncTaskEx command. The command fills
     * newHistories, which onResult then hands to the model.
     */
    public void loadHistoryListAsync(final onLoadHistoryListListener listener) {
        final ArrayList<HistoryItem> newHistories = new ArrayList<HistoryItem>();

        HandyAsyncTaskEx loadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                ArrayList<String> historyList = new ArrayList<String>();
                ArrayList<String> historyThumbList = new ArrayList<String>();

                FileUtils.checkAndmkdirs(storagePath);
                File dirFile = new File(storagePath);

                String[] filesStr = dirFile.list();
                if (filesStr == null) {
                    return false;
                }

                for (String fileStr : filesStr) {
                    String fullPath = storagePath + "/" + fileStr;

                    if (fullPath.contains(FACE_POST_FIX)) {
                        historyThumbList.add(fullPath);

                    } else {
                        historyList.add(fullPath);
                    }
                }

                // 내림차순 정렬
                Collections.sort(historyList);
                Collections.reverse(historyList);

                Collections.sort(historyThumbList);
                Collections.reverse(historyThumbList);

                final int _historySize = historyList.size();
                final int _historyThumbSize = historyThumbList.size();
                for (int i = 0; i < _historySize; i++) {
                    if (i < _historyThumbSize) {
                        newHistories.add(new HistoryItem(historyList.get(i), historyThumbList.get(i)));
                    }
                }

                // 이전 히스토리는 MAX_HISTORY_FACE_IMAGE_COUNT개만 남겨놓고 지운다.
                deleteHistoryIfOverflow(newHistories);

                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // The result flag and exception are not checked, so whatever newHistories holds at
                // this point is set on the model.
                model.setHistoryItems(newHistories);

                if (listener != null) {
                    listener.onLoadCompleted();
                }
            }
        });

        loadTask.execute();
    }

    /**
     * Both names come from the same Date, so the full image and its crop differ only by the _face
     * suffix and pair up again on the next load.
     */
    @NotMainThread
    public void addNewFaceHistorySync(Bitmap newBitmap, FaceInfo faceInfo) {
        Date date = new Date();
        String fileName = generateURI(date, false);
        String fileNameFaceThumb = generateURI(date, true);
        // Cropping comes first, so nothing is written when the source bitmap is null.
        Bitmap faceThumbBitmap = cropFaceBitmap(newBitmap, faceInfo);
        if (faceThumbBitmap == null) {
            LOG.warn("addNewFaceHistory save failed!!");
            return;
        }

        // Saved as JPEG at quality 100; if this write fails, the crop is not written either.
        boolean resultSave = BitmapUtils.saveFile(newBitmap, CompressFormat.JPEG, 100, fileName);
        if (!resultSave) {
            LOG.warn("addNewFaceHistory save failed!!");
            return;
        }

        resultSave = BitmapUtils.saveFile(faceThumbBitmap, CompressFormat.JPEG, 100, fileNameFaceThumb);
        if (!resultSave) {
            // Removes the full image that was already written, so no unpaired file is left to
            // shift the index pairing done by the loaders.
            FileUtils.deleteRecursively(fileName);
            LOG.warn("addNewFaceHistory save failed!!");
        }
    }

    /**
     * Variant for a picture already on disk. The gallery file is copied into the history folder,
     * and newBitmap is used only to cut the face crop.
     */
    @NotMainThread
    public void addNewFaceHistorySync(String galleryFileName, Bitmap newBitmap, FaceInfo faceInfo) {
        Date date = new Date();
        String fileName = generateURI(date, false);
        String fileNameFaceThumb = generateURI(date, true);
        Bitmap faceThumbBitmap = cropFaceBitmap(newBitmap, faceInfo);
        if (faceThumbBitmap == null) {
            LOG.warn("addNewFaceHistory save failed!!");
            return;
        }

        File galleryFile = new File(galleryFileName);
        FileUtils.copy(galleryFile, fileName);

        boolean resultSave = BitmapUtils.saveFile(faceThumbBitmap, CompressFormat.JPEG, 100, fileNameFaceThumb);
        if (!resultSave) {
            // Removes the copied full image so the folder never holds a full image without its
            // crop.
            FileUtils.deleteRecursively(fileName);
            LOG.warn("addNewFaceHistory save failed!!");
        }
    }

    /**
     * Moves an existing pair to the newest position by renaming both files to a fresh timestamp.
     * It then updates the in-memory list to match, without reloading from disk.
     */
    public void updateFaceHistoryFile(String oldFileName) {
        Date date = new Date();

        String oldFileNameFaceThumb = getThumbFileName(oldFileName);

        String newFileName = generateURI(date, false);
        String newFileNameFaceThumb = generateURI(date, true);

        File oldFile = new File(oldFileName);
        File newFile = new File(newFileName);
        File oldFaceThumbFile = new File(oldFileNameFaceThumb);
        File newFaceThumbFile = new File(newFileNameFaceThumb);

        // If either file of the pair is missing, neither the disk nor the model is changed.
        if (!oldFaceThumbFile.exists() || !oldFile.exists()) {
            return;
        }

        ArrayList<HistoryItem> histories = model.getHistoryItems();
        int historiesNum = histories.size();
        // Removes every entry matching the old full path or the old crop path. After each removal,
        // i and historiesNum step back so the element shifted into slot i is checked too.
        for (int i = 0; i < historiesNum; i++) {
            HistoryItem historyItem = histories.get(i);
            if (historyItem.historyPath.equals(oldFileName) || historyItem.historyThumbPath.equals(oldFileNameFaceThumb)) {
                histories.remove(i);
                i--;
                historiesNum--;
            }
        }

        oldFile.renameTo(newFile);
        oldFaceThumbFile.renameTo(newFaceThumbFile);

        // Inserted at index 0 because the new timestamp is the latest; the model's list object is
        // modified in place.
        histories.add(0, new HistoryItem(newFileName, newFileNameFaceThumb));
    }

    /**
     * Deletes a full image and the crop path derived from its name; the model list is not touched
     * here.
     */
    public void removeFaceHistoryFile(String fileName) {
        FileUtils.deleteRecursively(fileName);
        String thumbFileName = getThumbFileName(fileName);
        FileUtils.deleteRecursively(thumbFileName);
    }

    /**
     * Copies the face area, widened by 40% of the face size on each side and kept inside the
     * bitmap, into a new ARGB_8888 bitmap. Returns null only when the source bitmap is null, and
     * faceInfo must be non-null.
     */
    private Bitmap cropFaceBitmap(Bitmap newBitmap, FaceInfo faceInfo) {
        if (newBitmap == null) {
            return null;
        }

        final float scale = 0.4f;
        Rect faceRect = new Rect();
        faceInfo.faceRect.round(faceRect);

        int originalWidth = faceRect.width();
        int originalHeight = faceRect.height();
        // For example, a 100x80 face rectangle grows by 40 and 32 pixels per side, giving 180x144
        // before it is fitted to the bitmap.
        faceRect.inset(-(int) (originalWidth * scale), -(int) (originalHeight * scale));
        // Slides the rectangle back inside the bitmap when it fits, and otherwise clamps that axis
        // to the full bitmap width or height.
        faceRect = adJustRect(faceRect, new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight()));

        int width = faceRect.width();
        int height = faceRect.height();
        Bitmap output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        RectF dst = new RectF(0, 0, width, height);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        // The destination has the same size as the source rectangle, so the region is copied
        // without scaling.
        canvas.drawBitmap(newBitmap, faceRect, dst, paint);

        return output;
    }

    /**
     * Fits srcRect inside boundRect one axis at a time, changing and returning the same object. A
     * rectangle smaller than the bound is slid without resizing, and otherwise its edges are set
     * to the bound's. With a 0..1000 bound, -50..250 becomes 0..300 and -50..1100 becomes 0..1000.
     */
    private Rect adJustRect(Rect srcRect, Rect boundRect) {
        if (srcRect.width() < boundRect.width()) {
            if (boundRect.left > srcRect.left) {
                srcRect.offset(Math.abs(boundRect.left - srcRect.left), 0);
            }

            if (boundRect.right < srcRect.right) {
                srcRect.offset(-Math.abs(boundRect.right - srcRect.right), 0);
            }

        } else {
            srcRect.left = boundRect.left;
            srcRect.right = boundRect.right;
        }

        if (srcRect.height() < boundRect.height()) {
            if (boundRect.top > srcRect.top) {
                srcRect.offset(0, Math.abs(boundRect.top - srcRect.top));
            }

            if (boundRect.bottom < srcRect.bottom) {
                srcRect.offset(0, -Math.abs(boundRect.bottom - srcRect.bottom));
            }

        } else {
            srcRect.top = boundRect.top;
            srcRect.bottom = boundRect.bottom;
        }

        return srcRect;
    }

    /**
     * Removes entries from the end of the list, where the oldest sit after the descending sort,
     * and deletes both files of each removed entry until at most 28 remain.
     */
    private void deleteHistoryIfOverflow(ArrayList<HistoryItem> histories) {
        while (histories.size() > MAX_HISTORY_FACE_IMAGE_COUNT) {
            HistoryItem historyItem = histories.remove(histories.size() - 1);
            FileUtils.deleteRecursively(historyItem.historyPath);
            FileUtils.deleteRecursively(historyItem.historyThumbPath);
        }
    }

    /**
     * A fresh SimpleDateFormat is built on each call, so no formatter instance is shared between
     * threads.
     */
    private String generateURI(Date date, boolean isFaceHistory) {
        SimpleDateFormat formatter = new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.ENGLISH);
        StringBuilder sb = new StringBuilder(storagePath);
        sb.append(FACE_HISTORY_PREFIX);
        sb.append(formatter.format(date));
        if (isFaceHistory) {
            sb.append(FACE_POST_FIX);
        }
        sb.append(JPG_FILE);
        return sb.toString();
    }

    /**
     * Drops the last four characters, expected to be ".jpg", and appends "_face.jpg", so a.jpg
     * maps to a_face.jpg. A name shorter than four characters throws
     * StringIndexOutOfBoundsException.
     */
    private String getThumbFileName(String oldFileName) {
        String name = oldFileName.substring(0, oldFileName.length() - 4);
        StringBuilder sb = new StringBuilder(name);
        sb.append(FACE_POST_FIX);
        sb.append(JPG_FILE);
        return sb.toString();
    }

    /**
     * 촬영 적용한 사진을 삭제할 때 기록.
     */
    public void onClickDeleteHistoryItem(final View view, final HistoryItem historyItem) {
        // An entry without a full-image path is ignored before any stat is sent or dialog is
        // shown.
        if (historyItem.historyPath == null || historyItem.historyPath.isEmpty()) {
            return;
        }

        // The owner must be a CameraActivity; the stat code depends on whether its confirm screen
        // is showing.
        String tabCode = ((CameraActivity) owner).getModel().isConfirmScreen() ? "tkc" : "tak"; // take, confirm
        NStatHelper.sendEvent(tabCode, "usedphotodeletebutton");
        CustomAlertDialog.show(owner, R.string.alert_recently_photo_delete, R.string.delete, R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteHistoryItem(view, historyItem);
                }

                // Runs for either button, so the model's click lock is released whether or not the
                // item was deleted.
                model.setLockClickEvent(false);
            }
        }, null);
    }

    /**
     * Shrinks the item view first, and only when the animation ends does it remove the entry from
     * the model and delete both files. It then posts a DeleteHistoryItemEvent carrying the full
     * path, asks the GalleryController to refresh and shows a snackbar. The model is updated
     * before the notification, so the refresh sees the shortened list.
     */
    private void deleteHistoryItem(final View view, final HistoryItem historyItem) {
        ScaleAnimationUtils.startScale(view, 0.2f, new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                model.removeHistoryItem(historyItem);
                FileUtils.deleteRecursively(historyItem.historyPath);
                FileUtils.deleteRecursively(historyItem.historyThumbPath);

                EventBus.getDefault().post(new DeleteHistoryItemEvent(historyItem.historyPath));

                galleryController.notifyHistoryItemsUpdated();

                CustomSnackBarHelper.show(owner, R.string.gallery_complete_delete_photo);
            }
        }, 300);
    }
}
