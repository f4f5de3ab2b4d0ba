/*
 * Checks that a text balloon added in the editor is stored and comes back. A sticker is made from
 * a gallery photo and confirmed straight into the editor, given balloon 1 with the text "Hi", and
 * saved with done. The stored row is then checked, and so is the editor's model after the sticker
 * is reopened from the history screen that done returned.
 */
package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertEquals;

import com.linecorp.selfiecon.core.model.StickerItemData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {SoftKeyboard.Ime.class, SoftKeyboard.Screen.class})
public class StickerEditActivityTest {

    @Test
    public void textBalloonIsSavedAndReloads() throws Exception {
        CameraActivity camera = (CameraActivity) StickerMaking.tapFirstSticker(StickerMaking.mainScreenWithPhotoInGallery());
        StickerMaking.pickGalleryPhoto(camera);
        StickerEditActivity edit = StickerMaking.confirm(camera);
        // Picks the balloon at position 1 in the editor's balloon list, taps it on the sticker and
        // types "Hi".
        StickerMaking.addTextBalloon(edit, 1, "Hi");
        MainActivity history = (MainActivity) StickerMaking.done(edit);

        StickerItemData saved = StickerMaking.onlySavedSticker();
        // The balloon picked at list position 1 is stored with balloonId 2.
        assertEquals(2, saved.textBalloonItem.balloonId);
        assertEquals("Hi", saved.textBalloonLayoutInfo.text);
        // Opened again from the history, the sticker has its balloon and text.
        StickerEditActivity reopened = StickerMaking.waitForEditing((StickerEditActivity) StickerMaking.tapFirstSticker(history));
        // Reads the editor's in-memory model rather than the database, so this checks what the
        // reopened editor loaded.
        StickerItemData reloaded = reopened.getStickerEditModel().getStickerModel().getItemData();
        assertEquals(2, reloaded.textBalloonItem.balloonId);
        assertEquals("Hi", reloaded.textBalloonLayoutInfo.text);
    }
}
