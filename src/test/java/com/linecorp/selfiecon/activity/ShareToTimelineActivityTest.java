/*
 * Opens the timeline screen for a JPEG the way the share page does, with a saved messenger sign-in
 * whose token the servers started by StandInServers no longer accept. It posts a message and
 * checks three things: the auth-failure text appears in a dialog, the screen stays open and the
 * OBS upload count is unchanged. setUp starts the servers and resets the process-wide singletons
 * before each test. A bare Activity plays the share page, so the timeline screen has a caller to
 * report its result to.
 */
package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.ShareDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.line.LineLoginInfoPreference;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.utils.SharingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import jp.quatenex.common.android.image.PlatformUtils;

/**
 * A rule the timeline post rests on: an upload the OBS refuses shows the error and posts nothing.
 * The screen is opened as the share page opens it, for a sticker file the share page saved. (A
 * sign-in the user cancels is in StickerShareFragmentTest, from the editor's share page.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareToTimelineActivityTest {

    private Activity sharePage;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        ShareDriver.newProcess();
        sharePage = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Activity openTimeline() throws Exception {
        Bitmap sticker = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.rgb(200, 40, 40));
        // The file goes under share/ in the app's files directory, named like a sticker file the
        // share page saves; mkdirs creates that folder on a fresh device.
        File file = new File(PlatformUtils.getFilesDirIntelligently(), "share/ycon_love_001.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            sticker.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ShareToTimelineActivity.startActivityForResult(sharePage, SharingUtils.REQUEST_CODE_SHARE_TO_TIMELINE, -1,
                Uri.fromFile(file));
        return AppDriver.next(sharePage);
    }

    @Test
    public void aFailedUploadShowsTheErrorAndSendsNothing() throws Exception {
        // signed in before, with a token the servers have since forgotten
        final LineLoginInfoPreference signIn = new LineLoginInfoPreference(sharePage);
        signIn.setLineLoginInfo(new LineLoginInfo("0123456789abcdef0123456789abcdef0123456789abcdef",
                "u4812f5b154ba69ac5eabceda8e1d765c"));
        // Polls until the login info reads back non-null, so the timeline screen opens only after
        // the sign-in is stored.
        AppDriver.settle(() -> new LineLoginInfoPreference(sharePage).getLineLoginInfo() != null);
        // The upload count is taken before posting; equality at the end shows the refused upload
        // added nothing to the channel.
        int uploads = ShareDriver.uploads().size();
        final Activity timeline = openTimeline();

        ((EditText) timeline.findViewById(R.id.timeline_edit_view)).setText("My sticker");
        timeline.findViewById(R.id.timeline_post).performClick();
        // errorShown stays null until a showing dialog has a content view, so this waits for the
        // error text itself.
        AppDriver.settle(() -> errorShown() != null);

        assertEquals(timeline.getString(R.string.share_line_auth_fail), errorShown());
        assertFalse(timeline.isFinishing());
        assertEquals(uploads, ShareDriver.uploads().size());
    }

    private static String errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.content) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
    }
}
