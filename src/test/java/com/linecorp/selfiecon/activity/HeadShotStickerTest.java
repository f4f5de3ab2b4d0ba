/*
 * Drives a head-shot sticker from the gallery photo through the confirm screen's hair and
 * face-shape lists, then saves it. It checks both the saved shape names and the saved image's
 * pixels. chooseShape returns the HeadShotItem it tapped, so the test compares against what the
 * list held rather than fixed names.
 */
package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.common.graphics.Point;
import com.linecorp.selfiecon.core.model.StickerItemFaceData;
import com.linecorp.selfiecon.widget.hlistview.HListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A head shot: on the confirm screen the user picks a hair and a face shape from the lists under
 * the photo, and the saved sticker's head is the photo cut to them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HeadShotStickerTest {

    @Test
    public void chosenHairAndFaceShapesCutThePhoto() throws Exception {
        CameraActivity camera = StickerMaking.tapSetSticker(StickerMaking.mainScreenWithPhotoInGallery(), "styles", "headshot_001");
        StickerMaking.pickGalleryPhoto(camera);
        // Places 4 and 2 are positions among the list's laid-out children, so those rows must be
        // on screen at the test's w360dp-h640dp size.
        HeadShotItem hair = chooseShape(camera, R.id.take_bottom_headshot_hair_list, 4);
        HeadShotItem face = chooseShape(camera, R.id.take_bottom_headshot_face_list, 2);
        StickerEditActivity edit = StickerMaking.confirm(camera);
        Point center = edit.getStickerEditModel().getStickerModel().getStickerJson().faces.get(0).faceCenter;
        StickerMaking.done(edit);

        StickerItemFaceData saved = StickerMaking.onlySavedSticker().getItemFaceData(0);
        assertEquals(hair.name, saved.headShotHairItemName);
        assertEquals(face.name, saved.headShotFaceItemName);
        Bitmap sticker = StickerMaking.savedStickerImage();
        float scale = sticker.getWidth() / 640f;
        // Samples 40 units left and right of the face centre and 40 below it, scaled from the
        // 640-wide face coordinates to the saved bitmap.
        StickerMaking.assertClose(StickerMaking.PHOTO_LEFT, sticker.getPixel((int) ((center.x - 40) * scale), (int) ((center.y + 40) * scale)));
        StickerMaking.assertClose(StickerMaking.PHOTO_RIGHT, sticker.getPixel((int) ((center.x + 40) * scale), (int) ((center.y + 40) * scale)));
    }

    /** Taps the shape at the given place of the shown list and returns it. */
    private static HeadShotItem chooseShape(CameraActivity camera, int listId, int place) {
        for (HListView list : AppDriver.findAll(camera.getWindow().getDecorView(), HListView.class)) {
            // isShown skips a list with the same id that is laid out but hidden, so only the
            // visible one is tapped.
            if (list.isShown() && list.getId() == listId) {
                View item = list.getChildAt(place);
                HeadShotItem shape = (HeadShotItem) item.findViewById(R.id.headshot_item_img).getTag();
                StickerMaking.tapCenterOf(camera, item);
                // The condition is never true, so drawUntil keeps drawing for the full 500 to let
                // the tap take effect before the next list is used.
                StickerMaking.drawUntil(camera, () -> false, 500);
                return shape;
            }
        }
        throw new IllegalStateException("no shape list shown");
    }
}
