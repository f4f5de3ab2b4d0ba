package com.linecorp.selfiecon.activity;

import android.graphics.Bitmap;

import com.linecorp.selfiecon.common.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        float scale = sticker.getWidth() / 640f;
        // The face is the photo: its left half on the face's left, its right half on the right.
        StickerMaking.assertClose(StickerMaking.PHOTO_LEFT, sticker.getPixel((int) ((face.x - 40) * scale), (int) (face.y * scale)));
        StickerMaking.assertClose(StickerMaking.PHOTO_RIGHT, sticker.getPixel((int) ((face.x + 40) * scale), (int) (face.y * scale)));
    }
}
