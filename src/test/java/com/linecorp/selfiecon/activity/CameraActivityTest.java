/*
 * Covers three camera-screen cases built on the StickerMaking helpers, each starting from
 * mainScreenWithPhotoInGallery. In the first, a gallery photo's pixels reach the editor's sticker.
 * In the second, a photo file emptied after the gallery listed it must leave the take screen
 * showing the load-error text. In the third, a screen paused at once must not open the hardware
 * camera.
 */
package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.camera.controller.camerasub.HardwareCameraController;
import com.linecorp.selfiecon.common.graphics.Point;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CameraActivityTest {

    @Test
    public void photoFromGalleryBecomesStickerWithItsPixels() throws Exception {
        CameraActivity camera = (CameraActivity) StickerMaking.tapFirstSticker(StickerMaking.mainScreenWithPhotoInGallery());
        StickerMaking.pickGalleryPhoto(camera);
        StickerEditActivity edit = StickerMaking.confirm(camera);

        Bitmap sticker = edit.getStickerEditModel().getStickerBitmap();
        Point face = edit.getStickerEditModel().getStickerModel().getStickerJson().faces.get(0).faceCenter;
        // Face coordinates from the sticker JSON are on a 640-wide scale, and scale maps them to
        // bitmap pixels. For example, a 320-pixel sticker gives 0.5, so a face centre x of 320
        // samples x = 140 on the left and 180 on the right.
        float scale = sticker.getWidth() / 640f;
        // The face is the photo: its left half on the face's left, its right half on the right.
        StickerMaking.assertClose(StickerMaking.PHOTO_LEFT, sticker.getPixel((int) ((face.x - 40) * scale), (int) (face.y * scale)));
        StickerMaking.assertClose(StickerMaking.PHOTO_RIGHT, sticker.getPixel((int) ((face.x + 40) * scale), (int) (face.y * scale)));
    }

    @Test
    public void photoThatCannotBeReadKeepsTakeScreen() throws Exception {
        MainActivity main = StickerMaking.mainScreenWithPhotoInGallery();
        // The gallery still lists the photo, but its file is now empty.
        new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "face.jpg")).close();
        final CameraActivity camera = (CameraActivity) StickerMaking.tapFirstSticker(main);
        StickerMaking.tapGalleryPhoto(camera);
        final String error = camera.getString(R.string.alert_photo_load_error);
        // The wait ends on either outcome. A photo that wrongly reaches the confirm screen
        // therefore fails the assertions below instead of waiting out the 20000 limit.
        StickerMaking.drawUntil(camera, () -> camera.getModel().isConfirmScreen()
                || AppDriver.texts(camera.getWindow().getDecorView()).contains(error), 20000);

        assertFalse(camera.getModel().isConfirmScreen());
        assertTrue(AppDriver.texts(camera.getWindow().getDecorView()).contains(error));
    }

    @Test
    public void screenPausedBeforeTheCameraOpensLeavesItClosed() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera at id 0 gives the screen a camera it could open, so a camera left
        // closed is due to the pause.
        ShadowCamera.addCameraInfo(0, back);
        CameraActivity camera = StickerMaking.tapSetSticker(StickerMaking.mainScreenWithPhotoInGallery(), "basic", "happy_001");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(camera);

        // settle's result must be false: the static camera field stays null for the whole 3000
        // wait after the pause.
        assertFalse(AppDriver.settle(() -> HardwareCameraController.camera != null, 3000));
    }
}
