/*
 * Runs a camera screen that turns a captured or gallery photo into a filtered sticker image.
 * Camera open and preview start run as serial background tasks, and their results come back to UI
 * updates on the shared view and model. Capture goes from takePicture through an optional
 * countdown and autofocus to a silent preview-frame grab or a shutter capture. Photos taken by the
 * camera and photos picked from the gallery both reach onCompleteTakePicture, which starts face
 * detection and filtering; the confirm button then opens the confirm screen once filtering ends.
 * Flags such as isFocused, reserveTakePicture, isFilterRunning and isConfirmBtnClicked link
 * callbacks that can arrive in any order.
 */
package com.linecorp.lineselfie.android.camera.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.StickerConfirmActivity;
import com.linecorp.lineselfie.android.activity.test.TestCameraHelper;
import com.linecorp.lineselfie.android.camera.model.CameraModel;
import com.linecorp.lineselfie.android.camera.model.FlashType;
import com.linecorp.lineselfie.android.camera.model.FrontCameraIdGetter;
import com.linecorp.lineselfie.android.camera.model.HeadShotFocusRect;
import com.linecorp.lineselfie.android.camera.model.OrientationType;
import com.linecorp.lineselfie.android.camera.model.TimerType;
import com.linecorp.lineselfie.android.camera.resource.HeadShotItem;
import com.linecorp.lineselfie.android.camera.strategy.DeviceDependentStrategy;
import com.linecorp.lineselfie.android.camera.strategy.DeviceDependentStrategyFactory;
import com.linecorp.lineselfie.android.camera.view.CameraView;
import com.linecorp.lineselfie.android.common.exception.CancelledException;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.controller.FaceDetectController;
import com.linecorp.lineselfie.android.controller.FilteredBitmapMaker;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.StickerTempDao;
import com.linecorp.lineselfie.android.helper.AlertDialogHelper;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.CustomAlertDialog;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.FaceDetectorHelper;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.HandyExecutor;
import com.linecorp.lineselfie.android.helper.HandySerialAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.ImageUtils;
import com.linecorp.lineselfie.android.helper.SimpleProgressAsyncTask;
import com.linecorp.lineselfie.android.helper.SimpleProgressDialog;
import com.linecorp.lineselfie.android.helper.utils.DeviceUtils;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.preference.CameraPreference;
import com.linecorp.lineselfie.android.preference.CameraPreferenceAsyncImpl;
import com.linecorp.lineselfie.android.sound.BgmManager;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * Owns the capture flow for one activity. The hardware controller does the camera work and the
 * view does the drawing, while this class decides when each step runs and which thread runs it.
 */
public class CameraController {
    protected static final LogObject LOG = new LogObject("CameraController");
    /**
     * The only message kind that TimerHandler acts on; a message with any other what value is
     * ignored.
     */
    private static final int MSG_TIMER = 0;
    /**
     * One countdown tick in milliseconds.
     */
    private static final int TIMER_INTERVAL = 1000;
    /**
     * Preview start is retried every 100 ms. A failure is fatal once the try count goes past 20,
     * so at most 21 attempts are made, about two seconds in all.
     */
    private static final int PREVIEW_RETRY_INTERVAL = 100;
    private static final int MAX_PREVIEW_RETRY = 20;

    /**
     * Lower bounds for the decode target of a gallery photo: 480 by 640 for portrait, swapped for
     * landscape, raised to the surface size when the surface is larger.
     */
    private static final int GALLERY_IMAGE_WIDTH = 480;
    private static final int GALLERY_IMAGE_HEIGHT = 640;

    /**
     * Prefixes checked against a gallery file path that failed to load, to choose between the
     * generic load-error toast and the web-URL toast.
     */
    private static final String HTTP = "http:/";
    private static final String HTTPS = "https:/";

    protected final Activity owner;
    protected final StickerSet stickerSet;
    private final CameraModel model;
    protected final CameraView view;
    private final HardwareCameraController hardwareController;
    /**
     * Persists the flash type and the last used camera id across sessions.
     */
    private final CameraPreference cameraPreference = CameraPreferenceAsyncImpl.instance();
    /**
     * Decides whether the camera is released on the UI thread and how a capture that was deferred
     * until focus finishes is carried out.
     */
    private final DeviceDependentStrategy deviceDependentStrategy = DeviceDependentStrategyFactory.getStrategy();
    /**
     * Passed unchanged to the capture callbacks.
     */
    private OrientationType orientationType;
    /**
     * Set when an autofocus cycle completes and cleared after a capture starts or the camera is
     * released, so the next capture focuses first unless a focus has already finished.
     */
    private boolean isFocused = false;
    /**
     * Volatile because release() can cancel it from the UI thread while the open task is running.
     */
    private volatile HandySerialAsyncTaskEx openingTask = null;

