package com.linecorp.selfiecon.detail.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.view.View;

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

/**
 * Sending a sticker to a friend from the editor: sign in through the SDK, the friend list loads,
 * the sticker is uploaded and sent, and the friend's row shows it sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendToLineFragmentTest {

    private static final String FRIEND = "Sora";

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
        AppDriver.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        final String sent = edit.getString(R.string.sent).toUpperCase();
        AppDriver.settle(() -> sent.contentEquals(friend.sendButton.getText()));

        assertEquals(sent, friend.sendButton.getText().toString());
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
