package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.ShareDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.utils.SaveUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The editor's share page: saving the sticker to the gallery, sharing it to another app, and
 * posting it to the messenger's timeline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerShareFragmentTest {

    @Test
    public void theSavedFileHoldsTheSticker() throws Exception {
        StandInServers.start();
        StickerEditActivity edit = ShareDriver.toEditor();
        View sharePage = ShareDriver.toSharePage(edit);

        ShareDriver.shareIcon(sharePage, edit.getString(R.string.save)).performClick();
        final File folder = new File(SaveUtils.getPath());
        AppDriver.settle(() -> folder.list().length > 0 && galleryHas(edit, folder.listFiles()[0]));

        File saved = folder.listFiles()[0];
        assertTrue(galleryHas(edit, saved));
        assertTrue(ShareDriver.showsSticker(edit.getBitmap(), BitmapFactory.decodeFile(saved.getPath())));
    }

    private static boolean galleryHas(Activity activity, File file) {
        try (Cursor images = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DATA + "=?", new String[] {file.getPath()}, null)) {
            return images != null && images.getCount() == 1;
        }
    }

    @Test
    public void theShareIntentCarriesItsFile() throws Exception {
        StandInServers.start();
        ShareDriver.installImageApp();
        final StickerEditActivity edit = ShareDriver.toEditor();
        View sharePage = ShareDriver.toSharePage(edit);

        ShareDriver.shareIcon(sharePage, ShareDriver.IMAGE_APP_LABEL).performClick();
        AppDriver.settle(() -> shadowOf(edit).peekNextStartedActivity() != null);

        Intent share = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(ShareDriver.IMAGE_APP, share.getPackage());
        File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(Files.readAllBytes(new File(edit.getFilePath(true)).toPath()), Files.readAllBytes(shared.toPath()));
        assertTrue(ShareDriver.showsSticker(edit.getBitmap(), BitmapFactory.decodeFile(shared.getPath())));
    }

    @Test
    public void aPostReachesTheTimeline() throws Exception {
        StandInServers.start();
        ShareDriver.installMessenger();
        StickerEditActivity edit = ShareDriver.toEditor();
        View sharePage = ShareDriver.toSharePage(edit);

        ShareDriver.shareIcon(sharePage, edit.getString(R.string.share_line_timeline)).performClick();
        final Activity timeline = AppDriver.next(edit);
        ShareDriver.answerSignIn(true);
        AppDriver.settle(() -> timeline.findViewById(R.id.timeline_root_view).isShown());
        String text = "My sticker " + UUID.randomUUID();
        ((EditText) timeline.findViewById(R.id.timeline_edit_view)).setText(text);
        timeline.findViewById(R.id.timeline_post).performClick();
        AppDriver.settle(timeline::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(timeline).getResultCode());
        JsonObject post = null;
        for (JsonElement each : ShareDriver.posts(ShareDriver.accessToken(timeline))) {
            if (text.equals(each.getAsJsonObject().get("message").getAsString())) {
                post = each.getAsJsonObject();
            }
        }
        assertNotNull(post);
        assertTrue(ShareDriver.showsSticker(edit.getBitmap(), ShareDriver.upload(post.get("oid").getAsString())));
    }
}
