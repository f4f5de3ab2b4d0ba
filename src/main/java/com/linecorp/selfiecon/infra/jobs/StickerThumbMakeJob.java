/*
 * Builds the thumbnail preview of a sticker for a CameraModel as a cancellable job.
 * makeThumbSticker clears the shared sticker JobManager and adds a new job; the job's constructor
 * resets the static canceled flag. onRun filters every taken face, or only the changed one, at
 * thumb size, renders the thumb with StickerMaker and posts StickerThumbMadeEvent. Calling
 * setCanceled(true) makes the next throwIfCanceled check clear the flag and throw
 * CancelledException, and onCancel posts a failed thumb event. Sharing a job group with
 * StickerBigMakeJob keeps thumb and big jobs from running at the same time.
 */
package com.linecorp.selfiecon.infra.jobs;

import android.graphics.Bitmap;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.HeadShotHelper;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.common.exception.CancelledException;
import com.linecorp.selfiecon.core.controller.FilterAdapter;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

public class StickerThumbMakeJob extends Job {

    protected static final LogObject LOG = LogTag.LOG_INFRA;

    private static final int PRIORITY = 10;

    private static final String JOB_GROUP = "stickerMake";

    private CameraModel model;
    private FilterAdapter filterAdapter;
    /**
     * Static and shared by all instances; each constructor resets it, so a cancel request made
     * before a new job is created is discarded.
     */
    private static boolean canceled = false;

    private long id;
    /**
     * True forces the face filter to rerun; false lets runFilterThumbFaceBitmapIfNeccessary decide
     * whether to run it.
     */
    private boolean colorFilterChanged;
    /**
     * When true, face filtering is skipped and only skin filtering runs for each face.
     */
    private boolean skipFilter = false;
    /**
     * Face to refilter, or -1 to refilter every taken face.
     */
    private int index;

    /**
     * Makes thumb image for sticker. This can be canceled.
     * <p>
     * Jobs are executed serially.
     * 
     * @param changedFaceIndex
     *            -1 if no specific face is selected.
     */
    public static void makeThumbSticker(CameraModel model, FilterAdapter filterAdapter, boolean colorFilterChanged,
            boolean skipFilter, int changedFaceIndex) {
        JobManager jobManager = SelficonJobManager.getInstance().getStickerJobManager();

        // cancel previous task.
        jobManager.clear();

        StickerThumbMakeJob job = new StickerThumbMakeJob(model, filterAdapter, colorFilterChanged, skipFilter,
                changedFaceIndex);
        jobManager.addJob(job);
        LOG.debug("makeThumbSticker:" + jobManager.count());
    }

    public static boolean getCanceled() {
        return canceled;
    }

    public static void setCanceled(boolean cancel) {
        canceled = cancel;
    }

    private StickerThumbMakeJob(CameraModel model, FilterAdapter filterAdapter, boolean colorFilterChanged,
            boolean skipFilter, int changedFaceIndex) {
        super(new Params(PRIORITY).groupBy(JOB_GROUP).addTags("stickerJobTag"));
        this.model = model;
        this.filterAdapter = filterAdapter;
        this.colorFilterChanged = colorFilterChanged;
        this.skipFilter = skipFilter;
        this.index = changedFaceIndex;

        setCanceled(false);
    }

    @Override
    public void onAdded() {
        LOG.error("makeThumbSticker : onAdded");
    }

    @Override
    public void onRun() throws Throwable {
        try {
            // Checked before any work, so a cancel set after the job was queued stops it before
            // deserializing.
            throwIfCanceled();

            // Passes true here, where the big job passes false.
            model.stickerModel.deserializeStickerJsonIfNeccesary(true);

            throwIfCanceled();
            if (skipFilter) {
                // Prepares the container's faces on the path where face filtering is skipped.
                FilteredBitmapContainer.getInstance().initFacesIfNecessary();
            }

            throwIfCanceled();
            // With -1, only faces for which isTaken is true are filtered; for example, with three
            // faces and face 1 not taken, faces 0 and 2 are filtered. A specific index is filtered
            // without the isTaken check.
            if (index == -1) {
                // make for all faces
                for (int i = 0; i < model.getStickerFaceCount(); ++i) {
                    if (model.isTaken(i)) {
                        doFilter(i, skipFilter);
                        throwIfCanceled();
                    }
                }
            } else {
                // make for specified face
                doFilter(index, skipFilter);
            }
            throwIfCanceled();

            // Make holder thumb.
            StickerMaker stickerMaker = new StickerMaker();
            // Renders the holder thumb from the whole model after all filtering has finished.
            Bitmap stickerThumb = stickerMaker.makeThumb(model, true);
            throwIfCanceled();

            EventBus.getDefault().post(new EventBusType.StickerThumbMadeEvent(stickerThumb, true));
        } catch (Exception e) {
            if (AppConfig.isDebug()) {
                CustomToastHelper.showNotifyToast(R.string.catched_exception_debug);
            }

            throw e;
        }
    }

    /**
     * The index parameter shadows the field, so the face given by the caller is filtered, not
     * necessarily the changed face.
     */
    private void doFilter(int index, boolean skipFaceFiltering) throws Exception {
        LOG.verbose(String.format("%s.doFilter(): index=%d, skipFiltering=%s",
                StickerThumbMakeJob.class.getSimpleName(), index, skipFaceFiltering));
        CameraModel.TakenData takenData = model.getTakenData(index);

        // Puts the adapter in thumb mode before filtering so it works on the thumb face bitmaps.
        filterAdapter.setThumb(true);

        if (!skipFaceFiltering) {
            Bitmap scaledHeadshotBitmap = null;
            // Headshot stickers with a confirm bitmap get a scaled copy of it; without a confirm
            // bitmap, null is passed.
            if ((model.stickerModel.isHeadShot() || model.stickerModel.isFixedHeadShot())
                    && model.getConfirmBitmap(index) != null) {
                scaledHeadshotBitmap = HeadShotHelper.makeBitmapForFilter(model.getConfirmBitmap(index));
                Assert.assertNotNull(scaledHeadshotBitmap);
            }

            if (colorFilterChanged) {
                // Color filter is changed. Always run filter.
                filterAdapter.runFilterFaceBitmap(scaledHeadshotBitmap, takenData.faceThumbBitmap, takenData.isoValue,
                        model.stickerModel, index, model);
            } else {
                // this will run filter only when not completed.
                filterAdapter.runFilterThumbFaceBitmapIfNeccessary(scaledHeadshotBitmap, takenData.faceThumbBitmap,
                        takenData.isoValue, model.stickerModel, index, model);
            }
        }

        // Skin filtering runs even when face filtering was skipped.
        filterAdapter.runFilterSkinBitmap(model.stickerModel, takenData.faceThumbBitmap, index);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    @Override
    protected void onCancel() {
        // A null bitmap with false tells listeners no thumb was made.
        EventBus.getDefault().post(new EventBusType.StickerThumbMadeEvent(null, false));
    }

    /**
     * Clears the flag on both paths, so one cancel request stops only the next check that sees it.
     */
    private void throwIfCanceled() {
        if (getCanceled()) {
            canceled = false;
            throw new CancelledException();
        } else {
            canceled = false;
        }
    }

}
