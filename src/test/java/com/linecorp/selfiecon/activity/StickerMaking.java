package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.DeviceMediaStore;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerSetModel;
import com.linecorp.selfiecon.edit.model.StickerEditModel;
import com.linecorp.selfiecon.edit.view.BalloonListAdapter;
import com.linecorp.selfiecon.edit.view.StickerEditorView;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The user's steps of making a sticker, for the camera and editor tests: from the main screen into
 * the camera, a photo from the gallery, the confirm screen's OK, and in the editor a text balloon
 * with text and the done button. Taps go to the window where the finger lands; screens are drawn
 * while waiting, as view animations move only when drawn.
 */
final class StickerMaking {

    /** The photo in the device's gallery: its left half one colour, its right half another. */
    static final int PHOTO_LEFT = Color.rgb(230, 60, 40);
    static final int PHOTO_RIGHT = Color.rgb(40, 90, 200);

    private StickerMaking() {
    }

    /** Starts the servers, puts the photo in the device's gallery and opens the main screen. */
    static MainActivity mainScreenWithPhotoInGallery() throws Exception {
        StandInServers.start();
        DeviceMediaStore.install();
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(PHOTO_RIGHT);
        Paint left = new Paint();
        left.setColor(PHOTO_LEFT);
        canvas.drawRect(0, 0, 300, 800, left);
        DeviceMediaStore.addPhoto("face", photo);
        return AppDriver.toMainScreen();
    }

    /** Taps the first sticker the main screen shows and returns the screen it opens. */
    static Activity tapFirstSticker(MainActivity main) throws Exception {
        for (View view : AppDriver.findAll(main.getWindow().getDecorView(), View.class)) {
            if (view.isShown() && view.hasOnClickListeners()
                    && view.findViewById(R.id.proto_main_fragment_list_sub_item_image_view) != null) {
                int[] at = new int[2];
                view.getLocationOnScreen(at);
                if (at[0] >= 0 && at[0] < main.getWindow().getDecorView().getWidth()) {
                    view.performClick();
                    return AppDriver.next(main);
                }
            }
        }
        throw new IllegalStateException("the main screen shows no sticker");
    }

    /** Taps the main screen's sticker sets tab, then the set, then the sticker in it; returns the camera. */
    static CameraActivity tapSetSticker(MainActivity main, String setId, final String stickerId) throws Exception {
        AppDriver.showPage(main, MainModel.MainPageType.STICKER_SETS);
        for (View view : AppDriver.findAll(main.getWindow().getDecorView(), View.class)) {
            if (view.getTag() instanceof StickerSetModel && setId.equals(((StickerSetModel) view.getTag()).stickersetId)) {
                view.performClick();
            }
        }
        Activity set = AppDriver.next(main);
        final ListView list = (ListView) set.findViewById(R.id.sticker_set_depth_sticker_list_view);
        AppDriver.settle(() -> stickerCell(list, stickerId) != null);
        stickerCell(list, stickerId).performClick();
        return (CameraActivity) AppDriver.next(set);
    }

    /** Opens the gallery, taps the first photo and waits for the confirm screen. */
    static void pickGalleryPhoto(final CameraActivity camera) {
        tapGalleryPhoto(camera);
        AppDriver.settle(() -> camera.getModel().isConfirmScreen(), 20000);
    }

    /** Opens the gallery and taps the first photo. */
    static void tapGalleryPhoto(final CameraActivity camera) {
        camera.findViewById(R.id.take_btn_gallery).performClick();
        AppDriver.settle(() -> photoCell(camera) != null, 10000);
        photoCell(camera).performClick();
    }

    /** Taps OK on the confirm screen and returns the editor once it edits the made sticker. */
    static StickerEditActivity confirm(CameraActivity camera) throws Exception {
        camera.findViewById(R.id.take_btn_ok).performClick();
        return waitForEditing((StickerEditActivity) AppDriver.next(camera));
    }

