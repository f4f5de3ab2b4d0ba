/*
 * Captures a single preview frame instead of a full picture. The preview callback counts frames.
 * On the third frame it starts the loading animation, vibrates, records the preview size, releases
 * the camera and queues a save command. Any later frame only clears the callback. On the executor,
 * populateTargetImage converts the NV21 frame to JPEG, decodes it, and passes the result to the
 * shared rotate-and-mirror step.
 */
package com.linecorp.selfiecon.camera.controller.camerasub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Vibrator;
import android.util.Log;

import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.view.CameraTakeUILayer;
import com.linecorp.selfiecon.utils.concurrent.HandySerialAsyncTaskEx;

import java.io.ByteArrayOutputStream;

import jp.quatenex.android.commons.AppConfig;

public class CameraTakePreviewCallback extends CameraTakeCallback implements Camera.PreviewCallback {
    private static int PREVIEW_FRAME_INDEX = 3;
    private Camera.Size previewSize;
    private Camera camera;
    /**
     * Counts non-empty frames only, since empty ones return before the increment.
     */
    private int count = 0;

    public CameraTakePreviewCallback(Activity owner, CameraModel model, CameraTakeUILayer takeOverlay,
            CameraController controller, int deviceOrientation) {
        super(owner, model, takeOverlay, controller, deviceOrientation);
        count = 0;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (AppConfig.isDebug()) {
            LOG.info("onPreviewFrame");
        }

        if (data == null || data.length == 0) {
            controller.resetViewAndModel();
            controller.onCameraFatalError(new RuntimeException("onPreviewFrame, data is empty"));
            return;
        }

        // Frames 1 and 2 do nothing, frame 3 is captured, and frame 4 onward clears the preview
        // callback in case more frames arrive.
        count++;

        if (count == PREVIEW_FRAME_INDEX) {
            takeLayer.startLoadingAnimation();
            vibrate(12);

            this.camera = camera;
            // The preview size is read before releaseCamera because the Camera parameters can no
            // longer be queried after release, and populateTargetImage needs this size later to
            // interpret the frame.
            previewSize = camera.getParameters().getPreviewSize();
            controller.releaseCamera();

            // Passing false makes the command read ISO from the re-encoded bitmap, since the raw
            // preview frame carries no EXIF.
            HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new SingleShotSaveCommand(data, false));
            task.executeOnExecutor(SAVE_SINGLE_EXECUTOR);

        } else if (count > PREVIEW_FRAME_INDEX) {
            controller.clearCameraPreviewCallback();
        }

    }

    private void vibrate(int durationMilliSecond) {
        Vibrator vibe = (Vibrator) owner.getSystemService(Activity.VIBRATOR_SERVICE);

        // Vibration is skipped when no vibrator service is returned.
        if (vibe != null) {
            vibe.vibrate(durationMilliSecond);
        }
    }

    @Override
    protected Bitmap populateTargetImage(byte[] yuv420sp, final int effectiveOrientation,
            boolean needToRotateTargetImage) {
        Bitmap targetImage = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The frame is read as NV21 at the preview size recorded on capture. YuvImage only
            // offers JPEG output, so the whole frame is compressed at quality 100 and decoded
            // again to get an ARGB_8888 bitmap.
            YuvImage image = new YuvImage(yuv420sp, ImageFormat.NV21, previewSize.width, previewSize.height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, previewSize.width, previewSize.height);
            image.compressToJpeg(rect, 100, out);

            Bitmap picture = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size(), option);
            // With rotation 0, only the front-camera mirroring in makeTargetImage still applies.
            int rotation = needToRotateTargetImage ? effectiveOrientation : 0;
            targetImage = makeTargetImage(picture, rotation);

        } catch (Exception ex) {
            Log.w("hh", ex);
        }
        return targetImage;
    }

}
