package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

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
        assertClose(StickerMaking.PHOTO_LEFT, sticker.getPixel((int) ((face.x - 40) * scale), (int) (face.y * scale)));
        assertClose(StickerMaking.PHOTO_RIGHT, sticker.getPixel((int) ((face.x + 40) * scale), (int) (face.y * scale)));
    }

    private static void assertClose(int expected, int actual) {
        assertTrue(String.format("#%08x is not #%08x", actual, expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 48
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 48
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 48);
    }
}
