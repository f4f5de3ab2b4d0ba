/*
 * Holds the state of the sticker edit screen and carries out its saves. The constructor reads the
 * sticker id, the camera-origin flag, the sticker model and the camera model from the owning
 * Activity's intent, and looks the model up in StickerModelContainer when none was passed. It then
 * restores the saved flag and file paths from the instance state bundle, which onSaveInstanceState
 * writes under the same keys. saveStickerInfo writes the item data to the database in a background
 * progress task, caches a thumbnail and, for camera stickers, records each face in gallery history
 * before it marks the sticker saved. saveStickerToFile writes temporary share files from the
 * stored bitmap and keeps their paths, and close releases the DB container.
 */
package com.linecorp.selfiecon.edit.model;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.FaceDetectManager;
import com.linecorp.selfiecon.camera.controller.GalleryHistoryController;
import com.linecorp.selfiecon.camera.controller.HeadShotHelper;
import com.linecorp.selfiecon.camera.model.FaceInfo;
import com.linecorp.selfiecon.camera.model.GalleryModel;
import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.RawImageFileCacherExImpl;
import com.linecorp.selfiecon.utils.RunnableSafely;
import com.linecorp.selfiecon.utils.SaveUtils;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.SimpleProgressAsyncTask;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.greenrobot.event.EventBus;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.SafeBitmap;

public class StickerEditModel {

    private static final LogObject LOG = new LogObject("StickerEditModel");


    /**
     * This class only stores and returns the mode and does not act on its value.
     */
    public static enum TextInputMode {
        DEACTIVATED, ACTIVATED, RUNNING_ANIMATION;
    }

    private Activity owner;
    private DBContainer dbContainer;
    private StickerItemData initialSavedInfo;
    private StickerEditModelChangeListener stickerEditModelChangeListener;
    private TextInputMode textInputMode;
    private boolean isBalloonListShow;
    private boolean editingNow;
    private Bitmap stickerBitmap;
    private final String stickerId;
    private final boolean isFromCamera;

    /**
     * Set in onResult of saveStickerInfo whether the save succeeded or not; while it is true,
     * saveStickerInfo goes straight to its callback. It survives Activity recreation through the
     * instance state bundle.
     */
    private boolean stickerSaved;

    // 저장 정보
    private String stickerJpgFilePath; // 파일링크
    private String stickerJpgWithWatermarkPath; // 파일링크

    private StickerModel stickerModel;
    /**
     * Null when the intent carries no paramStickerCameraModel; it is read only in
     * saveToGalleryHistory, which runs only for camera stickers.
     */
    private final StickerEditCameraModel cameraModel;
    
