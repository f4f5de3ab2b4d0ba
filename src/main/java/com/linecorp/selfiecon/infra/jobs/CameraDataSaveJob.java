package com.linecorp.selfiecon.infra.jobs;

import android.app.Activity;
import android.graphics.Bitmap;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.SelfieconConst;
import com.linecorp.selfiecon.camera.controller.HeadShotHelper;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.view.GLRenderer;
import com.linecorp.selfiecon.common.exception.CancelledException;
import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.core.controller.FilterAdapter;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.controller.StickerSaver;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.RawImageFileCacherExImpl;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * Saves what the edit screen needs from the camera: every face filtered at full size (the filter
 * adapter keeps them in the FilteredBitmapContainer and its file cache), each taken picture in
 * the edit screen's file cache under "takenBitmap" plus the face index, and the new sticker through
 * StickerSaver, which gives the sticker model its item data. Posts CameraDataSavedEvent
 * with the outcome. It shares the "stickerMake" group with the thumb job, so the two never run at
 * the same time.
 */
public class CameraDataSaveJob extends Job {

    protected static final LogObject LOG = LogTag.LOG_INFRA;

    private static final int PRIORITY = 10;

    private static final String JOB_GROUP = "stickerMake";

    private final CameraModel model;
    private final FilterAdapter filterAdapter;
    /**
     * Static and shared by every instance. It stays set until the next run, so the receiver of
     * CameraDataSavedEvent can tell that the save was abandoned.
     */
    private static volatile boolean canceled = false;

    /**
     * Drops the queued sticker jobs and queues the save.
     */
    public static void run(Activity owner, CameraModel model, FilterAdapter filterAdapter, GLRenderer glRenderer) {
        JobManager jobManager = SelficonJobManager.getInstance().getStickerJobManager();
        // cancel previous task.
        jobManager.clear();
        jobManager.addJob(new CameraDataSaveJob(model, filterAdapter));
    }

    public static void setCanceled(boolean cancel) {
        canceled = cancel;
    }

    public static boolean getCanceled() {
        return canceled;
    }

    private CameraDataSaveJob(CameraModel model, FilterAdapter filterAdapter) {
        super(new Params(PRIORITY).groupBy(JOB_GROUP));
        this.model = model;
        this.filterAdapter = filterAdapter;
        setCanceled(false);
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        try {
            model.stickerModel.deserializeStickerJsonIfNeccesary(false);
            throwIfCanceled();

            filterAdapter.setThumb(false);
            for (int index = 0; index < model.getStickerFaceCount(); ++index) {
                CameraModel.TakenData takenData = model.getTakenData(index);
                // Head shots are filtered from a scaled copy of the confirm bitmap; other stickers
                // from the detected face alone.
                Bitmap headshotBitmapForFilter = null;
                if (model.stickerModel.isHeadShot() || model.stickerModel.isFixedHeadShot()) {
                    headshotBitmapForFilter = HeadShotHelper.makeBitmapForFilter(model.getConfirmBitmap(index));
                }
                filterAdapter.runFilterFaceBitmap(headshotBitmapForFilter, takenData.faceBitmap, takenData.isoValue,
                        model.stickerModel, index, model);
                filterAdapter.runFilterSkinBitmap(model.stickerModel, takenData.faceBitmap, index);
                throwIfCanceled();
            }

            RawImageFileCacherExImpl fileCacher = new RawImageFileCacherExImpl();
            fileCacher.setFilesDirIntelligently(SelfieconConst.STICKER_EDIT_ACTIVITY_FILE_CACHE_DIR_NAME);
            for (int index = 0; index < model.getStickerFaceCount(); ++index) {
                fileCacher.addBitmapToCache(SelfieconConst.STICKER_EDIT_ACTIVITY_TAKEN_BITMAP_FILE_NAME + index,
                        model.getTakenBitmap(index));
            }
            throwIfCanceled();

            // The new sticker is saved with its faces and thumb, which gives it the item data the
            // edit screen works on.
            Bitmap stickerBitmap = new StickerMaker().makeBig(model.stickerModel);
            Bitmap holderThumb = ImageUtils.scaleGracefully(stickerBitmap, MemoryStrategy.getStickerThumbSize(), true);
            boolean stickerSaved = StickerSaver.saveNewStickerSync(model.stickerModel, holderThumb, model.getTakenDataList());
            throwIfCanceled();

            EventBus.getDefault().post(new EventBusType.CameraDataSavedEvent(model.stickerModel.stickerId, stickerSaved));
        } catch (Exception e) {
            if (AppConfig.isDebug()) {
                CustomToastHelper.showNotifyToast(R.string.catched_exception_debug);
                LOG.error(e.getMessage(), e);
            }
            // The job fails without a rerun, and onCancel reports the failure.
            throw e;
        }
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    @Override
    protected void onCancel() {
        LOG.info("CameraDataSaveJob is cancelled");
        EventBus.getDefault().post(new EventBusType.CameraDataSavedEvent(model.stickerModel.stickerId, false));
    }

    private void throwIfCanceled() {
        if (getCanceled()) {
            throw new CancelledException();
        }
    }
}