    static StickerEditActivity waitForEditing(final StickerEditActivity edit) {
        AppDriver.settle(() -> edit.getStickerEditModel().isEditingNow(), 30000);
        return edit;
    }

    /**
     * Picks the balloon at the given place in the balloon list, taps it where it shows on the
     * sticker, types the text and closes the keyboard by tapping the dimmed screen.
     */
    static void addTextBalloon(final StickerEditActivity edit, int balloonPosition, String text) {
        Bitmap before = draw(edit);
        View item = null;
        int seen = 0;
        for (View view : AppDriver.findAll(edit.findViewById(R.id.edit_balloon_list), View.class)) {
            if (view.getTag() instanceof BalloonListAdapter.ViewHolder && seen++ == balloonPosition) {
                item = view;
            }
        }
        tapCenterOf(edit, item);
        drawUntil(edit, () -> false, 1500);
        Rect balloon = changedArea(before, draw(edit));
        tap(edit, balloon.centerX(), balloon.centerY());
        drawUntil(edit, () -> edit.getStickerEditModel().getCurrentTextInputMode() == StickerEditModel.TextInputMode.ACTIVATED, 10000);
        AppDriver.findAll(edit.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        edit.findViewById(R.id.edit_dim_image).performClick();
        drawUntil(edit, () -> edit.getStickerEditModel().getCurrentTextInputMode() == StickerEditModel.TextInputMode.DEACTIVATED, 10000);
    }

    /** Taps the editor's done button and returns the screen it opens. */
    static Activity done(StickerEditActivity edit) throws Exception {
        edit.findViewById(R.id.edit_done_button_layout).performClick();
        return AppDriver.next(edit);
    }

    /** The one sticker the database holds. */
    static StickerItemData onlySavedSticker() {
        DBContainer db = new DBContainer();
        try {
            List<StickerItemData> saved = db.hyStickerDao.getItemList();
            assertEquals(1, saved.size());
            return saved.get(0);
        } finally {
            db.close();
        }
    }

    /** The picture of the one sticker saved, as the sticker lists show it. */
    static Bitmap savedStickerImage() {
        return SelficonImageLoader.loadImageSync(ImageLoaderType.PNG_RESOURCE, onlySavedSticker().thumbSquaredPngURI);
    }

    static void assertClose(int expected, int actual) {
        assertTrue(String.format("#%08x is not #%08x", actual, expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 48
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 48
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 48);
    }

    static boolean drawUntil(Activity activity, final BooleanSupplier done, long millis) {
        final View root = activity.getWindow().getDecorView();
        final Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        return AppDriver.settle(() -> {
            root.draw(new Canvas(frame));
            return done.getAsBoolean();
        }, millis);
    }

    static void tapCenterOf(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        tap(activity, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    static void tap(Activity activity, int x, int y) {
        View root = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View stickerCell(ListView list, String stickerId) {
        for (View cell : AppDriver.stickerCells(list)) {
            if (AppDriver.stickerOf(cell).stickerId.equals(stickerId)) {
                return cell;
            }
        }
        return null;
    }

    private static View photoCell(CameraActivity camera) {
        Fragment gallery = camera.getFragmentManager().findFragmentByTag("galleryFragment");
        if (gallery == null || gallery.getView() == null) {
            return null;
        }
        // The first cell of the photo rows is the "more" button; the first photo is tagged 1.
        for (ImageView cell : AppDriver.findAll(gallery.getView(), ImageView.class)) {
            if (cell.getId() == R.id.take_gallery_photo_item_image && Integer.valueOf(1).equals(cell.getTag())) {
                return cell;
            }
        }
        return null;
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
        return frame;
    }

    /** The bounds of the pixels of the sticker area that differ between two frames of the screen. */
    private static Rect changedArea(Bitmap before, Bitmap after) {
        Rect sticker = StickerEditorView.getCenterRect();
        Rect area = new Rect();
        for (int y = sticker.top; y < sticker.bottom; y++) {
            for (int x = sticker.left; x < sticker.right; x++) {
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    area.union(x, y);
                }
            }
        }
        return area;
    }
}
