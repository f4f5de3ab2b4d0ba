/*
 * Holds the state of a sticker edit screen backed by a database cursor. The constructor picks one
 * of four edit modes from the param. load then opens the matching cursor on a background task,
 * stores it, sets count and reports the start position to the pager listener before calling the
 * load listener. getStickerInfoByPosition reads rows lazily from that cursor and caches them per
 * position, while saveStickerInfo and saveFavoriteInfo update that cache and write to the database
 * in the background. close marks the model released so a load finishing later discards its cursor,
 * then clears the cache and closes the cursor and database container.
 */
package com.linecorp.lineselfie.android.edit.model;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.param.StickerEditParam;
import com.linecorp.lineselfie.android.controller.StickerMaker;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.StickerDao;
import com.linecorp.lineselfie.android.gallery.controller.GalleryLoader;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.SimpleProgressAsyncTask;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;

import java.util.HashMap;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class StickerEditModel {
    /**
     * Called only after load has stored a new cursor and count; not called when the query fails or
     * the model was already closed.
     */
    public static interface ModelLoadListener {
        public void onLoadComplete();
    }

    /**
     * Receives the previous and the new pager position each time setPagerPosition runs while a
     * listener is set.
     */
    public static interface ModelPagerListener {
        public void onPagerPositionChanged(int oldPosition, int newPosition);
    }

    /**
     * Chosen once in the constructor; decides which cursor load opens and, for TEMP, which DAO and
     * cache type saveStickerInfo uses.
     */
    enum EditMode {
        NORMAL,
        FAVORITE,
        DIRECT,
        TEMP
    };

    public static enum TextInputMode {
        DEACTIVATED, ACTIVATED, RUNNING_ANIMATION
    };

    private static final LogObject LOG = new LogObject("StickerEditModel");

    private Activity owner;
    private int screenWidth;
    private Cursor cursor;
    private DBContainer dbContainer = new DBContainer();
    /**
     * Row count of the loaded cursor; stays 0 until load completes and is reset to 0 by close.
     */
    private int count = 0;
    /**
     * Last position reported to the pager listener; only updated while a listener is set.
     */
    private int pagerPosition;
    /**
     * Start position from the param, handed to setPagerPosition once load completes.
     */
    private int cursorPosition;

    /**
     * Per-position cache filled lazily by getStickerInfoByPosition and overwritten by both save
     * methods and putStickerInfo; cleared on close.
     */
    private HashMap<Integer, StickerInfo> positionAndStickerInfoMap = new HashMap<Integer, StickerInfo>();
    /**
     * Infos saved through saveStickerInfo, keyed by sticker id, so saving the same sticker id
     * again replaces the earlier entry.
     */
    private HashMap<String, StickerInfo> editedStickerMap = new HashMap<String, StickerInfo>();
    /**
     * Set when any favorite save finishes and never reset here.
     */
    private boolean favoriteModified = false;

    private ModelPagerListener pagerListener;
    private SaveInfo initialSavedInfo;
    private boolean editingNow;
    private TextInputMode textInputMode = TextInputMode.DEACTIVATED;
    /**
     * Volatile because close can set it while the load task is still running; it is read when the
     * load result arrives.
     */
    private volatile boolean released = false;

    private EditMode editMode = EditMode.NORMAL;
    private String directStickerId = null;
    /**
     * Row id passed to getCursorByStickerDbId in DIRECT mode.
     */
    private long directStickerDbId;

    private StickerSetOverviewBo overviewBo;

    /**
     * Mode flags are checked in the order tempMode, fromFavorite, directMode, so a param with both
     * tempMode and fromFavorite set gives TEMP.
     */
    public StickerEditModel(Activity owner, int screenWidth, StickerEditParam param) {
        this.owner = owner;
        this.screenWidth = screenWidth;

        this.cursorPosition = param.position;

        this.directStickerId = param.stickerId;
        this.directStickerDbId = param.directDbId;
        if (param.tempMode) {
            this.editMode = EditMode.TEMP;
        } else if (param.fromFavorite) {
            this.editMode = EditMode.FAVORITE;
        } else if (param.directMode) {
            this.editMode = EditMode.DIRECT;
        } else {
            this.editMode = EditMode.NORMAL;
        }

        // Used by getStickerInfoByPosition to look up a sticker's JSON info by set id and sticker
        // id.
        overviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
    }

    /**
     * Runs the query for the current mode in the background; the result step either adopts the
     * cursor or closes it.
     */
    public void load(final ModelLoadListener listener) {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            // Kept on the command so the result step can take over the cursor or close it.
            Cursor newCursor;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                if (editMode == EditMode.NORMAL) {
                    newCursor = dbContainer.stickerDao.getCursor();
                } else if (editMode == EditMode.FAVORITE) {
                    newCursor = dbContainer.stickerDao.getFavoriteCursor();
                } else if (editMode == EditMode.DIRECT) {
                    newCursor = dbContainer.stickerDao.getCursorByStickerDbId(directStickerDbId);
                } else if (editMode == EditMode.TEMP) {
                    newCursor = dbContainer.stickerTempDao.getCursor();
                }
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // A cursor from a failed query or one arriving after close is closed here instead
                // of stored, so it is not leaked.
                if (result == false || released) {
                    closeSilently(newCursor);
                    return;
                }
                cursor = newCursor;
                count = newCursor.getCount();

                // Without a pager listener set by now, nothing is reported and pagerPosition stays
                // as it was.
                setPagerPosition(cursorPosition);
                listener.onLoadComplete();
            }
        }).execute();

    }

    /**
     * Accepts null and logs instead of throwing, so close can call it before any cursor has been
     * loaded.
     */
    private void closeSilently(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    /**
     * Both caches are updated on the calling thread before the background work, so position reads
     * see the edit at once. The background task writes the DB row, then the thumbnail, then the
     * full JPG image.
     */
    public void saveStickerInfo(final StickerInfo info, final Runnable onSaveCompleted) {
        positionAndStickerInfoMap.put(info.getPosition(), info);
        editedStickerMap.put(info.getSaveInfo().stickerId, info);

        final StickerMaker stickerMaker = new StickerMaker();
        new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                SaveInfo saveInfo = info.getSaveInfo();
                // TEMP mode writes to the temp DAO; every other mode writes to the regular sticker
                // DAO.
                if (isTempMode()) {
                    dbContainer.stickerTempDao.insertOrUpdate(info.getId(), saveInfo);
                } else {
                    dbContainer.stickerDao.insertOrUpdate(info.getId(), saveInfo);
                }
                // Thumbnail side is a quarter of the screen width, e.g. a 1080 px screen gives 270
                // px.
                Bitmap newThumb = stickerMaker.makeEditedSquaredThumb(owner, screenWidth / 4, info);
                // If the thumbnail cannot be cached the JPG is never built, while the DB row
                // written above stays.
                if (SelfieImageLoader.saveToDiscCache(SelfieImageLoader.ImageLoaderType.PNG_RESOURCE,
                        saveInfo.thumbSquaredPngURI, newThumb) == false) {
                    return false;
                }
                Bitmap endJpgBitmap = stickerMaker.makeEditedImageForJpg(owner, info);

                // The JPG cache write decides the task result, using the temp cache type in TEMP
                // mode and the JPG type otherwise.
                if (isTempMode()) {
                    return SelfieImageLoader.saveToDiscCache(SelfieImageLoader.ImageLoaderType.TEMP_RESOURCE,
                            saveInfo.endJpgURI, endJpgBitmap);
                } else {
                    return SelfieImageLoader.saveToDiscCache(SelfieImageLoader.ImageLoaderType.JPG_RESOURCE,
                            saveInfo.endJpgURI, endJpgBitmap);
                }
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // On failure a toast is shown and the error logged, but onSaveCompleted runs in
                // both cases, so callers can always continue from it.
                if (result == false) {
                    CustomToastHelper.showNotifyToast(R.string.resource_bitmap_save_failed);
                    LOG.warn(e);
                }

                onSaveCompleted.run();
            }
        }).execute();
    }

    public boolean isFavoriteModified() {
        return favoriteModified;
    }

    /**
     * Caches the info by position and writes it through the regular sticker DAO in every mode,
     * then refreshes the gallery loader. Whatever the result, favoriteModified is set and the
     * button shows the info's current favorite state.
     */
    public void saveFavoriteInfo(final StickerInfo info, final ImageView favoriteButton) {
        positionAndStickerInfoMap.put(info.getPosition(), info);

        new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                dbContainer.stickerDao.insertOrUpdate(info.getId(), info.getSaveInfo());
                GalleryLoader.instance().refresh();
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                favoriteModified = true;
                favoriteButton.setImageResource(info.getSaveInfo().isFavorite ? R.drawable.detailview_edit_favorite_01
                        : R.drawable.detailview_edit_favorite_03);
            }
        }).execute();
    }

    /**
     * Returns the cached info, or reads the cursor row at that position and caches a new info
     * whose position and pager position both equal the requested one. Needs load to have
     * completed, since the cursor is used directly.
     */
    public StickerInfo getStickerInfoByPosition(int position) {
        StickerInfo info = positionAndStickerInfoMap.get(position);
        if (info != null) {
            return info;
        }

        if (cursor.moveToPosition(position) == false) {
            LOG.warn("moveToPosition failed at " + position);
        }
        info = StickerDao.populateItem(cursor);
        SaveInfo saveInfo = info.getSaveInfo();
        if (AppConfig.isDebug()) {
            LOG.debug(String.format("saveInfo at (id = %d, position = %d, imageBalloonInfo = %s )", info.getId(),
                    position, saveInfo.imageBalloonInfo));
        }
        JsonInfo jsonInfo = overviewBo.getContainer().getStickerJsonInfoById(saveInfo.stickerSetId, saveInfo.stickerId);
        // Rebuilt from the populated item to attach the looked-up JSON info and set both
        // positions.
        StickerInfo newInfo = new StickerInfo(info.getId(), position, position, jsonInfo, saveInfo);

        positionAndStickerInfoMap.put(position, newInfo);
        return newInfo;
    }

    /**
     * Replaces the cached info at a position without writing to the database.
     */
    public void putStickerInfo(int position, StickerInfo newStickerInfo) {
        positionAndStickerInfoMap.put(position, newStickerInfo);
    }

    /**
     * released is set first so a load still in flight discards its cursor; the finally block
     * closes the DB container even if an error escapes the cursor step.
     */
    public void close() {
        released = true;
        this.positionAndStickerInfoMap.clear();
        try {
            closeSilently(cursor);
            count = 0;
        } finally {
            dbContainer.close();
        }
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns the live map rather than a copy, so callers see and can change its entries.
     */
    public HashMap<String, StickerInfo> getEditedStickerInfo() {
        return editedStickerMap;
    }

    /**
     * Notifies with the old and new values before storing the new one; with no listener set the
     * position is not stored at all.
     */
    public void setPagerPosition(int position) {
        if (pagerListener != null) {
            pagerListener.onPagerPositionChanged(pagerPosition, position);
            pagerPosition = position;
        }
    }

    public int getPagerPosition() {
        return pagerPosition;
    }

    public void setPagerListener(ModelPagerListener listener) {
        this.pagerListener = listener;
    }

    public void setInitialSavedInfo(SaveInfo saveInfo) {
        // Stores the result of SaveInfo.copy rather than the passed object, so the initial state
        // is kept apart from the one being edited.
        this.initialSavedInfo = SaveInfo.copy(saveInfo);
    }

    public SaveInfo getInitialSavedInfo() {
        return this.initialSavedInfo;
    }

    public void setIsEditingNow(boolean isEditingNow) {
        editingNow = isEditingNow;
    }

    public boolean isEditingNow() {
        return editingNow;
    }

    public void setCurrentTextInputMode(TextInputMode textInputMode) {
        this.textInputMode = textInputMode;
    }

    public TextInputMode getCurrentTextInputMode() {
        return textInputMode;
    }

    public boolean isTempMode() {
        return editMode == EditMode.TEMP;
    }

    public boolean isDirectEditMode() {
        return editMode == EditMode.DIRECT;
    }
}
