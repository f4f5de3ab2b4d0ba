package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.core.model.StickerSetModel;
import com.linecorp.selfiecon.main.MainStickerListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Tapping a set on the main screen opens it with the stickers the server lists for it; from there
 * a sticker without a face goes to the camera, and once a face is made for it, to the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StickerSetDepthActivityTest {

    private static final String SET_ID = "party";

    @Test
    public void aSetOpensWithItsStickers() throws Exception {
        final MainActivity main = StickerMaking.mainScreenWithPhotoInGallery();
        final List<String> setStickerIds = new ArrayList<>();
        for (JsonElement id : AppDriver.standInStickerSet(SET_ID).getAsJsonArray("stickers")) {
            setStickerIds.add(id.getAsString());
        }
        setCell(main).performClick();
        // setup drives the set screen through create, start and resume, with the intent that the
        // main screen tried to start.
        ActivityController<StickerSetDepthActivity> depth = Robolectric.buildActivity(StickerSetDepthActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        final ListView list = (ListView) depth.get().findViewById(R.id.sticker_set_depth_sticker_list_view);
        // Waits until the adapter's id list equals the server's list and as many sticker cells are
        // shown as there are ids.
        AppDriver.settle(() -> ((MainStickerListAdapter) list.getAdapter()).getStickerIdList().equals(setStickerIds)
                && AppDriver.stickerCells(list).size() == setStickerIds.size());
        // settle's boolean result is not checked, so this assertion is what reports a mismatch.
        assertEquals(setStickerIds, ((MainStickerListAdapter) list.getAdapter()).getStickerIdList());

        cell(list, setStickerIds.get(0)).performClick();
        CameraActivity camera = (CameraActivity) AppDriver.next(depth.get());
        StickerMaking.pickGalleryPhoto(camera);
        StickerMaking.confirm(camera);
        // Pausing and resuming the set screen stands for coming back to it from the camera and
        // editor.
        depth.pause().resume();
        AppDriver.settle(() -> AppDriver.stickerOf(cell(list, setStickerIds.get(0))).isUserFaceSaved());
        cell(list, setStickerIds.get(0)).performClick();
        // A sticker with a saved face now starts the editor, read from the set screen's shadow
        // rather than launched.
        assertEquals(StickerEditActivity.class.getName(),
                shadowOf(depth.get()).getNextStartedActivity().getComponent().getClassName());
    }

    private static View setCell(Activity main) {
        for (View view : AppDriver.findAll(main.getWindow().getDecorView(), View.class)) {
            if (view.getTag() instanceof StickerSetModel && SET_ID.equals(((StickerSetModel) view.getTag()).stickersetId)) {
                return view;
            }
        }
        // Returns null when no view carries this set; the performClick call on it then throws a
        // NullPointerException.
        return null;
    }

    private static View cell(ListView list, String stickerId) {
        for (View cell : AppDriver.stickerCells(list)) {
            if (AppDriver.stickerOf(cell).stickerId.equals(stickerId)) {
                return cell;
            }
        }
        // Unlike setCell, a missing sticker fails the test here with its id in the message.
        throw new AssertionError(stickerId + " is not shown");
    }
}
