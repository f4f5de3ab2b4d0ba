/*
 * Builds a two-face sticker from the set's twofaces_001 entry, taking one gallery photo for each
 * face with Next between the two picks. The test then confirms into the editor and reads each
 * face's centre from the sticker json. After finishing the edit, it samples the saved sticker
 * image 30 units to the left and to the right of every centre. Each face must show the photo's
 * left and right colours there.
 */
package com.linecorp.selfiecon.activity;

import android.graphics.Bitmap;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.core.model.FaceJsonModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * A sticker of two faces: a photo for the first, Next, a photo for the second, OK; each face of
 * the saved sticker is the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TwoFaceStickerTest {

    @Test
    public void eachFaceIsAPhotoFromTheGallery() throws Exception {
        CameraActivity camera = StickerMaking.tapSetSticker(StickerMaking.mainScreenWithPhotoInGallery(), "styles", "twofaces_001");
        StickerMaking.pickGalleryPhoto(camera);
        camera.findViewById(R.id.take_btn_next).performClick();
        StickerMaking.pickGalleryPhoto(camera);
        StickerEditActivity edit = StickerMaking.confirm(camera);
        // The centres are read while the editor is still open, before done(edit) runs, so they
        // come from the editor's model.
        List<FaceJsonModel> faces = edit.getStickerEditModel().getStickerModel().getStickerJson().faces;
        StickerMaking.done(edit);

        Bitmap sticker = StickerMaking.savedStickerImage();
        // Face centres are in a space 640 wide, and this ratio maps them onto the saved bitmap.
        // For a 320-pixel-wide image the scale is 0.5, so a centre at x=200 is sampled at pixel
        // (200-30)*0.5=85 on the left and (200+30)*0.5=115 on the right.
        float scale = sticker.getWidth() / 640f;
        for (FaceJsonModel face : faces) {
            StickerMaking.assertClose(StickerMaking.PHOTO_LEFT, sticker.getPixel((int) ((face.faceCenter.x - 30) * scale), (int) (face.faceCenter.y * scale)));
            StickerMaking.assertClose(StickerMaking.PHOTO_RIGHT, sticker.getPixel((int) ((face.faceCenter.x + 30) * scale), (int) (face.faceCenter.y * scale)));
        }
    }
}
