/*
 * Runs a job that renders the full-size sticker for a CameraModel whose thumb already exists.
 * makeBigSticker first clears pending work on the shared sticker JobManager and then creates the
 * job. onRun filters each face at full size, rebuilds the StickerModel without item data, renders
 * the big sticker, scales a holder thumb from it and saves the sticker. It then adds camera-taken
 * faces to the gallery history and posts thumb-made and big-made events. Cancellation works
 * through a static flag, set with setCanceled, that throwIfCanceled checks between steps; onCancel
 * posts a failed big-made event.
 */
package com.linecorp.selfiecon.infra.jobs;

import android.graphics.Bitmap;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.GalleryHistoryController;
import com.linecorp.selfiecon.camera.controller.HeadShotHelper;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.common.exception.CancelledException;
import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.core.controller.FilterAdapter;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.controller.StickerSaver;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

@Deprecated
public class StickerBigMakeJob extends Job {

    protected static final LogObject LOG = LogTag.LOG_INFRA;

    /**
     * The same priority value that the thumb and download jobs use.
     */
    private static final int PRIORITY = 10;

    /**
     * Shares its group name with StickerThumbMakeJob, so the job queue runs thumb and big jobs of
     * this group one at a time.
     */
    private static final String JOB_GROUP = "stickerMake";

    private CameraModel model;
    private FilterAdapter filterAdapter;
    /**
     * Static, so a single flag applies to every instance.
     */
    private static boolean canceled = false;

    /**
     * Makes only big sticker (thumb sticker is already made).
     */
    public static void makeBigSticker(CameraModel model, FilterAdapter filterAdapter) {
        // The thumb job uses the same manager, so clear also drops any queued thumb job.
        JobManager jobManager = SelficonJobManager.getInstance().getStickerJobManager();
        // cancel previous task.
        jobManager.clear();
        StickerBigMakeJob job = new StickerBigMakeJob(model, filterAdapter);
        jobManager.addJob(job);
    }

    private StickerBigMakeJob(CameraModel model, FilterAdapter filterAdapter) {
        super(new Params(PRIORITY).groupBy(JOB_GROUP).addTags("stickerJobTag"));
        this.model = model;
        this.filterAdapter = filterAdapter;
        Assert.fail();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        try {
            // Passes false here, where the thumb job passes true.
            model.stickerModel.deserializeStickerJsonIfNeccesary(false);

            throwIfCanceled();
            for (int index = 0; index < model.stickerModel.getFaceCount(); ++index) {
                // filter faces for big sticker
                filterAdapter.setThumb(false);
                CameraModel.TakenData takenData = model.getTakenData(index);
                // Headshot stickers get a filter-ready copy of the confirm bitmap; other stickers
                // pass null in its place.
                if (model.stickerModel.isHeadShot() || model.stickerModel.isFixedHeadShot()) {
                    Bitmap scaledHeadshotBitmap = HeadShotHelper.makeBitmapForFilter(model.getConfirmBitmap(index));
                    filterAdapter.runFilterFaceBitmap(scaledHeadshotBitmap, takenData.faceBitmap, takenData.isoValue,
                            model.stickerModel, index, model);
                } else {
                    filterAdapter.runFilterFaceBitmap(null, takenData.faceBitmap, takenData.isoValue, model.stickerModel, index,
                            model);
                }

                // Skin filtering for a face runs after face filtering for the same index.
                filterAdapter.runFilterSkinBitmap(model.stickerModel, takenData.faceBitmap, index);

                throwIfCanceled();
            }

            // make big sticker
            StickerMaker stickerMaker = new StickerMaker();
            // When item data is present, the model is replaced with one built from the core data
            // alone, so rendering and saving see null item data.
            if (model.stickerModel.getItemData() != null) {
                // set null to itemData
                model.setStickerModel(new StickerModel(model.stickerModel.getCoreData(), null));
            }

            Bitmap stickerBitmap = stickerMaker.makeBig(model.stickerModel);

            // Make holder thumb
            Bitmap holderThumb = ImageUtils.scaleGracefully(stickerBitmap, MemoryStrategy.getStickerThumbSize(), true);

            // save sticker
            boolean stickerSaved = StickerSaver.saveNewStickerSync(model.stickerModel, holderThumb, model.getTakenDataList());
            // A cancel seen here leaves the save already done but skips the history updates and
            // both events.
            throwIfCanceled();

            // add history of filtered face
            for (int index = 0; index < model.stickerModel.getFaceCount(); ++index) {
                CameraModel.TakenData data = model.getTakenData(index);
                GalleryHistoryController adapter = new GalleryHistoryController(null, null, null);
                // Only faces taken with the camera are written to history; faces from other
                // sources are skipped.
                if (data.fromCamera) {
                    if (data.fromCamera) {
                        adapter.addNewFaceHistorySync(model.getTakenBitmap(index), data.faceInfoInConfirmBitmap);
                    } else {
                        if(model.getTakenData(index).fromGalleryHistory) {
                            adapter.updateFaceHistoryFile(model.getTakenFileName(index));
                        } else {
                            adapter.addNewFaceHistorySync(model.getTakenFileName(index), model.getTakenBitmap(index), data.faceInfoInConfirmBitmap);
                        }
                    }
                }
            }

            filterAdapter.setThumb(true);
            // The thumb event carries the holder thumb made from the big render, then the big-made
            // event reports whether saving succeeded.
            EventBus.getDefault().post(new EventBusType.StickerThumbMadeEvent(holderThumb, true));
            EventBus.getDefault().post(new EventBusType.StickerBigMadeEvent(model.stickerModel.stickerId, stickerSaved));
        } catch (Exception e) {
            if (AppConfig.isDebug()) {
                CustomToastHelper.showNotifyToast(R.string.catched_exception_debug);
                LOG.error(e.getMessage(), e);
            }

            throw e;
        }
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A failed run is never retried.
        return false;
    }

    @Override
    protected void onCancel() {
        LOG.info("StickerBigMakeJob is cancelled");
        // Reports failure, so listeners waiting for the big sticker learn it was not made.
        EventBus.getDefault().post(new EventBusType.StickerBigMadeEvent(model.stickerModel.stickerId, false));
    }

    /**
     * Unlike the thumb job, this does not clear the flag when it throws; it stays true until
     * setCanceled(false) is called.
     */
    private void throwIfCanceled() {
        if (getCanceled()) {
            throw new CancelledException();
        } else {
            setCanceled(false);
        }
    }

    public static void setCanceled(boolean cancel) {
        canceled = cancel;
    }

    public static boolean getCanceled() {
        return canceled;
    }
}
