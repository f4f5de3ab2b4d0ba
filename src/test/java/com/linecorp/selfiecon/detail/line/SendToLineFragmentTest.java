package com.linecorp.selfiecon.detail.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.ShareDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.activity.StickerEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Sending a sticker to a friend from the editor: sign in through the SDK, the friend list loads,
 * the sticker is uploaded and sent, and the friend's row shows it sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendToLineFragmentTest {

    private static final String FRIEND = "Sora";
    /** Where the stand-in OBS keeps each channel's uploads. */
    private static final String UPLOADS = "target/standin/received/obs/";

    @Test
    public void aMessageReachesTheChosenFriend() throws Exception {
        StandInServers.start();
        ShareDriver.installMessenger();
        final StickerEditActivity edit = ShareDriver.toEditor();
        long start = System.currentTimeMillis();

        edit.findViewById(R.id.send_to_line_btn).performClick();
        ShareDriver.answerSignIn(true);
        AppDriver.settle(() -> friendRow(edit) != null);
        final LineFriendListAdapter.ChildViewHolder friend = friendRow(edit);
        String friendMid = friend.user.mid;
        friend.sendButton.performClick();
        confirmSent(edit, friend);

        JsonObject message = null;
        for (JsonElement each : ShareDriver.messagesToFriends(ShareDriver.accessToken(edit))) {
            if (each.getAsJsonObject().get("time").getAsLong() >= start) {
                message = each.getAsJsonObject();
            }
        }
        assertEquals(friendMid, message.get("toMid").getAsString());
        assertEquals(edit.getStickerModel().stickerId, message.get("stickerId").getAsString());
        Bitmap image = ShareDriver.upload(message.get("oid").getAsString());
        assertTrue(image.getWidth() > 0 && image.getWidth() <= edit.getBitmap().getWidth());
    }

    @Test
    public void aSendAfterTheServerDroppedTheUploadUploadsTheStickerAgain() throws Exception {
        StandInServers.start();
        ShareDriver.installMessenger();
        final StickerEditActivity edit = ShareDriver.toEditor();
        edit.findViewById(R.id.send_to_line_btn).performClick();
        ShareDriver.answerSignIn(true);
        sendToFriendAndClose(edit);
        // the first send saves the sticker, clearing its upload id; the next upload is kept for it
        edit.findViewById(R.id.send_to_line_btn).performClick();
        String keptOid = sendToFriendAndClose(edit).get("oid").getAsString();
        // the server expires that upload
        assertTrue(new File(UPLOADS + ShareDriver.channelId(), keptOid + ".json").delete());
        assertTrue(new File(UPLOADS + ShareDriver.channelId(), keptOid + ".data").delete());

        edit.findViewById(R.id.send_to_line_btn).performClick();
        String oid = sendToFriendAndClose(edit).get("oid").getAsString();

        assertNotEquals(keptOid, oid);
        assertTrue(ShareDriver.upload(oid).getWidth() > 0);
    }

    @Test
    public void aTouchOnAFriendsSendButtonInTheLockedListSendsTheSticker() throws Exception {
        StandInServers.start();
        ShareDriver.installMessenger();
        final StickerEditActivity edit = ShareDriver.toEditor();
        long start = System.currentTimeMillis();
        edit.findViewById(R.id.send_to_line_btn).performClick();
        ShareDriver.answerSignIn(true);
        AppDriver.settle(() -> friendRow(edit) != null);
        final LineFriendListAdapter.ChildViewHolder friend = friendRow(edit);
        String friendMid = friend.user.mid;

        // the finger lands on the send button, the touch passing down from the list's parent
        ViewGroup listParent = (ViewGroup) edit.findViewById(R.id.send_to_line_list_view).getParent();
        Rect button = new Rect(0, 0, friend.sendButton.getWidth(), friend.sendButton.getHeight());
        listParent.offsetDescendantRectToMyCoords(friend.sendButton, button);
        long now = SystemClock.uptimeMillis();
        listParent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.exactCenterX(), button.exactCenterY(), 0));
        listParent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, button.exactCenterX(), button.exactCenterY(), 0));
        confirmSent(edit, friend);

        JsonObject message = newestMessage(edit);
        assertTrue(message.get("time").getAsLong() >= start);
        assertEquals(friendMid, message.get("toMid").getAsString());
    }

    /**
     * Taps the friend's send button, confirms, checks that the friend's row shows the sticker sent
     * and closes the send screen. Returns the newest message the account sent to a friend.
     */
    private static JsonObject sendToFriendAndClose(final StickerEditActivity edit) throws Exception {
        AppDriver.settle(() -> friendRow(edit) != null);
        final LineFriendListAdapter.ChildViewHolder friend = friendRow(edit);
        friend.sendButton.performClick();
        confirmSent(edit, friend);
        edit.onBackPressed();
        AppDriver.settle(() -> edit.getFragmentManager().findFragmentByTag(SendToLineFragment.FRAGMENT_TAG) == null);
        return newestMessage(edit);
    }

    /** Confirms the send dialog and checks that the friend's row shows the sticker sent. */
    private static void confirmSent(StickerEditActivity edit, final LineFriendListAdapter.ChildViewHolder friend) {
        assertTrue(AppDriver.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        final String sent = edit.getString(R.string.sent).toUpperCase();
        AppDriver.settle(() -> sent.contentEquals(friend.sendButton.getText()));
        assertEquals(sent, friend.sendButton.getText().toString());
    }

    /** The newest message the account sent to a friend. */
    private static JsonObject newestMessage(StickerEditActivity edit) throws Exception {
        JsonArray messages = ShareDriver.messagesToFriends(ShareDriver.accessToken(edit));
        return messages.get(messages.size() - 1).getAsJsonObject();
    }

    /** The friend's row in the send screen's list, once the list shows it. */
    private static LineFriendListAdapter.ChildViewHolder friendRow(StickerEditActivity edit) {
        Fragment sendScreen = edit.getFragmentManager().findFragmentByTag(SendToLineFragment.FRAGMENT_TAG);
        if (sendScreen == null || sendScreen.getView() == null) {
            return null;
        }
        for (View row : AppDriver.findAll(sendScreen.getView(), View.class)) {
            if (row.isShown() && row.getTag() instanceof LineFriendListAdapter.ChildViewHolder) {
                LineFriendListAdapter.ChildViewHolder holder = (LineFriendListAdapter.ChildViewHolder) row.getTag();
                if (FRIEND.contentEquals(holder.textView.getText())) {
                    return holder;
                }
            }
        }
        return null;
    }
}