    public StickerEditModel(Activity activity, Bundle savedInstanceState) {
        this.dbContainer = new DBContainer();
        this.textInputMode = TextInputMode.DEACTIVATED;
        this.isBalloonListShow = true;

        this.owner = activity;
        Intent intent = activity.getIntent();
        this.stickerId = intent.getStringExtra("paramStickerId");
        this.isFromCamera = intent.getBooleanExtra("paramFromCamera", false);
        this.stickerModel = intent.getParcelableExtra("paramStickerModel");
        // When no model was parceled into the intent, it is looked up by sticker id and a DB index
        // that defaults to 0 if the extra is absent.
        if (this.stickerModel == null) {
            int dbIndex = intent.getIntExtra("paramStickerDbIndex", 0);
            this.stickerModel = StickerModelContainer.getInstance().getSticker(stickerId, dbIndex);
        }
        this.cameraModel = intent.getParcelableExtra("paramStickerCameraModel");
        
        // restore stickerSaved if it exist.
        if(savedInstanceState != null) {
        	this.stickerSaved = savedInstanceState.getBoolean("paramSaved");
        	this.stickerJpgFilePath = savedInstanceState.getString("paramStickerJpgFilePath");
        	this.stickerJpgWithWatermarkPath = savedInstanceState.getString("paramStickerJpgWatermarkPath");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    	outState.putBoolean("paramSaved", this.stickerSaved);
    	outState.putString("paramStickerJpgFilePath", this.stickerJpgFilePath);
    	outState.putString("paramStickerJpgWatermarkPath", this.stickerJpgWithWatermarkPath);
    }

    public StickerModel getStickerModel() {
        return this.stickerModel;
    }

    public void setStickerEditModelChangeListener(StickerEditModelChangeListener stickerEditModelChangeListener) {
        this.stickerEditModelChangeListener = stickerEditModelChangeListener;
    }

    /**
     * 스티커 정보를 로컬 스토리지에 저장한다. 1. 스티커 정보를 DB 에 저장한다. 2. 조립된 PNG 스티커의 썸네일을 캐시에 저장한다.
     */
    public void saveStickerInfo(final StickerModel info, final Runnable onSaveCompleted) {
        // Once the sticker is saved, a repeat call does no work and runs the callback right away
        // on the caller's thread.
        if(this.stickerSaved) {
        	if(onSaveCompleted != null) {
        		onSaveCompleted.run();
        	}
            return;
        }

        final StickerMaker stickerMaker = new StickerMaker();
        final ImageFileCacherImpl imageFileCacher = new RawImageFileCacherExImpl();
        // Per-face images are read from this cacher under the keys takenBitmap0, takenBitmap1 and
        // so on in saveToGalleryHistory.
        imageFileCacher.setFilesDirIntelligently("edit");
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this.owner, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                StickerItemData saveInfo = info.getItemData();

                // 1. Sticker info 저장
                dbContainer.hyStickerDao.insertOrUpdate(info.getId(), saveInfo);
                // A sticker from the camera was put at the front of itemDataList when the camera
                // saved it; the edited data takes its place. The indices are resynced after.
                if (isFromCamera) {
                    StickerModelContainer.getInstance().itemDataList.set(0,saveInfo);
                    StickerModelContainer.getInstance().syncItemDataIndex();
                }

                // 2. Sticker png 파일 저장
                boolean success = this.saveToCache(saveInfo);
                if (success) {
                    if(isFromCamera) {
                        this.saveToGalleryHistory();
                    }
                    return true;
                }

                return false;
            }
            
            // For each face i, a camera shot is added as a new history entry from cached
            // takenBitmap i. An unfiltered pick from gallery history only has its history file
            // updated, and any other unfiltered pick is added as a new entry. A filtered image
            // replaces its gallery-history entry, if it has one, with a new entry whose face info
            // is detected again on the filtered bitmap.
            private void saveToGalleryHistory() {
                GalleryModel galleryModel = new GalleryModel();
                GalleryHistoryController gallerHistoryController = 
                    new GalleryHistoryController(owner, galleryModel, null);
                gallerHistoryController.loadHistoryList();
                
                // Assumes cameraModel holds at least getFaceCount entries in the same face order,
                // or getTakenData throws.
                for(int i=0; i<info.getFaceCount(); i++) {
                    StickerEditCameraModel.TakenData takenData = cameraModel.getTakenData(i);
                    if(takenData.isFromCamera()) {
                        SafeBitmap safeBitmap = imageFileCacher.getSafeBitmapFromCache("takenBitmap"+i);
                        gallerHistoryController.addNewFaceHistorySync(safeBitmap.getBitmap(), 
                                takenData.getFaceInfoInConfirmBitmap());
                        
                    } else if(!takenData.isFilterApplied()){
                        if(takenData.isFromGalleryHistory()) {
                            gallerHistoryController.updateFaceHistoryFile(takenData.getTakenFileName());
                            
                        } else {
                            SafeBitmap safeBitmap = imageFileCacher.getSafeBitmapFromCache("takenBitmap"+i);
                            gallerHistoryController.addNewFaceHistorySync(safeBitmap.getBitmap(), 
                                    takenData.getFaceInfoInConfirmBitmap());
                        }
                        
                    } else { // filter applied
                        SafeBitmap safeBitmap = imageFileCacher.getSafeBitmapFromCache("takenBitmap"+i);
                        if(takenData.isFromGalleryHistory()) {
                            // For a filtered pick from gallery history, the old entry's file is
                            // removed, and a new entry is added below from the filtered bitmap.
                            gallerHistoryController.removeFaceHistoryFile(takenData.getTakenFileName());
                        }
                        // A default face rect derived from the whole bitmap's bounds, passed to
                        // getDetectedFaceInfo together with the detection just run.
                        RectF defaultRect = HeadShotHelper.calcDefaultFaceRectInMaskView(
                                new RectF(0,0,safeBitmap.getWidth(), safeBitmap.getHeight()));
                        FaceDetectManager detectManager = new FaceDetectManager();
                        try {
                            detectManager.detectFace(safeBitmap.getBitmap(), false);

                            FaceInfo newFaceInfo = detectManager.getDetectedFaceInfo(defaultRect);
                            gallerHistoryController.addNewFaceHistorySync(safeBitmap.getBitmap(), newFaceInfo);
                        } catch (final Exception e) {
                            owner.runOnUiThread(new RunnableSafely() {
                                @Override
                                public void runSafely() throws Exception {
                                    LOG.warn(e.getMessage(), e);

                                    if (AppConfig.isDebug()) {
                                        CustomToastHelper.showNotifyToast(R.string.catched_exception_debug);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            private boolean saveToCache(StickerItemData saveInfo) throws Exception {
                // The full-size sticker is rendered and posted on the EventBus before it is scaled
                // down to the thumbnail size.
                final Bitmap pngBitmap = stickerMaker.makeBig(info);

                final int THUMB_IMAGE_SIZE = MemoryStrategy.getStickerThumbSize();
                EventBus.getDefault().post(new EventBusType.StickerEditedEvent(pngBitmap, true));

                Bitmap thumbBitmap = ImageUtils.scaleGracefully(pngBitmap, THUMB_IMAGE_SIZE, false);

                boolean success = SelficonImageLoader.saveToDiscCache(ImageLoaderType.PNG_RESOURCE, 
                        saveInfo.thumbSquaredPngURI, thumbBitmap);
                // On failure, the disc-cache entry for the thumbnail URI is removed, and the
                // memory cache is left unchanged.
                if (!success) {
                    SelficonImageLoader.removeFromDiscCache(ImageLoaderType.PNG_RESOURCE, saveInfo.thumbSquaredPngURI);
                    LOG.warn("saveStickerInfo(): fail to save");
                } else {
                    // 메모리 캐시에도 저장한다.
                    SelficonImageLoader.saveToMemoryCache(ImageLoaderType.PNG_RESOURCE,
                            saveInfo.thumbSquaredPngURI, thumbBitmap, new ImageSize(160, 160));
                }

                return success;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // On failure an error snackbar is shown, but stickerSaved is still set below, so
                // later calls do not retry the save.
                if (!result) {
                    CustomSnackBarHelper.showError(owner, R.string.resource_bitmap_save_failed);
                    LOG.warn(e);
                }
                stickerSaved = true;

                if(onSaveCompleted != null) {
                    onSaveCompleted.run();
                }
            }
        });
        task.execute();
    }

    public void close() {
        this.dbContainer.close();
    }

    public void setInitialSavedInfo(StickerItemData saveInfo) {
        // Keeps the result of StickerItemData.copy rather than the passed reference.
        this.initialSavedInfo = StickerItemData.copy(saveInfo);
    }

    public StickerItemData getInitialSavedInfo() {
        return this.initialSavedInfo;
    }

    public void setIsEditingNow(boolean isEditingNow) {
        this.editingNow = isEditingNow;
    }

    public boolean isEditingNow() {
        return this.editingNow;
    }

    public void setStickerBitmap(Bitmap bitmap) {
        this.stickerBitmap = bitmap;
    }

    public Bitmap getStickerBitmap() {
        return this.stickerBitmap;
    }

    public void setBalloonListShow(boolean isBalloonListShow) {
        this.isBalloonListShow = isBalloonListShow;
        // The listener is optional, and only this setter notifies it; the constructor's direct
        // assignment of true does not.
        if (this.stickerEditModelChangeListener != null) {
            this.stickerEditModelChangeListener.onIsBalloonListShowChanged(isBalloonListShow);
        }
    }

    public boolean getBalloonListShow() {
        return this.isBalloonListShow;
    }

    public void setCurrentTextInputMode(TextInputMode textInputMode) {
        this.textInputMode = textInputMode;
    }

    public TextInputMode getCurrentTextInputMode() {
        return this.textInputMode;
    }

    public static interface StickerEditModelChangeListener {
        public void onIsBalloonListShowChanged(boolean isBalloonListShow);
    }

    /**
     * Saves the bitmap set through setStickerBitmap. On success the plain and watermark paths are
     * stored for the getters and for onSaveInstanceState; on failure the earlier paths stay.
     */
    public void saveStickerToFile(boolean isUseWatermark, final SaveUtils.OnSaveCompletedListener listener) {
        SaveUtils saveUtils = new SaveUtils(owner);
        saveUtils.saveTempShareFile(this.stickerBitmap, this.stickerModel, isUseWatermark,
                new SaveUtils.OnSaveTempFileListner() {
                    @Override
                    public void onSaveTempCompleted(boolean isSuccess, String filePath, String watermarkFilePath) {
                        if (!isSuccess) {
                            // listener is called without a null check, so callers must pass a
                            // non-null listener.
                            listener.onSaveCompleted(false);
                        } else {
                            stickerJpgFilePath = filePath;
                            stickerJpgWithWatermarkPath = watermarkFilePath;
                            listener.onSaveCompleted(true);
                        }
                    }
                });
    }

    public boolean isFromCamera() {
        return this.isFromCamera;
    }

    public String getStickerId() {
        return this.stickerId;
    }

    public String getStickerJpgFilePath() {
        return this.stickerJpgFilePath;
    }

    public String getStickerJpgWithWatermarkPath() {
        return this.stickerJpgWithWatermarkPath;
    }

    public boolean isStickerSaved() {
        return this.stickerSaved;
    }
}
