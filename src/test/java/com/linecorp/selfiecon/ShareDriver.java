package com.linecorp.selfiecon;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.activity.StickerEditActivity;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.line.LineLoginInfoPreference;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.utils.SharingUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.obfuscate.AccessTokenCache;

/**
 * For the share and send tests: drives the app to the sticker editor's share page and friend list
 * as a user would (a photo in the gallery becomes a sticker through the main screen, the camera's
 * gallery and the confirm screen), puts other apps on the device (the messenger, whose sign-in the
 * share and send screens need, an app that takes shared images, the photo editor, and the contacts
 * app), answers the SDK's sign-in question, and reads over HTTP what the stand-in servers got:
 * timeline posts, sticker messages and OBS uploads.
 */
public final class ShareDriver {

    public static final String IMAGE_APP = "com.example.gallery";
    public static final String IMAGE_APP_LABEL = "Gallery";

    private static final String API = "http://api.example";
    private static final String OBS = "http://store.example";

    private ShareDriver() {
    }

    /** From the app's main screen to the editor showing a sticker made from a photo in the gallery. */
    public static StickerEditActivity toEditor() throws Exception {
        // a phone's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeviceMediaStore.install();
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.rgb(40, 90, 200));
        DeviceMediaStore.addPhoto("face", photo);
        newProcess();
        final MainActivity main = AppDriver.toMainScreen();
        // a sticker of the Love page with no face yet, so the camera opens for it
        AppDriver.showPage(main, MainModel.MainPageType.LOVE);
        AppDriver.settle(() -> faceless(main) != null);
        faceless(main).performClick();
        final CameraActivity camera = (CameraActivity) AppDriver.next(main);
        camera.findViewById(R.id.take_btn_gallery).performClick();
        AppDriver.settle(() -> galleryPhoto(camera) != null);
        galleryPhoto(camera).performClick();
        AppDriver.settle(() -> camera.getModel().isConfirmScreen());
        camera.findViewById(R.id.take_btn_ok).performClick();
        final StickerEditActivity edit = (StickerEditActivity) AppDriver.next(camera);
        AppDriver.settle(() -> edit.getStickerEditModel().isEditingNow());
        return edit;
    }

    /**
     * The app's event bus, sticker list and the SDK's token are process-wide singletons that
     * outlive a test's device (the classes stay loaded from test to test), the bus with the screens
     * of earlier tests still subscribed. They are set as a new process on this device has them: a
     * new bus, the sticker list read from this device's (empty) database, no token.
     */
    public static void newProcess() throws Exception {
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
        AccessTokenCache.getInstance().removeCachedAccessToken();
        final boolean[] reloaded = {false};
        StickerModelContainer.getInstance().updateDBListAsync(false, result -> reloaded[0] = true);
        AppDriver.settle(() -> reloaded[0]);
    }

    private static View faceless(MainActivity main) {
        for (View cell : AppDriver.stickerCells(main.getWindow().getDecorView())) {
            if (!AppDriver.stickerOf(cell).isUserFaceSaved()) {
                return cell;
            }
        }
        return null;
    }

    private static View galleryPhoto(CameraActivity camera) {
        Fragment gallery = camera.getFragmentManager().findFragmentByTag("galleryFragment");
        if (gallery == null || gallery.getView() == null) {
            return null;
        }
        for (ImageView view : AppDriver.findAll(gallery.getView(), ImageView.class)) {
            if (view.getId() == R.id.take_gallery_photo_item_image && Integer.valueOf(1).equals(view.getTag())) {
                return view;
            }
        }
        return null;
    }

    /** Taps the editor's share button (its onClick); the page is ready once its files are saved. */
    public static View toSharePage(final StickerEditActivity edit) {
        edit.onClickShare(null);
        AppDriver.settle(() -> edit.getFilePath(true) != null);
        return edit.getFragmentManager().findFragmentByTag("detailShareFragment").getView();
    }

    /** The share page's icon labelled with the given text. */
    public static View shareIcon(View sharePage, String label) {
        for (TextView text : AppDriver.findAll(sharePage, TextView.class)) {
            if (text.getId() == R.id.detail_share_item_text && label.contentEquals(text.getText())) {
                return ((View) text.getParent()).findViewById(R.id.detail_share_item_image);
            }
        }
        throw new AssertionError("no share icon " + label);
    }

    /** The messenger app on the device, at a version the share and send screens take. */
    public static void installMessenger() {
        installApp(SharingUtils.LINE, "Messenger", "5.0.0", new IntentFilter(Intent.ACTION_MAIN));
    }

    /** An app that takes images shared to it. */
    public static void installImageApp() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        installApp(IMAGE_APP, IMAGE_APP_LABEL, "1.0", filter);
    }

    /** The photo editor app on the device, at the given version. */
    public static void installPhotoEditor(String version) {
        installApp(SharingUtils.ShareAppType.LINE_CAMERA.packageName, "Photo editor", version, new IntentFilter(Intent.ACTION_MAIN));
    }

    /** The phone's contacts app, which picks a contact for another app. */
    public static void installContactsApp() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(ContentResolver.SCHEME_CONTENT);
        filter.addDataAuthority(ContactsContract.AUTHORITY, null);
        installApp("com.example.contacts", "Contacts", "1.0", filter);
    }

    private static void installApp(String packageName, String label, String version, IntentFilter filter) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(packageManager).installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(packageManager).addActivityIfNotPresent(activity);
        shadowOf(packageManager).addIntentFilterForActivity(activity, filter);
    }

    /** Waits for the messenger SDK's sign-in question and answers it. */
    public static void answerSignIn(boolean signIn) {
        AppDriver.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(signIn ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** The access token the app keeps for its messenger account. */
    public static String accessToken(Context context) {
        return new LineLoginInfoPreference(context).getLineLoginInfo().accessToken;
    }

    /** The app's channel on the OBS. */
    public static String channelId() {
        return String.valueOf(LineSdkContextManager.getSdkContext().getChannelId());
    }

    /** The timeline posts of the token's account, oldest first: {message, oid, from, time}. */
    public static JsonArray posts(String accessToken) throws IOException {
        return json(API + "/v2/line/timeline", accessToken).getAsJsonArray("posts");
    }

    /** The sticker messages the token's account sent to friends: {toMid, oid, stickerId, from, time}. */
    public static JsonArray messagesToFriends(String accessToken) throws IOException {
        return json(API + "/v2/line/message/sticker/F", accessToken).getAsJsonArray("messages");
    }

    /** Every image uploaded to the app's channel on the OBS: {oid, mid, params, size, time}. */
    public static JsonArray uploads() throws IOException {
        return json(OBS + "/r/cp/" + channelId(), null).getAsJsonArray("uploads");
    }

    /** The image uploaded to the app's channel on the OBS under oid. */
    public static Bitmap upload(String oid) throws IOException {
        byte[] bytes = get(OBS + "/r/cp/" + channelId() + "/" + oid, null);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static JsonObject json(String url, String accessToken) throws IOException {
        return JsonParser.parseString(new String(get(url, accessToken), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] get(String url, String accessToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (accessToken != null) {
            connection.setRequestProperty("x-lct", accessToken);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Whether the picture shows the sticker: the same size, and nearly every opaque pixel of the
     * sticker (sampled every fourth pixel) in nearly the same colour, as JPEG keeps it.
     */
    public static boolean showsSticker(Bitmap sticker, Bitmap picture) {
        if (picture == null || picture.getWidth() != sticker.getWidth() || picture.getHeight() != sticker.getHeight()) {
            return false;
        }
        int opaque = 0;
        int same = 0;
        for (int y = 0; y < sticker.getHeight(); y += 4) {
            for (int x = 0; x < sticker.getWidth(); x += 4) {
                int expected = sticker.getPixel(x, y);
                if (Color.alpha(expected) == 255) {
                    opaque++;
                    int actual = picture.getPixel(x, y);
                    if (Math.abs(Color.red(expected) - Color.red(actual)) < 24
                            && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                            && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24) {
                        same++;
                    }
                }
            }
        }
        return opaque > 0 && same >= opaque * 0.95;
    }
}
