/*
 * Holds the shooting session state that a camera activity shares with its fragments: camera status
 * and hardware flags, the head-shot shape model, and one TakenData record per shot. The
 * constructor runs init() and then attaches the StickerModel, whose item data is reset both on
 * attach and on every clear(). clear() empties each TakenData and runs init() again. init()
 * replaces the two-slot taken list and resets the status fields, but keeps the existing
 * CameraHeadShotShapeModel and settings such as the default filter, default face rect and
 * head-shot panel flag.
 */
package com.linecorp.selfiecon.camera.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.core.model.StickerModel;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraModel {
    private static final LogObject LOG = new LogObject(CameraModel.class.getSimpleName());
    public static final int INVALID_CAMERA_ID = -1;

    public static enum BRIGHT_SEEKBAR_STATE {
        HIDE, SHOW, SHOW_WITH_ALPHA
    }

    /**
     * A host activity that shares its camera model with its fragments.
     */
    public interface CameraModelAccessible {
        CameraModel getCameraModel();
    }

    /**
     * What a swipe in the sticker pager does to the shooting state; the pager switches on it.
     */
    public static enum SwipingState {
        SAME, FROM_ONE__FILL_AND_TAKE, FROM_ONE__FILL_AND_CONFIRM, FROM_TWO__FILL
    }

    public static enum CameraStatus {
        NOT_OPENED,
        OPENING,
        OPENED_BUT_PREVIEW_NOT_READY,
        OPENED_BUT_PREVIEW_NEED_TO_RESTART,
        PREPARING_PREVIEW,
        PREVIEW_READY,
        STOPING_PREVIEW,
        CLOSING,
    }

    /**
     * Per-shot record; init() creates one for each of two slots, and they are addressed by
     * position.
     */
    public static class TakenData {
        public Bitmap takenBitmap;
        public Bitmap confirmBitmap;
        public FaceInfo faceInfoInConfirmBitmap;
        public FaceBitmap faceThumbBitmap;
        public FaceBitmap faceBitmap;
        public float isoValue;
        public Matrix confirmMatrix;
        public int temperature;

        public int brightness;
        public HeadShotItem hairItem;
        public HeadShotItem faceItem;
        public boolean fromCamera;
        public boolean fromGalleryHistory;
        public String takenFileName;
        public int filterId;

        /**
         * Resets every field to its default, but for the two FaceBitmap holders only drops the
         * bitmap, so those objects and their faceInfo stay in place.
         */
        public void clearPreviewCachedData() {
            takenBitmap = null;
            confirmBitmap = null;
            faceInfoInConfirmBitmap = null;
            if (faceThumbBitmap != null) {
                faceThumbBitmap.bitmap = null;
            }
            if (faceBitmap != null) {
                faceBitmap.bitmap = null;
            }
            isoValue = 0;
            confirmMatrix = null;
            temperature = 0;
            brightness = 0;
            hairItem = null;
            faceItem = null;
            fromCamera = false;
            fromGalleryHistory = false;
            takenFileName = null;
            filterId = 0;
        }
    }

    /**
     * Static, so all CameraModel instances share one status, and constructing or clearing any
     * instance sets it back to NOT_OPENED. volatile makes a write from one thread visible to reads
     * on other threads.
     */
    public volatile static CameraStatus cameraStatus;
    private boolean okButtonClickable;
    /**
     * Only incTakeCount() raises this, and init() resets it to 0.
     */
    public int takenCount;
    public int handlingIndex;
    private boolean confirmScreen;

    public StickerModel stickerModel;
    private HardwareCameraParameters hardwareCameraParams;
    private boolean headShotShapeOpened = true;

    private Bitmap topStickerPreviewBitmap;
    public CameraTakeUIType takeUIType;
    private CameraHeadShotShapeModel headShotShapeModel;
    private BRIGHT_SEEKBAR_STATE brightnessSeekBarState;
    private int defaultFilterId;

    /**
     * Holds exactly two entries after init(), so the valid positions are 0 and 1; only
     * setConfirmBitmap checks the bound, and the other position-based accessors throw
     * IndexOutOfBoundsException for other values.
     */
    private List<TakenData> takenDataList;

    /**
     * Stays INVALID_CAMERA_ID (-1) until setCurrentCameraId() is called; init() restores it.
     */
    private volatile int currentCameraId;

    public volatile boolean isFocused;
    public boolean isGettingBitmpFromRender;

    // camera feature flags
    public volatile int numberOfCameras;

    public boolean continuousFocus;

    public boolean canAutoFocus;

    public boolean faceDetecting;
    private volatile int displayOrientation;
    /**
     * Starts as an empty RectF; setDefaultFaceRect() stores the caller's object itself, and init()
     * does not reset it.
     */
    private RectF defaultFaceRect = new RectF();
    public Object focusMoveCallback;
    private boolean facingFront;
    public float brightness;

    private CameraModel() {
    }

	/**
	 * init() runs first while stickerModel is still null, so it skips its reset, and
	 * setStickerModel() clears the item data instead.
	 */
	public CameraModel(final StickerModel stickerModel) {
		init();
		setStickerModel(stickerModel);
	}

    public void setOkButtonClickable(final boolean okButtonClickable) {
        this.okButtonClickable = okButtonClickable;
    }

    public boolean getOkButtonClickable() {
        return okButtonClickable;
    }

    public void incTakeCount() {
        takenCount++;
    }

    /**
     * Calls setItemData(null) on every attach, so a caller must set any item data after attaching
     * the model.
     */
    public void setStickerModel(StickerModel stickerModel) {
        this.stickerModel = stickerModel;
        this.stickerModel.setItemData(null);
    }

    public int getStickerFaceCount() {
        return this.stickerModel.getFaceCount();
    }

    public void setHardwareCameraParam(HardwareCameraParameters hardwareCameraParams) {
        this.hardwareCameraParams = hardwareCameraParams;
    }

    /**
     * hardwareCameraParams is null after init(), so this and isFocusAreaSupported() need
     * setHardwareCameraParam() to have been called first.
     */
    public PictureSize getPreviewSize() {
        return hardwareCameraParams.getPreviewSize();
    }

    public boolean canAutoFocus() {
        return canAutoFocus;
    }

    /**
     * cameraStatus is non-null once any CameraModel has been constructed, because init() sets it.
     */
    public boolean isReadyToPreview() {
        return cameraStatus.equals(CameraStatus.PREVIEW_READY);
    }

    public boolean isFrontCameraReversed() {
        return false;
    }

    public int getDisplayOrientation() {
        return this.displayOrientation;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public boolean isFacingFront() {
        return this.facingFront;
    }

    public void setFacingFront(boolean facingFront) {
        this.facingFront = facingFront;
    }

    public boolean isFocusAreaSupported() {
        return hardwareCameraParams.isFocusAreaSupported();
    }

    public boolean isConfirmScreen() {
        return confirmScreen;
    }

    public void setConfirmScreen(boolean confirmScreen) {
        this.confirmScreen = confirmScreen;
    }

    public int getCurrentCameraId() {
        return this.currentCameraId;
    }

    public void setCurrentCameraId(final int cameraId) {
        this.currentCameraId = cameraId;
    }

    public void setIsoValue(float isoValue, int pos) {
        TakenData takenData = takenDataList.get(pos);
        takenData.isoValue = isoValue;
    }

    /**
     * Falls back to the raw taken bitmap when no confirm bitmap has been set, for example right
     * after setTakenBitmap() for that position.
     */
    public Bitmap getConfirmBitmap(int pos) {
        TakenData takenData = takenDataList.get(pos);
        return takenData.confirmBitmap == null ? takenData.takenBitmap : takenData.confirmBitmap;
    }

    public TakenData getTakenData(int pos) {
        return takenDataList.get(pos);
    }

    public List<TakenData> getTakenDataList() {
        return takenDataList;
    }

    /**
     * A position at or past the list size is ignored here rather than throwing.
     */
    public void setConfirmBitmap(Bitmap bm, int pos) {
        if (pos < takenDataList.size()) {
            TakenData takenData = takenDataList.get(pos);
            takenData.confirmBitmap = bm;
        }
    }

    public Bitmap getTakenBitmap(int index) {
        TakenData takenData = takenDataList.get(index);
        return takenData.takenBitmap;
    }

    public void setTakenBitmap(Bitmap bm, int pos) {
        TakenData takenData = takenDataList.get(pos);
        takenData.takenBitmap = bm;
    }

    public void setTakenFileName(String takenFileName, int pos) {
        TakenData takenData = takenDataList.get(pos);
        takenData.takenFileName = takenFileName;
    }

    public String getTakenFileName(int pos) {
        TakenData takenData = takenDataList.get(pos);
        return takenData.takenFileName;
    }

    /**
     * A slot counts as taken exactly while its takenBitmap is non-null, so
     * clearPreviewCachedData() also marks it as not taken.
     */
    public boolean isTaken(int pos) {
        return takenDataList.get(pos).takenBitmap != null;
    }

    public CameraHeadShotShapeModel getHeadShotShapeModel() {
        return headShotShapeModel;
    }

    public Bitmap getTopStickerPreviewBitmap() {
        return topStickerPreviewBitmap;
    }

    public void setTopStickerPreviewBitmap(Bitmap topStickerPreviewBitmap) {
        this.topStickerPreviewBitmap = topStickerPreviewBitmap;
    }

    public void clearPreviewCachedData(int pos) {
        takenDataList.get(pos).clearPreviewCachedData();
    }

    /**
     * Clears each old record first, so that record no longer references its bitmaps, and then
     * init() swaps in a fresh list of two.
     */
    public void clear() {
        for (int pos = 0; pos < takenDataList.size(); pos++) {
            clearPreviewCachedData(pos);
        }
        init();
    }

    /**
     * Fields not touched here, such as okButtonClickable, headShotShapeOpened, defaultFilterId,
     * defaultFaceRect, brightness, takeUIType and isGettingBitmpFromRender, keep their values
     * across clear().
     */
    private void init() {
        if (this.stickerModel != null) {
            this.stickerModel.setItemData(null);
        }
        this.takenDataList = new ArrayList<TakenData>();
        takenDataList.add(new TakenData());
        takenDataList.add(new TakenData());

        this.takenCount = 0;
        this.handlingIndex = 0;
        this.confirmScreen = false;
        this.currentCameraId = INVALID_CAMERA_ID;
        cameraStatus = CameraStatus.NOT_OPENED;
        this.isFocused = false;
        this.numberOfCameras = -1;
        this.continuousFocus = false;
        this.canAutoFocus = false;
        this.faceDetecting = false;
        this.focusMoveCallback = null;
        this.displayOrientation = 0;
        this.facingFront = false;
        this.hardwareCameraParams = null;

        // Built only once per CameraModel, so the lists and preferences load once and the user's
        // shape selection survives clear().
        if (this.headShotShapeModel == null) {
            this.headShotShapeModel = new CameraHeadShotShapeModel();
        }

        topStickerPreviewBitmap = null;
        brightnessSeekBarState = BRIGHT_SEEKBAR_STATE.HIDE;
    }

    public boolean isHeadShotShapeOpened() {
        return headShotShapeOpened;
    }

    public void setHeadShotShapeOpened(boolean headShotShapeOpened) {
        this.headShotShapeOpened = headShotShapeOpened;
    }

    public void setDefaultFilterId(int defaultFilterId) {
        this.defaultFilterId = defaultFilterId;
    }

    public int getDefaultFilterId() {
        return defaultFilterId;
    }

    public RectF getDefaultFaceRect() {
        return defaultFaceRect;
    }

    public void setDefaultFaceRect(RectF defaultFaceRect) {
        this.defaultFaceRect = defaultFaceRect;
    }

    public BRIGHT_SEEKBAR_STATE getBrightnessSeekBarState() {
        return brightnessSeekBarState;
    }

    public void setBrightnessSeekBarState(BRIGHT_SEEKBAR_STATE brightnessSeekBarState) {
        this.brightnessSeekBarState = brightnessSeekBarState;
    }
}
