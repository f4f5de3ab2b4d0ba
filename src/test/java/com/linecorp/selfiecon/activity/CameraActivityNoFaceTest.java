package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.storage.preference.DebugModePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's face detector finds no face in any picture, so every photo here is one with no
 * face found.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CameraActivityNoFaceTest {

    @Test
    public void photoWithNoFaceFoundShowsTheMessageAndTakesTheMaskArea() throws Exception {
        MainActivity main = StickerMaking.mainScreenWithPhotoInGallery();
        // The message shows with the debug setting that draws the found face.
        DebugModePreference.instance().setShowFaceSkinRect(true);
        CameraActivity camera = (CameraActivity) StickerMaking.tapFirstSticker(main);
        StickerMaking.pickGalleryPhoto(camera);
        AppDriver.settle(() -> ShadowToast.getLatestToast() != null, 5000);

        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text_view);
        assertEquals(camera.getString(R.string.face_detection_failed_debug), message.getText().toString());
        // The sticker's face is then cut from the face mask's default area.
        CameraModel.TakenData taken = camera.getModel().getTakenData(0);
        assertTrue(taken.faceInfoInConfirmBitmap.isFaceDetectionFailed());
    }
}
