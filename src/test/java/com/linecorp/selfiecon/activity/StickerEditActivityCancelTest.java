/*
 * Checks that confirming the back prompt after an edit throws the edit away. A sticker is first
 * made from a gallery photo and saved, then reopened from the history screen and given a text
 * balloon. After the prompt's positive button, neither the database copy nor the first entry of
 * StickerModelContainer's item list may hold a text balloon.
 */
package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertNull;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.core.model.StickerModelContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {SoftKeyboard.Ime.class, SoftKeyboard.Screen.class})
public class StickerEditActivityCancelTest {

    @Test
    public void cancellingAnEditUndoesIt() throws Exception {
        CameraActivity camera = (CameraActivity) StickerMaking.tapFirstSticker(StickerMaking.mainScreenWithPhotoInGallery());
        StickerMaking.pickGalleryPhoto(camera);
        // The sticker is saved once through done, so the edit below changes a sticker that is
        // already stored; done returns the history screen.
        MainActivity history = (MainActivity) StickerMaking.done(StickerMaking.confirm(camera));
        StickerEditActivity edit = StickerMaking.waitForEditing((StickerEditActivity) StickerMaking.tapFirstSticker(history));
        StickerMaking.addTextBalloon(edit, 1, "Hi");

        // Back on a changed sticker asks; the positive button cancels the change.
        edit.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        // Waits up to 5000 ms for the editor to finish once the cancel is confirmed.
        AppDriver.settle(edit::isFinishing, 5000);

        // onlySavedSticker also asserts that the database holds exactly one sticker.
        assertNull(StickerMaking.onlySavedSticker().textBalloonItem);
        // The history shows the sticker as it was.
        assertNull(StickerModelContainer.getInstance().itemDataList.get(0).textBalloonItem);
    }
}
