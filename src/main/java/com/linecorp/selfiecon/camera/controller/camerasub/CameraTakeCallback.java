/*
 * Turns one captured camera frame into a rotated bitmap, mirrored for the front camera, off the UI
 * thread; each subclass supplies the decode step. A subclass wraps the raw bytes in
 * SingleShotSaveCommand and runs it on the shared SAVE_SINGLE_EXECUTOR. The command combines the
 * orientations recorded at construction and calls the subclass's populateTargetImage, which
 * decodes the bytes and hands the bitmap to makeTargetImage. It then reads an ISO value from EXIF
 * data. On failure, onResult reports the error through the controller, resets view and model, and
 * posts an event to go back to the take screen.
 */
package com.linecorp.selfiecon.camera.controller.camerasub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.CameraController;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.view.CameraTakeUILayer;
import com.linecorp.selfiecon.common.exception.OutOfMemoryException;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.PriorityThreadFactory;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

@Deprecated
public abstract class CameraTakeCallback {
    protected static final LogObject LOG = LogTag.LOG_CAMERA;
    /**
     * A single worker thread means queued save commands run one at a time, in the order they were
     * submitted.
     */
    static ExecutorService SAVE_SINGLE_EXECUTOR = Executors.newSingleThreadExecutor(new PriorityThreadFactory(5));
    /**
     * Taken from the model's display orientation in the constructor and added to the device
     * orientation in updateOrientation.
     */
    private int targetImageRotation = 0;
    Handler handler = new Handler();

    protected final Activity owner;
    protected CameraModel model;
    protected final CameraController controller;
    protected final CameraTakeUILayer takeLayer;
    protected final int orientation;
    protected final boolean isFacingFront;
    protected final boolean isFrontCameraReversed;

    public CameraTakeCallback(Activity owner, final CameraModel model, CameraTakeUILayer takeLayer,
                              CameraController controller, int deviceOrientation) {
        this.owner = owner;
        this.model = model;
        this.controller = controller;
        this.takeLayer = takeLayer;
        this.orientation = deviceOrientation;

        // These are primitives copied once, so a callback keeps the camera facing and reversal it
        // was created with even if the model changes later.
        this.isFacingFront = model.isFacingFront();
        this.isFrontCameraReversed = model.isFrontCameraReversed();
        this.targetImageRotation = model.getDisplayOrientation();
    }

    /**
     * Both implementations here decode data to a bitmap, rotate it only when
     * needToRotateTargetImage is true, and return null when anything throws; a null or recycled
     * result makes the command fail.
     */
    protected abstract Bitmap populateTargetImage(byte[] data, final int effectiveOrientation,
                                                  boolean needToRotateTargetImage);

    protected final class SingleShotSaveCommand implements HandyAsyncCommandEx {
        private final byte[] data;

        protected SingleShotSaveCommand(byte[] data, boolean isTakePicture) {
            this.data = data;
            this.takePicture = isTakePicture;
        }

        /**
         * Stays 0 when no ISO tag is found or parsing fails.
         */
        float isoValue = 0;
        /**
         * True for the full-picture path, where ISO is read from the original bytes; false for the
         * preview path, whose raw NV21 frame has no EXIF, so the built bitmap is first re-encoded
         * as JPEG.
         */
        boolean takePicture = false;

        /**
         * Volatile because it is written during execution and read again in onResult, which may
         * run on another thread.
         */
        private volatile Bitmap targetImage;

        @Override
        public boolean executeExceptionSafely() {
            boolean buildSucceeded = buildTargetImageFromData(data);
            if (takePicture) {
                isoValue = getIsoValue(data);
            } else {
                // Width times height is only the starting capacity; the stream grows if the JPEG
                // is larger.
                ByteArrayOutputStream out = new ByteArrayOutputStream(targetImage.getWidth()
                        * targetImage.getHeight());
                targetImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                isoValue = getIsoValue(out.toByteArray());
            }

            // Success depends only on the bitmap build; a missing ISO value does not fail the
            // command.
            return buildSucceeded;
        }

        private boolean buildTargetImageFromData(byte[] data) {
            // For example, device orientation 90 plus display rotation 90 gives 180 for the back
            // camera and -180 for the front camera.
            final int effectiveOrientation = updateOrientation();
            targetImage = populateTargetImage(data, effectiveOrientation, true);
            return targetImage != null && !targetImage.isRecycled();
        }

        private static final String EXIF_SUB_IFD_DIR_NAME = "Exif SubIFD";

        /**
         * Scans the metadata directories and returns the first ISO tag found in the one named Exif
         * SubIFD. A tag whose description does not parse as a float is skipped. A read failure is
         * logged and yields 0.
         */
        private float getIsoValue(final byte[] byteData) {
            float resultValue = 0;
            Assert.assertNotNull(byteData);

            ByteArrayInputStream input = new ByteArrayInputStream(byteData);
            BufferedInputStream buffInput = new BufferedInputStream(input);

            try {
                Metadata metadata = ImageMetadataReader.readMetadata(buffInput, true);
                input.close();
                buffInput.close();

                for (Directory dir : metadata.getDirectories()) {
                    for (Tag tag : dir.getTags()) {
                        try {
                            // 0x8827 is the EXIF ISO speed ratings tag
                            if (EXIF_SUB_IFD_DIR_NAME.equals(dir.getName()) && tag.getTagType() == 0x8827) {
                                String value = tag.getDescription();
                                resultValue = Float.valueOf(value);
                                return resultValue;
                            }
                        } catch (Exception ex) {
                            // ignore this tag
                        }
                    }
                }
            } catch (Exception e) {
                LOG.warn(e);
            } finally {
                try {
                    input.close();
                } catch (IOException ex) {
                    LOG.warn(ex);
                }

                try {
                    buffInput.close();
                } catch (IOException ex) {
                    LOG.warn(ex);
                }
            }

            return resultValue;
        }


        @Override
        public void onResult(boolean success, Exception exception) {
            // A success flag is not enough on its own: a null or recycled bitmap also counts as
            // failure. Out-of-memory errors get their own toast, and other errors go to the
            // controller.
            if (!success || targetImage == null || targetImage.isRecycled()) {
                if (exception instanceof OutOfMemoryException) {
                    CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, exception);
                } else {
                    controller.onException(R.string.temporary_error, exception);
                }
                // After any failure the view and model are reset and the take screen is requested
                // again, so capture can start over.
                controller.resetViewAndModel();
                EventBus.getDefault().post(new EventBusType.ChangeToTakeScreenEvent(true));
            }
        }
    }

    /**
     * Rotates first. For the front camera it then mirrors horizontally, and turns a further 180
     * degrees if that camera is reversed; the final true enables filtering. If anything throws,
     * including a null source bitmap, the error is logged and null is returned.
     */
    protected Bitmap makeTargetImage(Bitmap sourceBitmap, final int imageRotation) {
        Bitmap targetBitmap = null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(imageRotation);

            if (isFacingFront) {
                matrix.postScale(-1, 1);

                if (isFrontCameraReversed) {
                    matrix.postRotate(180);

                }

            }

            targetBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                    matrix, true);

        } catch (Exception ex) {
            LOG.error(ex);
        }

        return targetBitmap;
    }

    /**
     * The sum is negated for the front camera and never reduced modulo 360. For example, 270 + 270
     * gives 540, or -540 when facing front.
     */
    private int updateOrientation() {
        int totalRotation = orientation + targetImageRotation;
        final int effectiveOrientation = isFacingFront ? -totalRotation : totalRotation;

        return effectiveOrientation;
    }
}
