/*
 * Test camera controller that takes a picture from the gallery instead of the camera and feeds it
 * through the normal filter path, sharing each result with a TestCameraHelper.
 * onActivityResultGallery resolves the picked Uri to a file path and reads ISO and rotation from
 * EXIF. It then decodes and rotates the image on a progress task before calling
 * onCompleteTakePicture. detectFaceAndRunFilter also runs a second face detection after filtering
 * and opens the confirm screen if its button was pressed in the meantime. isoValue and orientation
 * are fields so that the async command can read them after the method returns.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.StickerConfirmActivity;
import com.linecorp.lineselfie.android.camera.controller.CameraController;
import com.linecorp.lineselfie.android.camera.controller.HardwareCameraController;
import com.linecorp.lineselfie.android.camera.model.CameraModel;
import com.linecorp.lineselfie.android.camera.model.OrientationType;
import com.linecorp.lineselfie.android.camera.view.CameraView;
import com.linecorp.lineselfie.android.controller.FaceDetectController;
import com.linecorp.lineselfie.android.controller.FilteredBitmapMaker;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.SimpleProgressAsyncTask;
import com.linecorp.lineselfie.android.model.FaceBitmap;
import com.linecorp.lineselfie.android.model.StickerSet;

import java.io.IOException;

public class TestCameraController extends CameraController {

    /**
     * This is separate from the base face detection and is used only after filtering, to build the
     * FaceBitmap handed to the helper.
     */
    FaceDetectController faceDetectController = new FaceDetectController();
    protected TestCameraHelper helper;
    /**
     * ISO read from the picked photo's EXIF, or 200 when the tag is absent. It is passed on
     * together with the decoded picture.
     */
    private float isoValue;
    /**
     * Clockwise degrees to rotate the decoded picture: 0, 90, 180 or 270.
     */
    private int orientation;

    public TestCameraController(Activity owner,
                                StickerSet stickerSet,
                                CameraModel model,
                                CameraView view,
                                HardwareCameraController cameraController,
                                SurfaceHolder.Callback callback,
                                OrientationType orientationType,
                                TestCameraHelper helper) {
        super(owner, stickerSet, model, view, cameraController, callback, orientationType);
        this.helper = helper;
    }

    @Override
    public void onActivityResultGallery(Intent data) {
        owner.findViewById(R.id.camera_preview_image_view).setBackgroundColor(Color.WHITE);
        String imagePath = null;
        String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA};
        Cursor cursor = null;
        // The Uri is resolved to a file path through the MediaStore DATA column, because the
        // decode and EXIF steps below need a path.
        Uri uri = data.getData();
        try {
            cursor = owner.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            int column_index = cursor.getColumnIndexOrThrow(projection[0]);
            // The cursor starts before the first row, and only that first row is read.
            cursor.moveToNext();
            imagePath = cursor.getString(column_index);
        } catch (Exception e) {
            // the picked image path could not be resolved
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String path = imagePath;
        if (path == null) {
            return;
        }
        // Reset on each pick, so a photo without a rotation tag is not turned by the previous
        // pick's angle.
        orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            isoValue = exif.getAttributeInt(ExifInterface.TAG_ISO, 200);
            // Only 90, 180 and 270 update orientation. Any other value leaves it at 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {

            Bitmap picture;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image dimensions, which calculateInSampleSize
                // needs to choose a reduction factor for the preview surface size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = TestCameraHelper.calculateInSampleSize(options, view.getSurfaceSize().width, view.getSurfaceSize().height);
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // inMutable exists only from Honeycomb on, so older versions get the default
                // bitmap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    options.inMutable = true;
                }
                picture = BitmapFactory.decodeFile(path, options);

                Matrix matrix = new Matrix();
                // Rotating by the EXIF angle turns the picture upright. For 90 or 270 the width
                // and height swap, so a 400x300 decode becomes 300x400.
                matrix.postRotate(orientation);
                picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
                return false;
            }

            @Override
            public void onResult(boolean success, Exception ex) {
                // Acts only when a bitmap was produced, whatever the success flag says. The helper
                // receives the picture and ISO before the normal take-picture path runs.
                if (picture != null) {
                    helper.onComplete(picture, isoValue);
                    onCompleteTakePicture(picture, isoValue, false);
                }
            }
        });

        task.execute();
    }

    @Override
    public void backToTakeScreen() {
        // Hides the test-only overlays before the base class restores the take screen.
        owner.findViewById(R.id.camera_test_top_button_layout).setVisibility(View.INVISIBLE);
        owner.findViewById(R.id.camera_face_detection_text).setVisibility(View.INVISIBLE);
        owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.INVISIBLE);
        super.backToTakeScreen();
    }

    @Override
    protected void detectFaceAndRunFilter(final Bitmap picture, final RectF defaultFaceRect, final float isoValue, boolean runFaceMatchingAnimation, boolean fromCamera) {
        // Filtering runs through the shared FilteredBitmapMaker with the current sticker set, and
        // the listeners below add the helper's bookkeeping.
        filteredBitmapMaker.detectFaceAndRunFilter(
                picture, defaultFaceRect, isoValue,
                stickerSet, new FilteredBitmapMaker.OnFilterCompleteListener() {

                    @Override
                    public void onFilterComplete(boolean result) {
                        // Face detection runs again on the same input picture and default face
                        // rect to give the helper a FaceBitmap.
                        FaceBitmap faceBitmap = faceDetectController.detectFaceAndGetBitmap(picture, defaultFaceRect, null);
                        helper.setFaceBitmap(faceBitmap);
                        isFilterRunning = false;
                        hideProgress();
                        // If confirm was pressed while the filter was running, the confirm screen
                        // opens now. Request code 7000 makes TestCameraActivity re-enable the
                        // confirm button on return.
                        if (isConfirmBtnClicked) {
                            StickerConfirmActivity.startActivity(owner, 7000, stickerSet.stickerSetId, view.getBottomHeight());
                        }
                    }
                },
                new FaceDetectController.OnFaceDetectListener() {

                    @Override
                    public void onFaceDetected(FaceDetector.Face face, float scale) {
                        // The detected face is stored in the helper, and onFailed leaves the
                        // helper unchanged.
                        helper.setFace(face);
                    }

                    @Override
                    public void onFailed() {
                    }
                });
    }

}
