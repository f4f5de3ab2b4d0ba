/*
 * Makes a sticker from a gallery photo whose EXIF data records ISO 1600. It then checks that the
 * editor opens on a caricature sticker that has a bitmap. The tag is written into face.jpg after
 * the main screen is ready and before the sticker is tapped, so the camera screen reads the
 * changed file when the photo is picked.
 */
package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.os.Environment;

import com.linecorp.selfiecon.core.model.StickerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CameraActivityHighIsoTest {

    @Test
    public void photoTakenAtIso1600BecomesCaricatureSticker() throws Exception {
        MainActivity main = StickerMaking.mainScreenWithPhotoInGallery();
        ExifInterface exif = new ExifInterface(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "face.jpg").getPath());
        // saveAttributes rewrites the file in place; without it the ISO value would stay only in
        // this ExifInterface object.
        exif.setAttribute(ExifInterface.TAG_ISO, "1600");
        exif.saveAttributes();

        CameraActivity camera = (CameraActivity) StickerMaking.tapFirstSticker(main);
        StickerMaking.pickGalleryPhoto(camera);
        StickerEditActivity edit = StickerMaking.confirm(camera);

        assertTrue(edit.getStickerEditModel().isEditingNow());
        assertEquals(StickerType.CARICATURE, edit.getStickerEditModel().getStickerModel().getStickerType());
        assertNotNull(edit.getStickerEditModel().getStickerBitmap());
    }
}
