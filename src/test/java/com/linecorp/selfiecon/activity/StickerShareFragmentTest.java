package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.ShareDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.utils.SaveUtils;
import com.linecorp.selfiecon.utils.SharingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The editor's share page: saving the sticker to the gallery, sharing it to another app, setting it
 * as a contact's photo, and posting it to the messenger's timeline.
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
        // Waits until the save folder holds a file and the media store has a row for it; taking
        // the first file assumes the folder was empty before.
        AppDriver.settle(() -> folder.list().length > 0 && galleryHas(edit, folder.listFiles()[0]));

        File saved = folder.listFiles()[0];
        assertTrue(galleryHas(edit, saved));
        assertTrue(ShareDriver.showsSticker(edit.getBitmap(), BitmapFactory.decodeFile(saved.getPath())));
    }

    private static boolean galleryHas(Activity activity, File file) {
        // Asks the media store for image rows whose DATA column equals the file's path.
        try (Cursor images = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DATA + "=?", new String[] {file.getPath()}, null)) {
            // Exactly one row counts as present, and a null cursor as absent; try-with-resources
            // skips close when the cursor is null.
            return images != null && images.getCount() == 1;
        }
    }

    @Test
    public void theShareIntentCarriesItsFile() throws Exception {
        StandInServers.start();
        // Installs the app whose icon the share page labels IMAGE_APP_LABEL.
        ShareDriver.installImageApp();
        final StickerEditActivity edit = ShareDriver.toEditor();
        View sharePage = ShareDriver.toSharePage(edit);

        ShareDriver.shareIcon(sharePage, ShareDriver.IMAGE_APP_LABEL).performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        AppDriver.settle(() -> shadowOf(edit).peekNextStartedActivity() != null);

        Intent share = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(ShareDriver.IMAGE_APP, share.getPackage());
        File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared file must match the file at edit.getFilePath(true) byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(edit.getFilePath(true)).toPath()), Files.readAllBytes(shared.toPath()));
        assertTrue(ShareDriver.showsSticker(edit.getBitmap(), BitmapFactory.decodeFile(shared.getPath())));
    }

    @Test
    public void anAppAtATwoPartVersionThatIsNewEnoughTakesTheShare() throws Exception {
        StandInServers.start();
        // A version of just two parts, "2.4", which the share must accept as new enough.
        ShareDriver.installPhotoEditor("2.4");
        final StickerEditActivity edit = ShareDriver.toEditor();
        View sharePage = ShareDriver.toSharePage(edit);

        ShareDriver.shareIcon(sharePage, edit.getString(R.string.aillis)).performClick();
        // Also stops on a dialog, so an update notice would end the wait instead of the timeout
        // and be caught below.
        AppDriver.settle(() -> shadowOf(edit).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);

        // no notice that the app must be updated
        assertNull(ShadowDialog.getLatestDialog());
        Intent share = shadowOf(edit).getNextStartedActivity();
        assertEquals(SharingUtils.ShareAppType.LINE_CAMERA.packageName + ".SEND", share.getAction());
        File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(ShareDriver.showsSticker(edit.getBitmap(), BitmapFactory.decodeFile(shared.getPath())));
    }

    @Test
    public void aPickedContactGetsTheStickerAsPhoto() throws Exception {
        StandInServers.start();
        ShareDriver.installContactsApp();
        final StickerEditActivity edit = ShareDriver.toEditor();
        // Registered before the share page opens, so the app's contact queries and photo writes
        // reach PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.PHOTO_ID, 0);
        // Returns the contact's uri with its new row id; this uri later answers the pick.
        Uri picked = edit.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        ContentValues rawContact = new ContentValues();
        rawContact.put(ContactsContract.RawContacts.CONTACT_ID, ContentUris.parseId(picked));
        // The raw contact belongs to the picked contact, and its id names the photo file checked
        // at the end.
        long rawContactId = ContentUris.parseId(edit.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, rawContact));
        View sharePage = ShareDriver.toSharePage(edit);

        ShareDriver.shareIcon(sharePage, edit.getString(R.string.share_contact)).performClick();
        AppDriver.settle(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        // Answers the pick intent with the contact's uri, as a contact picker would.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        final String saved = edit.getString(R.string.alert_share_contact_save_complete);
        // Waits until some text in the editor's window equals the save-complete message.
        AppDriver.settle(() -> AppDriver.texts(edit.getWindow().getDecorView()).contains(saved));

        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertTrue(ShareDriver.showsSticker(edit.getBitmap(), BitmapFactory.decodeFile(PhoneContacts.photo(rawContactId).getPath())));
    }

    /**
     * The phone's contacts provider: Robolectric's device has none, so this keeps contacts and
     * their raw contacts in tables and answers queries on them, and keeps each raw contact's
     * display photo in a file.
     */
    public static class PhoneContacts extends ContentProvider {

        /**
         * Created in onCreate; each provider instance has its own in-memory tables.
         */
        private SQLiteDatabase db;

        /**
         * The same file serves reading and writing; raw contact 3, for example, maps to
         * display_photo_3 in the cache directory.
         */
        static File photo(long rawContactId) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "display_photo_" + rawContactId);
        }

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so contacts exist only for the life of this
            // provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, photo_id INTEGER)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The first path segment names the table: a uri ending in raw_contacts/5 queries
            // raw_contacts, and grouping and having are not supported.
            return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 on failure, which then ends up in the
            // returned uri.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        /** raw_contacts/{id}/display_photo */
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // The second path segment is the raw contact id, so raw_contacts/3/display_photo opens
            // display_photo_3.
            File file = photo(Long.parseLong(uri.getPathSegments().get(1)));
            // parseMode turns the mode string into open flags, and offset 0 with UNKNOWN_LENGTH
            // covers the whole file.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode)), 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // update and delete change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for any uri.
            return null;
        }
    }

    @Test
    public void aPostReachesTheTimeline() throws Exception {
        StandInServers.start();
        ShareDriver.installMessenger();
        StickerEditActivity edit = ShareDriver.toEditor();
        View sharePage = ShareDriver.toSharePage(edit);

        ShareDriver.shareIcon(sharePage, edit.getString(R.string.share_line_timeline)).performClick();
        final Activity timeline = AppDriver.next(edit);
        // Accepts the sign-in that the timeline screen asks for.
        ShareDriver.answerSignIn(true);
        AppDriver.settle(() -> timeline.findViewById(R.id.timeline_root_view).isShown());
        // A random suffix lets the test pick its own post out of whatever the server already
        // holds.
        String text = "My sticker " + UUID.randomUUID();
        ((EditText) timeline.findViewById(R.id.timeline_edit_view)).setText(text);
        timeline.findViewById(R.id.timeline_post).performClick();
        AppDriver.settle(timeline::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(timeline).getResultCode());
        JsonObject post = null;
        // If several posts carried the same text, the last one would be kept.
        for (JsonElement each : ShareDriver.posts(ShareDriver.accessToken(timeline))) {
            if (text.equals(each.getAsJsonObject().get("message").getAsString())) {
                post = each.getAsJsonObject();
            }
        }
        assertNotNull(post);
        // The uploaded image is fetched by the post's oid and compared with the editor's bitmap.
        assertTrue(ShareDriver.showsSticker(edit.getBitmap(), ShareDriver.upload(post.get("oid").getAsString())));
    }

    @Test
    public void aCancelledSignInShowsThatPostingWasNotAllowed() throws Exception {
        StandInServers.start();
        ShareDriver.installMessenger();
        StickerEditActivity edit = ShareDriver.toEditor();
        View sharePage = ShareDriver.toSharePage(edit);

        ShareDriver.shareIcon(sharePage, edit.getString(R.string.share_line_timeline)).performClick();
        final Activity timeline = AppDriver.next(edit);
        // Declines the sign-in, after which the timeline screen finishes.
        ShareDriver.answerSignIn(false);
        AppDriver.settle(timeline::isFinishing);
        // Hands the timeline's result code and intent back to the editor, as the system would when
        // that screen finishes.
        shadowOf(edit).receiveResult(timeline.getIntent(), shadowOf(timeline).getResultCode(), shadowOf(timeline).getResultIntent());

        // The dialog the editor shows in answer to that result.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // cancelled, not failed
        assertEquals(edit.getString(R.string.share_line_disallowed), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
    }
}