    // check using of asynctask and view thread
    private AtomicInteger loadingCount = new AtomicInteger(0);
    /**
     * Counts failed preview starts made through startPreviewRunnable; used against
     * MAX_PREVIEW_RETRY.
     */
    private int startPreviewTryCnt = 0;
    private volatile HandySerialAsyncTaskEx startPreviewTask = null;
    /**
     * Starts the preview on a serial task and then restores the saved flash type. On a false
     * result it posts itself again after 100 ms until the try count passes the limit, and then
     * treats the camera as lost. The camera button state is refreshed after every attempt that is
     * not fatal.
     */
    private Runnable startPreviewRunnable = new Runnable() {

        @Override
        public void run() {
            startPreviewTask = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    hardwareController.startPreview();
                    model.setFlashType(cameraPreference.getFlashType());
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    if (!result) {
                        startPreviewTryCnt++;
                        LOG.info("== retry startPreviewTask " + startPreviewTryCnt);
                        if (startPreviewTryCnt > MAX_PREVIEW_RETRY) {
                            onFatalCameraException(e);
                            return;
                        }
                        // Retries go through the handler, so cancelStartPreview can remove a retry
                        // that is still pending.
                        handler.postDelayed(startPreviewRunnable, PREVIEW_RETRY_INTERVAL);
                    }
                    updateCameraBtn();
                }
            });
            startPreviewTask.executeSingleThreaded();
        }
    };
    /**
     * Seconds left in the countdown. runTimer and setTimerType set it, handleTimer counts it down
     * and resetTimer adds one.
     */
    private int timerRemainedTime = 0;
    /**
     * Takes both the timer ticks and the preview retries. A Handler made with no arguments binds
     * to the looper of the thread that builds the controller.
     */
    private TimerHandler handler = new TimerHandler(this);
    /**
     * While true, another takePicture call extends the countdown instead of starting a new
     * capture.
     */
    private boolean timerCounting = false;

    private final FocusController focusController;

    /**
     * Created lazily in onCompleteTakePicture and reused for later shots.
     */
    protected FilteredBitmapMaker filteredBitmapMaker;
    /**
     * True from the start of filtering until the completion callback runs or cancelFilter is
     * called. The confirm button reads it to decide whether to wait behind a progress dialog.
     */
    protected volatile boolean isFilterRunning = false;
    /**
     * Guards against double clicks on confirm. A filter-complete callback opens the confirm screen
     * only when this is set, so a click made during filtering is acted on later. enableConfirmBtn,
     * the dialog dismiss and the direct launch clear it.
     */
    public boolean isConfirmBtnClicked = false;

    /**
     * Written by the face detection callbacks on their own threads and read when confirm is
     * handled. When false, a continue-or-not dialog is shown first.
     */
    private volatile boolean isFaceDetected = false;
    /**
     * Handles three cases. If filtering is still running, it only shows progress and the
     * completion callback continues. If the filter was cancelled, it reruns detection and
     * filtering on the current preview bitmap with the stored ISO value. Otherwise it goes
     * straight to the confirm screen.
     */
    protected View.OnClickListener confirmBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(isConfirmBtnClicked)) {
                isConfirmBtnClicked = true;
                if (isFilterRunning) { // filter is running
                    showProgress();
                } else { // filter is completed
                    // A cancel happens when, for example, a new head shot item is chosen on the
                    // confirm screen, so the rerun picks up the new shape.
                    if (filteredBitmapMaker.checkCancel()) { // canceled
                        showProgress();
                        Bitmap preViewBitmap = view.getPreviewTransformedBitmap();
                        RectF defaultFaceRect = view.getDefaultFaceRectInBitmap(preViewBitmap);
                        detectFaceAndRunFilter(preViewBitmap, defaultFaceRect, isoValue, false, false);
                    } else {
                        checkAndStartConfirmActivity();
                    }
                }
            }
        }
    };

    /**
     * Replaced by each showProgress call. hideProgress dismisses only the latest instance.
     */
    public SimpleProgressDialog progressDialog; //need to synchronized

    /**
     * Links the view back to this controller and adds the caller's surface callback, which
     * receives the surface lifecycle events.
     */
    public CameraController(final Activity owner, final StickerSet stickerSet,
            final CameraModel model, final CameraView view,
            final HardwareCameraController hardwareController, final SurfaceHolder.Callback callback, OrientationType orientationType) {
        this.owner = owner;
        this.stickerSet = stickerSet;
        this.model = model;
        this.view = view;
        this.hardwareController = hardwareController;
        this.orientationType = orientationType;

        view.setController(this);

        focusController = new FocusController(owner, model, view);

        SurfaceHolder surfaceHolder = view.getSurfaceHolder();
        // Push-buffer surfaces are needed for camera preview on old Android releases; newer
        // releases ignore this setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(callback);
    }

    /**
     * Handles a photo picked from the gallery. It resolves the Uri to a file path through the DATA
     * column, reads ISO and rotation from EXIF, decodes a downsampled copy in the background,
     * rotates it upright and passes it on as a non-camera picture. Every load failure shows a
     * toast and reopens the last used camera.
     */
    public void onActivityResultGallery(Intent data) {
        final String[] proj = {MediaStore.Images.Media.DATA};

        String path = null;
        Uri uri = data.getData();

        Cursor cursor = null;
        try {
            cursor = owner.getContentResolver().query(uri, proj, null, null, null);
            // An empty result shows the error toast and reopens the last used camera.
            if (cursor == null || cursor.getCount() == 0) {
                CustomToastHelper.showNotifyToast(R.string.alert_photo_load_error);
                open(-1, false);
                return;
            }
            int nColumnIndex = cursor.getColumnIndexOrThrow(proj[0]);
            // Moves from before the first row onto it; only the first row is read.
            cursor.moveToNext();
            path = cursor.getString(nColumnIndex);
        } catch (Exception e) {
            LOG.error(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (path == null || path.isEmpty()) {
            CustomToastHelper.showNotifyToast(R.string.alert_photo_load_error);
            open(-1, false);
            return;
        }

        try {
            ExifInterface exif = new ExifInterface(path);
            // Falls back to ISO 200 when the tag is absent; the value is later given to the
            // filter.
            isoValue = exif.getAttributeInt("ISOSpeedRatings", 200);
            int temp = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // Maps the EXIF rotation tag to degrees. Mirrored and transposed values, and a missing
            // tag, fall to 0, so only pure rotations are corrected.
            switch (temp) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;

            default:
                orientation = 0;
                break;
            }
        } catch (Exception e) {
            // If EXIF cannot be read, the photo is used unrotated with the default ISO.
            orientation = 0;
            isoValue = 200.0f;
            LOG.error(e);
        }

        final String filePath = path;
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {
            Bitmap picture;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // Two-pass decode: the first pass reads only the dimensions so a power-of-two
                // sample size can be chosen before pixels are loaded. For a 3000x4000 photo on a
                // 720x1280 surface, the target is 720x1280.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                Size targetSize = getTargetSize(options.outWidth, options.outHeight);
                options.inSampleSize = TestCameraHelper.calculateInSampleSize(options, targetSize.width, targetSize.height);
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // inMutable exists only from API 11, so older devices get whatever the decoder
                // returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    options.inMutable = true;
                }

                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                // The sample size only gets near the target, so an exact scale follows.
                // options.outWidth and outHeight now hold the sampled size.
                Bitmap scaledBitmap = scaleForTakeConfirm(bitmap, options.outWidth, options.outHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // createBitmap can return the same instance when no change is needed, so the
                // source is recycled only when a new bitmap was made.
                picture = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                if (picture != scaledBitmap) {
                    BitmapRecycler.recycleSafely(scaledBitmap);
                }
                // onResult checks only the exception and picture, not this return value.
                return false;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (e != null) {
                    LOG.error("File " + filePath + " not found", e);
                    // A path starting with a web scheme gets the not-supported-URL message; any
                    // other path gets the generic load error.
                    CustomToastHelper.showNotifyToast(!filePath.startsWith(HTTP) && !filePath.startsWith(HTTPS) ? R.string.alert_photo_load_error
                            :
                            R.string.alert_not_support_web_url);
                    open(-1, false);
                    return;
                }
                // picture stays null if decoding produced nothing, and in that case the camera is
                // not reopened.
                if (picture != null && !picture.isRecycled()) {
                    view.setPreviewBitmap(picture);
                    resetViewAndModel();
                    onCompleteTakePicture(picture, isoValue, false);
                }
            }
        });
        task.execute();
    }

    /**
     * Set only by the gallery path. takePictureWithException uses its own local variable of the
     * same name.
     */
    private int orientation;
    /**
     * Kept after a gallery load so the confirm button can rerun the filter with the same ISO.
     */
    private float isoValue;

    /**
     * Scales the decoded bitmap by the factor from getScaleValueForTakeConfirm.
     */
    public Bitmap scaleForTakeConfirm(Bitmap bitmap, int width, int height) {
        Log.d("chun", "before decoding " + width + " / " + height);
        return ImageUtils.scaleGracefully(bitmap, getScaleValueForTakeConfirm(width, height), true);
    }

    /**
     * Takes the smaller of the two axis ratios, each capped at 1, so the picture only shrinks and
     * keeps its aspect. For example, 1500x2000 against a 720x1280 target gives 0.48 and 0.64, so
     * 0.48 is used, which yields 720x960.
     */
    private float getScaleValueForTakeConfirm(int width, int height) {
        float scaleWidth = getTargetSize(width, height).width / (float) width;
        scaleWidth = Math.min(scaleWidth, 1);
        float scaleHeight = getTargetSize(width, height).height / (float) height;
        scaleHeight = Math.min(scaleHeight, 1);
        float max = Math.min(scaleWidth, scaleHeight);
        return max;
    }

    /**
     * Chooses the target box by image orientation. Width less than height counts as portrait;
     * square and wider images get the swapped box. For example, 4000x3000 on a 720x1280 surface
     * gives 1280x720.
     */
    private Size getTargetSize(int width, int height) {
        boolean isVerticalImage = width < height;
        final int minWidth = Math.max(view.getSurfaceSize().width, GALLERY_IMAGE_WIDTH);
        final int minHeight = Math.max(view.getSurfaceSize().height, GALLERY_IMAGE_HEIGHT);

        int targetWidth = isVerticalImage ? minWidth : minHeight;
        int targetHeight = isVerticalImage ? minHeight : minWidth;
        return new Size(targetWidth, targetHeight);
    }

    /**
     * Only passes the flag on; the hardware controller uses it to know when a surface exists for
     * preview.
     */
    public void setSurfaceReady(boolean surfaceReadyFlag) {
        hardwareController.setSurfaceReady(surfaceReadyFlag);
    }

    /**
     * Updates the model first and then the stored preference, so the preference is not written if
     * the camera rejects the type.
     */
    public void setFlashType(final FlashType type) {
        try {
            model.setFlashType(type);
            cameraPreference.setFlashType(type);
        } catch (Exception e) {
            CustomToastHelper.showNotifyToast(R.string.cannot_connect_camera);
        }
    }

    /**
     * An id of -1 means the last used camera, with the front camera id as the default. The id is
     * saved before the open finishes, so a failed open is still remembered as the last id.
     */
    public void open(int cameraId, boolean bySwitchCamera) {
        if (cameraId == -1) {
            cameraId = cameraPreference.getLastCameraId(FrontCameraIdGetter.getFrontCameraId());
        }
        loadingCount.incrementAndGet();
        view.startLoadingAnimation(bySwitchCamera, false);
        view.setBtnEnabled(false);
        openingTask = new HandySerialAsyncTaskEx(new OpenCommand(view.getSurfaceHolder(), cameraId));
        openingTask.executeSingleThreaded();
        cameraPreference.setLastCameraId(cameraId);
    }

    /**
     * On failure it ends this open's loading count and lets the screen close. A rejected or
     * cancelled task fails quietly, and any other error releases the camera. On success it sizes
     * the preview and starts it on another serial task, whose completion always finishes the UI
     * work whatever its result.
     */
    private void onCameraOpened(boolean result, Exception e) {
        try {
            if (result == false) {
                if (loadingCount.decrementAndGet() == 0) {
                    view.stopLoadingAnimation();
                }
                model.setClosable(true);

                if (e instanceof RejectedExecutionException) {
                    LOG.warn("== rejected ==");
                    return;
                }
                if (e instanceof CancelledException) {
                    LOG.warn("== cancelled ==");
                    return;
                }
                onFatalCameraException(e);
                return;
            } else {
                view.updatePreviewSize(model.getPreviewSize());
            }
        } catch (Exception ex) {
            LOG.warn(ex);
        } finally {
            // Cleared so a later release does not cancel a task that has already finished.
            openingTask = null;
        }
        // If updating the preview size throws, the exception is only logged and preview start
        // still goes ahead.
        HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                hardwareController.startPreview();
                return false;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // Shows the surface again after switchCamera hid it.
                view.hideSurface(false);
                if (loadingCount.decrementAndGet() == 0) {
                    view.stopLoadingAnimation();
                }
                model.setClosable(true);
                view.updateModelDependentUI();
                if (stickerSet.isHeadShotType()) {
                    view.startHeadShotLayoutAnimation(true);
                }
            }
        });
        task.executeSingleThreaded();
    }

    /**
     * Cancels any pending open, preview start or retry before releasing, so none of them touch a
     * released camera. Some devices need release on the UI thread; otherwise it runs on the serial
     * task queue and isFocused is cleared only once release has finished.
     */
    public void release() {
        LOG.info("=== release reserved");

        cancelIfTaskRunning();
        focusController.clear();
        view.setBtnEnabled(false);
        if (deviceDependentStrategy.needToReleaseCameraInUIThread()) {
            hardwareController.release();
            isFocused = false;
        } else {
            HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    hardwareController.release();
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    isFocused = false;
                }
            });
            task.executeSingleThreaded();
        }
    }

    /**
     * Captures the holder and camera id when open() is called, so a later surface or preference
     * change does not affect this open.
     */
    private final class OpenCommand implements HandyAsyncCommandEx {
        private final SurfaceHolder holder;
        private final int cameraId;

        private OpenCommand(SurfaceHolder holder, int cameraId) {
            this.holder = holder;
            this.cameraId = cameraId;
        }

        @Override
        public boolean executeExceptionSafely() throws Exception {
            hardwareController.open(holder, cameraId);
            return true;
        }

        @Override
        public void onResult(boolean result, Exception e) {
            onCameraOpened(result, e);
        }
    }

    /**
     * May be called from any thread; the toast and button updates are posted to the UI thread.
     */
    void onException(final int resId, final Exception e) {
        owner.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (AppConfig.isDebug()) {
                    LOG.error(e);
                }
                CustomToastHelper.showNotifyToast(resId);
                view.setBtnEnabled(model.isReadyToPreview());
                model.setClosable(true);
            }
        });
    }

    /**
     * Posts a full release and a camera-connection toast to the UI thread; used after failed opens
     * and after too many preview retries.
     */
    void onFatalCameraException(final Exception e) {
        owner.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (AppConfig.isDebug()) {
                    LOG.error(e);
                }
                release();
                CustomToastHelper.showNotifyToast(R.string.cannot_connect_camera);
            }
        });
    }

    private void cancelIfTaskRunning() {
        cancelOpening();
        cancelStartPreview();
    }

    private void cancelOpening() {
        if (openingTask != null) {
            openingTask.cancel(true);
            openingTask = null;
        }
    }

    private void cancelStartPreview() {
        if (startPreviewTask != null) {
            startPreviewTask.cancel(true);
            startPreviewTask = null;
        }
        // Removes a retry that was posted but has not yet run.
        handler.removeCallbacks(startPreviewRunnable);
    }

    private void updateCameraBtn() {
        view.setBtnEnabled(model.isReadyToPreview());
    }

    /**
     * Holds the controller through a weak reference so delayed timer messages do not keep a
     * finished screen alive; messages that arrive after collection are dropped.
     */
    private static class TimerHandler extends Handler {
        private final WeakReference<CameraController> controllerRef;

        public TimerHandler(CameraController controller) {
            super();
            controllerRef = new WeakReference<CameraController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            switch (msg.what) {
            case MSG_TIMER: {
                controller.handleTimer();
                break;
            }
            default: {
                break;
            }
            }
        }
    }

    /**
     * Each tick plays a sound, shows the count and schedules the next tick one second later. With
     * 3 seconds: shows 3 with the first sound, then 2 and 1 with the second sound, and at 0 it
     * hides the timer and captures, about three seconds after the start.
     */
    private void handleTimer() {
        if (timerRemainedTime != 0) {
            if (timerRemainedTime <= 2) {
                SoundEffectManager.playSound(SoundEffectManager.SoundType.CAMERA_TIMER_2);
            } else {
                SoundEffectManager.playSound(SoundEffectManager.SoundType.CAMERA_TIMER_1);
            }
        }
        // Also catches negative counts, so the countdown always ends in a capture.
        if (timerRemainedTime <= 0) {
            view.hideTimerUI();
            timerCounting = false;
            takePictureOnly();
            return;
        }
        view.showTimerUIByRemainedTime(timerRemainedTime);
        timerRemainedTime--;
        sendTimerMsg(TIMER_INTERVAL);
    }

    private void sendTimerMsg(int delay) {
        Message m = new Message();
        m.what = MSG_TIMER;
        handler.sendMessageDelayed(m, delay);
    }

    /**
     * Locks buttons and screen closing while a capture is in flight and unlocks them when the
     * camera is not ready to capture. Background music is stopped here and started again in
     * onCompleteTakePicture.
     */
    public void takePictureOnly() {
        try {
            LOG.info("=== takePicture ===");
            BgmManager.instance().setAutoPlay(false);
            view.setBtnEnabled(false);
            model.setClosable(false);
            if (takePictureWithException() == false) {
                view.setBtnEnabled(true);
                model.setClosable(true);
            }
        } catch (Exception e) {
            CustomToastHelper.showNotifyToast(R.string.cannot_connect_camera);
            resetViewAndModel();
        }
    }

    /**
     * Undoes the capture state after a failure or a gallery load: it detaches the preview
     * callback, re-arms focus, allows closing and restores buttons and animation.
     */
    public void resetViewAndModel() {
        hardwareController.clearPreviewCallback();
        hardwareController.setReadyToFocus(true);
        model.setClosable(true);
        view.setBtnEnabled(model.isReadyToPreview());
        view.stopLoadingAnimation();
    }

    /**
     * Set when a capture has to wait for autofocus. OnAutoFocusListener reads it and has the
     * strategy carry out the capture when focus ends.
     */
    private boolean reserveTakePicture;

    // pre-condition : preview completed
    private boolean takePictureWithException() {
        if (!model.isReadyToPreview()) { // after release() before startPreview()
            return false;
        }

        if (model.canAutoFocus()) {
            if (hardwareController.isFocusing()) {
                // if device takes picture with autofocus running, then the process is blocked in autofocus until the autofocus is completed regardless of autofocus ok/fail.
                // because from hardware design, takePicture() cannot be called while autofocus is running.
                // to work around this problem, we have to let autofocus complete first and then takePicture() is invoked.
                // a boolean flag controls execution of takePicture() according to onAutoFocus() callback.
                reserveTakePicture = true;
                return true;
            } else if (isFocused == false && reserveTakePicture == false) {
                // run auto focus to prevent blur picture
                runAutoFocus(false, null);
                reserveTakePicture = true;
                return true;
            }
        }

        // Both flags are reset so the capture after this one focuses again.
        reserveTakePicture = false;
        isFocused = false;

        // Always 0 here and passed to both capture callbacks.
        int orientation = 0;
        LOG.info("=== takePictureWithException : " + orientation);
        // Release builds always capture silently; only debug builds read the preference.
        boolean silentMode = true;
        if (AppConfig.isDebug()) {
            silentMode = CameraPreferenceAsyncImpl.instance().isSilentMode();
        }
        // Silent mode takes a preview frame through a callback instead of the shutter path, so no
        // shutter sound plays.
        if (silentMode) {
            focusController.clear();
            Camera.PreviewCallback previewCB = new CameraTakePreviewCallback(owner, model, view, this, orientation, orientationType);
            hardwareController.takePictureSilently(previewCB);

        } else {
            Camera.PictureCallback pictureCB = new CameraTakePictureCallback(owner, model, view, this, orientation, orientationType);
            // In the shutter path, clearing focus and starting the loading animation wait until
            // the shutter fires.
            Camera.ShutterCallback shutterCB = new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    runOnShutter();
                }
            };
            hardwareController.takePicture(shutterCB, null, null, pictureCB);
        }
        return true;
    }

    private void runOnShutter() {
        focusController.clear();
        view.startLoadingAnimation(false, true);
    }

    /**
     * Restores button state on return to the screen; the main button is enabled only if preview is
     * ready.
     */
    public void onResume() {
        view.setBottomBtnEnabled(true);
        view.setBtnEnabled(model.isReadyToPreview());
    }

    /**
     * Removes pending ticks so no capture fires while the screen is paused.
     */
    public void onPause() {
        cancelTimer();
    }

    /**
     * A press during a countdown extends it by one second instead of capturing; a press with the
     * timer off captures at once.
     */
    public void takePicture() {
        if (timerCounting) {
            resetTimer();
        } else {
            TimerType timerType = model.getTimerType();
            takePictureWithTimer(timerType);
        }
    }

    /**
     * Clears any stale tick before starting, so two countdowns never run together.
     */
    private void takePictureWithTimer(final TimerType timerType) {
        cancelTimer();
        if (timerType == TimerType.SEC_OFF) {
            takePictureOnly();
        } else {
            runTimer(timerType);
        }
    }

    public void cancelTimer() {
        handler.removeMessages(MSG_TIMER);
    }

    /**
     * Adds a second and ticks at once. If 3 was just shown and 2 is left, it goes back to 3, shows
     * 3 again and counts on from there.
     */
    private void resetTimer() {
        cancelTimer();
        timerRemainedTime++;
        sendTimerMsg(0);
    }

    /**
     * The first tick is sent with no delay, so the full count is shown at once.
     */
    private void runTimer(TimerType timerType) {
        timerCounting = true;
        timerRemainedTime = timerType.second;
        sendTimerMsg(0);
    }

    /**
     * Does nothing while a focus cycle is in progress or the camera cannot autofocus. Manual focus
     * passes the touched point to the focus controller, which supplies the focus area. If the call
     * fails, focus is re-armed and the indicator cleared so later focus attempts are not blocked.
     */
    public void runAutoFocus(boolean manualFocus, Point point) {
        LOG.info("=== runAutoFocus BEGIN ===");

        if (!hardwareController.isReadyToFocus()) {
            LOG.debug("runAutoFocus not ready");
            return;
        }

        if (model.canAutoFocus()) {
            NStatHelper.sendEvent("tak", "focus");
            focusController.autoFocus(manualFocus, point);

            try {
                hardwareController.autoFocus(new OnAutoFocusListener(), focusController.getFocusRect());
                LOG.info("=== runAutoFocus END ===");
            } catch (Exception e) {
                hardwareController.setReadyToFocus(true);
                focusController.clear();
                CustomToastHelper.showNotifyToast(R.string.cannot_connect_camera);
            }
        }
    }

    /**
     * Acts only once per focus request. Later callbacks for the same request are logged and
     * ignored, so a deferred capture cannot fire twice.
     */
    private final class OnAutoFocusListener implements Camera.AutoFocusCallback {

        private boolean consumed = false;

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (consumed) {
                LOG.warn("== onAutoFocus is already consumed");
                return;
            }
            consumed = true;

            if (AppConfig.isDebug()) {
                LOG.debug(String.format("=== runAutoFocus.onAutoFocus at thread(= %s), success (%s), isFocused (= %s)",
                        Thread.currentThread().getName(), success, isFocused));
            }

            if (model.canAutoFocus()) {
                focusController.onAutoFocus(success);
            }
            // Focus is re-armed and marked done before a deferred capture starts, so
            // takePictureWithException will skip refocusing.
            hardwareController.setReadyToFocus(true);
            isFocused = true;

            if (reserveTakePicture == false) {
                updateCameraBtn();
            } else {
                deviceDependentStrategy.takePicture(CameraController.this);
            }
        }
    }

    /**
     * Lets the confirm button act again, for example after returning from the confirm screen.
     */
    public void enableConfirmBtn() {
        isConfirmBtnClicked = false;
    }

    /**
     * Clearing the running flag makes the next confirm click take the cancelled path, which reruns
     * the filter.
     */
    public void cancelFilter() {
        if (filteredBitmapMaker != null) {
            isFilterRunning = false;
            filteredBitmapMaker.cancelFilter();
        }
    }

    /**
     * Switches the view to the confirm state and starts face detection and filtering. A camera
     * picture is filtered as is, with no face-matching animation. A gallery picture is first drawn
     * at the origin onto a bitmap the size of the preview image view and animated toward the face
     * slot. For head shot sets the filter waits until that animation ends and then uses the view's
     * transformed preview. With a null stickerSet only the music is restarted.
     */
    public void onCompleteTakePicture(final Bitmap picture, final float isoValue, final boolean fromCamera) {

        Log.d("chun", "decoded image size = " + picture.getWidth() + " / " + picture.getHeight());
        BgmManager.instance().setAutoPlay(true);
        if (stickerSet != null) {
            RectF defaultFaceRect = view.getDefaultFaceRectInBitmap(picture);

            LOG.debug("defaultFaceRect = " + defaultFaceRect + ", picture.width = " + picture.getWidth() + ", picture.height = "
                    + picture.getHeight() + ", isoValue = " + isoValue);

            isFilterRunning = true;

            if (filteredBitmapMaker == null) {
                filteredBitmapMaker = new FilteredBitmapMaker(owner);
            }
            view.onCompleteTakePicture();
            view.setFocusGestureListenerEnabled(false);
            view.setOnConfirmBtnClickListener(confirmBtnClickListener);

            if (!fromCamera) { // from gallery
                // The copy crops a larger picture to the view size and leaves unused area
                // transparent, with no scaling.
                final Bitmap transformBitmap = Bitmap.createBitmap(view.getPreviewImageView().getWidth(), view.getPreviewImageView().getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(transformBitmap);
                Matrix tempMatrix = new Matrix();
                canvas.drawBitmap(picture, tempMatrix, null);

                if (stickerSet.isHeadShotType()) {
                    // Runs in the background; it starts only from the animation-end listener
                    // below, once the preview has stopped moving.
                    final HandyAsyncTaskEx runFilterTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

                        @Override
                        public boolean executeExceptionSafely() throws Exception {
                            SystemClock.sleep(100);
                            final Bitmap preViewBitmap = view.getPreviewTransformedBitmap();
                            RectF defaultFaceRect = view.getDefaultFaceRectInBitmap(preViewBitmap);
                            filteredBitmapMaker.runFilter(preViewBitmap, defaultFaceRect, isoValue, stickerSet,
                                    new FilteredBitmapMaker.OnFilterCompleteListener() {
                                        @Override
                                        public void onFilterComplete(boolean result) {
                                            isFilterRunning = false;

                                            hideProgress();
                                            if (!fromCamera) {
                                                BitmapRecycler.recycleSafely(preViewBitmap);
                                            }
                                            if (isConfirmBtnClicked) {
                                                checkAndStartConfirmActivity();
                                            }
                                        }
                                    }, false);
                            return true;
                        }

                        @Override
                        public void onResult(boolean result, Exception e) {
                        }
                    });

                    // The listener is also called directly when no face is found, so filtering
                    // still starts in that case.
                    detectFaceForHeadShot(transformBitmap, defaultFaceRect, isoValue, true, fromCamera, new EndAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            runFilterTask.execute();
                        }
                    });
                } else {
                    detectFaceAndRunFilter(transformBitmap, defaultFaceRect, isoValue, true, fromCamera);
                }
            } else { // from camera
                detectFaceAndRunFilter(picture, defaultFaceRect, isoValue, false, fromCamera);
            }
        }
    }

    /**
     * Records the current head shot item in the sticker set, then detects a face on a background
     * task. On success it maps the detected rectangle back to picture coordinates by dividing by
     * the detection scale and animates the preview into the head shot slot on the UI thread; the
     * view calls the listener when the animation ends. For example, a left edge of 50 at scale
     * 0.25 becomes 200.
     */
    private void detectFaceForHeadShot(final Bitmap picture, final RectF defaultFaceRect, final float isoValue,
            final boolean runFaceMatchingAnimation, final boolean fromCamera, final EndAnimationListener endAnimationListener) {
        if (stickerSet.isHeadShotType()) {
            HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    String headShotItemName = HeadShotHelper.getCurrentHeadShotItemName();
                    stickerSet.setHeadShotItemName(headShotItemName);

                    RectF headShotDefaultFaceRect = defaultFaceRect;

                    FaceDetectController faceDetectController = new FaceDetectController();
                    faceDetectController.detectFaceAndGetBitmap(picture, headShotDefaultFaceRect, new FaceDetectController.OnFaceDetectListener() {
                        @Override
                        public void onFailed() {
                            isFaceDetected = false;

                            endAnimationListener.onAnimationEnd(null);
                        }

                        @Override
                        public void onFaceDetected(final FaceDetector.Face face, final float faceDetectScale) {
                            isFaceDetected = true;
                            // The picture is no longer needed after detection because filtering
                            // reads the view's preview bitmap instead.
                            BitmapRecycler.recycleSafely(picture);

                            if (runFaceMatchingAnimation && isFaceDetected) {
                                final PointF point = new PointF();
                                face.getMidPoint(point);

                                RectF scaledDetectedFaceRect = FaceDetectorHelper.getFaceRect(point, face.eyesDistance());
                                final RectF detectedFaceRect = new RectF(scaledDetectedFaceRect.left / faceDetectScale,
                                    scaledDetectedFaceRect.top / faceDetectScale,
                                    scaledDetectedFaceRect.right / faceDetectScale,
                                    scaledDetectedFaceRect.bottom / faceDetectScale);

                                RectF faceRectInScreen = view.getDefaultFaceRectInScreen();
                                if (stickerSet.isHeadShotType()) {
                                    RectF headShotRectInMaskView = HeadShotHelper.getHeadShotRectInMaskView();

                                    faceRectInScreen.set(HeadShotFocusRect.getHeadShotFaceRectForScreen(headShotRectInMaskView));
                                }

                                final RectF finalFaceRectInScreen = faceRectInScreen;
                                owner.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        view.moveTakenPreview(face, faceDetectScale, detectedFaceRect, finalFaceRectInScreen, endAnimationListener);
                                    }
                                });
                            } else {
                                endAnimationListener.onAnimationEnd(null);
                            }
                        }
                    });

                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {

                }
            });
            task.execute();
        }
    }

    /**
     * Hands detection and filtering to FilteredBitmapMaker. On completion it clears the running
     * flag, hides progress and opens the confirm screen if confirm was already clicked. Only
     * non-camera pictures, which this class made itself, are recycled here. The face-matching
     * animation is not awaited.
     */
    protected void detectFaceAndRunFilter(final Bitmap picture, final RectF defaultFaceRect, final float isoValue,
            final boolean runFaceMatchingAnimation, final boolean fromCamera) {
        filteredBitmapMaker.detectFaceAndRunFilter(picture, defaultFaceRect, isoValue, stickerSet, new FilteredBitmapMaker.OnFilterCompleteListener() {
            @Override
            public void onFilterComplete(boolean result) {
                isFilterRunning = false;
                hideProgress();
                if (!fromCamera) {
                    BitmapRecycler.recycleSafely(picture);
                }
                if (isConfirmBtnClicked) {
                    checkAndStartConfirmActivity();
                }
            }
        }, new FaceDetectController.OnFaceDetectListener() {
            @Override
            public void onFailed() {
                isFaceDetected = false;
            }

            @Override
            public void onFaceDetected(final FaceDetector.Face face, final float faceDetectScale) {
                isFaceDetected = true;

                if (runFaceMatchingAnimation) {
                    final PointF point = new PointF();
                    face.getMidPoint(point);

                    RectF scaledDetectedFaceRect = FaceDetectorHelper.getFaceRect(point, face.eyesDistance());
                    final RectF detectedFaceRect = new RectF(scaledDetectedFaceRect.left / faceDetectScale,
                        scaledDetectedFaceRect.top / faceDetectScale,
                        scaledDetectedFaceRect.right / faceDetectScale,
                        scaledDetectedFaceRect.bottom / faceDetectScale);

                    RectF faceRectInScreen = view.getDefaultFaceRectInScreen();
                    if (stickerSet.isHeadShotType()) {
                        RectF headShotRectInMaskView = HeadShotHelper.getHeadShotRectInMaskView();

                        faceRectInScreen.set(HeadShotFocusRect.getHeadShotFaceRectForScreen(headShotRectInMaskView));
                    }

                    final RectF finalFaceRectInScreen = faceRectInScreen;
                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.moveTakenPreview(face, faceDetectScale, detectedFaceRect, finalFaceRectInScreen, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * With no face found, it asks before going on. Continue opens the confirm screen, and
     * dismissal clears the click flag, which also happens after either button. With a face found,
     * it clears the flag first and opens the screen.
     */
    private void checkAndStartConfirmActivity() {
        if (isFaceDetected == false) {
            new CustomAlertDialog.Builder(owner)
                    .setMessage(R.string.confirm_face_detect_fail_continue)
                    .setPositiveButtonTextColor(Color.RED)
                    .setPositiveButton(R.string.btn_continue,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NStatHelper.sendEvent("fda", "continuebutton");
                                    StickerConfirmActivity.startActivity(owner, 7000, stickerSet.stickerSetId, view.getBottomHeight());
                                }
                            }
                    )
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NStatHelper.sendEvent("fda", "nobutton");
                                }
                            }
                    )
                    .setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    isConfirmBtnClicked = false;
                                }
                            })
                    .show();
        } else {
            isConfirmBtnClicked = false;
            StickerConfirmActivity.startActivity(owner, 7000, stickerSet.stickerSetId, view.getBottomHeight());
        }
    }

    /**
     * Not cancellable, so the user waits for the filter completion callback, which hides it.
     */
    protected void showProgress() {
        progressDialog = new SimpleProgressDialog(owner);
        progressDialog.setCancelable(false);
        AlertDialogHelper.showDialogSafely(progressDialog);
    }

    /**
     * Dismisses only if the latest dialog is still showing, so calling it when no dialog is up
     * does nothing.
     */
    protected void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            AlertDialogHelper.dismissDialogSafely(progressDialog);
        }
    }

    /**
     * Re-enables the focus gesture that onCompleteTakePicture turned off.
     */
    public void backToTakeScreen() {
        view.setFocusGestureListenerEnabled(true);
        view.backToTakeScreen();
    }

    /**
     * Toggles between ids 0 and 1; any id other than 0 switches to 0. The surface stays hidden
     * until preview restarts in onCameraOpened. The countdown and focus indicator are cleared
     * first.
     */
    public void switchCamera() {
        if (model.canSwitchCamera()) {
            cancelTimer();
            focusController.clear();
            final int cameraId = hardwareController.getCurCameraId() == 0 ? 1 : 0;
            view.hideSurface(true);
            open(cameraId, true);
        }
    }

    /**
     * Saves the choice and preloads the count shown on the timer button; runTimer sets the count
     * again from the full seconds when a countdown starts.
     */
    public void setTimerType(TimerType timerType) {
        model.setTimerType(timerType);
        /**
         * subtract 1 from the seconds as the timer starts at 0 moment
         */
        timerRemainedTime = timerType.second - 1;
        view.updateTimerBtn();
    }

    /**
     * The head shot mask fills the screen width and the height left after the top bar, bottom bar
     * and item list. For example, a 1080x1920 screen with heights 150, 300 and 200 gives a
     * 1080x1270 mask. The item's outline is fitted into it and given to the view. On the confirm
     * screen a running filter can be cancelled so the next confirm reruns it with the new shape.
     */
    public void selectHeadShotItem(HeadShotItem headShotItem, boolean cancelFilter) {
        int screenWidth = DeviceUtils.getScreenDisplayWidth();
        int screenHeight = DeviceUtils.getScreenDisplayHeight();
        int topHeight = view.getTopHeight();
        int bottomHeight = view.getBottomHeight();
        int headShotListViewHeight = view.getHeadShotListViewHeight();

        final int maskViewWidth = screenWidth;
        final int maskViewHeight = screenHeight - topHeight - bottomHeight - headShotListViewHeight;
        RectF headShotMaskViewRect = new RectF(0, 0, maskViewWidth, maskViewHeight);

        // The item must be set before the rectangle is computed, since the helper computes from
        // the current item.
        HeadShotHelper.setCurrentHeadShotItem(headShotItem);
        RectF scaledHeadShotRect = HeadShotHelper.calcHeadShotRectInMaskView(headShotMaskViewRect, topHeight);
        Path headShotPath = new Path();
        HeadShotHelper.makeHeadShotPath(scaledHeadShotRect, headShotPath);
        view.setHeadShotPath(headShotPath, scaledHeadShotRect);

        if (model.isConfirmScreen() && cancelFilter) {
            cancelFilter();
        }
    }

    /**
     * Deletes every temporary sticker row on a background executor and closes the database
     * container afterwards.
     */
    public void clearStickerTempData() {
        HandyExecutor.execute(new Runnable() {

            @Override
            public void run() {
                DBContainer container = new DBContainer();
                StickerTempDao stickerTempDao = container.stickerTempDao;
                stickerTempDao.deleteAll();
                container.close();
            }
        });
    }

    /**
     * Detaches any preview-frame callback, such as the one used by the silent capture path.
     */
    public void clearCameraPreviewCallback() {
        hardwareController.clearPreviewCallback();
    }
}
