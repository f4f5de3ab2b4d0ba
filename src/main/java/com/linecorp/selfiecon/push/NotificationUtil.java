/*
 * Builds and posts one system notification from a push payload, reusing the same notification id
 * so each new push replaces the previous one. generateNotificationForPush downloads a large icon
 * and, on API 16 and up, a big picture sized by the shorter screen side. It scales both, falls
 * back to the launcher icon and the app name, and then chooses a big-picture or big-text style.
 * Downloads block and may sleep between retries, so callers run it on a worker thread, as the
 * debug helper and PushGCMIntentService do.
 */
package com.linecorp.selfiecon.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.annotations.SerializedName;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.common.model.BaseModel;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import java.util.concurrent.Executors;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageUtils;

public class NotificationUtil {

    private static final LogObject LOG = PushUtilities.LOG;
    private static final int NOTIFICATION_ID_SELFIE_STICKER = 0;
    /**
     * Pixel threshold compared with the shorter screen side to choose between the 640 and 320
     * big-picture URLs.
     */
    private static final int HIGH_RESOLUSION_PIVOT = 640;

    /**
     * Posts a notification built from fixed sample values on a new single-thread executor, so the
     * blocking downloads stay off the caller's thread; it does nothing unless AppConfig reports a
     * debug build.
     */
    public static void testGenerateNotificationAsync(final Context context, final String stickerSetId) {

        final NotiParams params = new NotiParams();
        params.stickerSetId = stickerSetId;
        params.title = "test title";
        params.msg = "message\ntest1\ntest2\ntest3\n12312454534535304698340683054304358908543043038sdfsf ";
        params.iconUrl = "http://cdn.example/push/iconFileEn1408329793899.png";
        params.iconBig640Url = "http://cdn.example/push/iconBigFileEn1408329793901.png_640.jpg";
        params.iconBig320Url = "http://cdn.example/push/iconBigFileEn1408329793901.png_320.jpg";

        if (AppConfig.isDebug()) {
            Executors.newSingleThreadScheduledExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    generateNotificationForPush(context, params);
                }
            });
        }
    }

    /**
     * Blocking call: each image download can take three attempts with 30-second pauses between
     * them. The caller's params object is also changed when the title is empty.
     */
    public static void generateNotificationForPush(Context context, NotiParams params) {

        if (AppConfig.isDebug()) {
            LOG.info("===== NotificationUtil.generateNotificationForPush " + params);
        }

        // compose a message
        Intent i = new Intent(context, StartActivityDispatchService.class);
        // When the notification is tapped, StartActivityDispatchService receives this sticker set
        // id.
        i.putExtra("stickerSetId", params.stickerSetId);

        // The request code matches the notification id, and FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent, so a tap always carries the newest stickerSetId.
        PendingIntent pi = PendingIntent.getService(context, NOTIFICATION_ID_SELFIE_STICKER, i, PendingIntent.FLAG_CANCEL_CURRENT);
        // A null URL skips the download. A failed download stays null through the resize, and the
        // unscaled launcher icon is then decoded in its place.
        Bitmap iconBmp = params.iconUrl == null ? null : downloadBitmapAndRetry(params.iconUrl);
        iconBmp = resizeBigIconBitmapIfNecessary(context, iconBmp);
        if (iconBmp == null) {
            iconBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_icon);
        }

        // A null or empty title is replaced by the app name, and the change is written back into
        // params.
        if (TextUtils.isEmpty(params.title)) {
            params.title = context.getString(R.string.app_name);
        }

        // Big picture notifications are available on SDK 16+
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            Bitmap bigPicture = null;
            // Example: a 720x1280 screen gives 720, which is over 640, so the 640 asset is used; a
            // 480x800 screen gives 480, so the 320 asset is used.
            if (getScreenDisplayWidth(context) > HIGH_RESOLUSION_PIVOT) {
                bigPicture = params.iconBig640Url == null ? null : downloadBitmapAndRetry(params.iconBig640Url);
            } else {
                bigPicture = params.iconBig320Url == null ? null : downloadBitmapAndRetry(params.iconBig320Url);
            }
            bigPicture = resizeBigPictureBitmapIfNecessary(context, bigPicture);

            // A missing or failed big picture falls back to the big-text layout, so the message is
            // still shown expanded.
            if (bigPicture == null) {
                notification = makeBigTextNotification(context, pi, params.title, params.msg, R.drawable.launcher_icon, iconBmp);
            }
            else {
                notification = makeBigPictureNotification(context, pi, params.title, params.msg, R.drawable.launcher_icon, iconBmp, bigPicture);
            }
        }
        else {
            // Older platforms get the big text notification
            notification = makeBigTextNotification(context, pi, params.title, params.msg, R.drawable.launcher_icon, iconBmp);
        }

        // Send the notification
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is used for every push, so this replaces any notification from this class that is
        // still showing.
        nm.notify(NOTIFICATION_ID_SELFIE_STICKER, notification);
        
    }

    private static Notification makeBigPictureNotification(Context context, PendingIntent pi, String title, String msg, int iconSmall, Bitmap iconLarge, Bitmap bigPicture) {
        // The ticker is the title alone when msg is empty; otherwise title and msg are joined by a
        // space, so "Hi" and "New set" give "Hi New set".
        String tickerText = TextUtils.isEmpty(msg) ? title : (title + " " + msg);

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.bigPicture(bigPicture);
        // In the expanded view the message appears as the summary under the picture, and the title
        // is repeated as the big content title.
        bigPictureStyle.setSummaryText(msg);
        bigPictureStyle.setBigContentTitle(title);

        // setAutoCancel removes the notification once the user taps it and the pending intent
        // fires.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context).setAutoCancel(true)
                .setContentIntent(pi)
                .setContentTitle(title)
                .setContentText(msg)
                .setTicker(tickerText)
                .setSmallIcon(iconSmall)
                .setLargeIcon(iconLarge)
                .setStyle(bigPictureStyle);
        return nb.build();
    }

    private static Notification makeBigTextNotification(Context context, PendingIntent pi, String title, String msg, int iconSmall, Bitmap iconLarge) {
        String tickerText = TextUtils.isEmpty(msg) ? title : (title + " " + msg);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(msg);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context).setAutoCancel(true)
                .setContentIntent(pi)
                .setContentTitle(title)
                .setContentText(msg)
                .setTicker(tickerText)
                .setSmallIcon(iconSmall)
                .setLargeIcon(iconLarge)
                .setStyle(bigTextStyle);

        Notification notification = nb.build();
        
        return notification;
    }

    private static Bitmap resizeBigIconBitmapIfNecessary(Context context, Bitmap bmp) {

        if (bmp != null) {
            // Target length is the smaller of the platform's large-icon width and height, so the
            // scaled bitmap fits both limits.
            int roundLength = Math.min(context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height));
            bmp = ImageUtils.scaleGracefully(bmp, roundLength, true);
        }

        return bmp;
    }

    private static Bitmap resizeBigPictureBitmapIfNecessary(Context context, Bitmap bmp) {

        if (bmp != null) {
            // The shorter screen side is the target, the same value that chose the 640 or 320
            // asset.
            int roundLength = getScreenDisplayWidth(context);
            bmp = ImageUtils.scaleGracefully(bmp, roundLength, true);
        }

        return bmp;
    }

    private static int getScreenDisplayWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The shorter side does not depend on orientation: 1080x1920 portrait and 1920x1080
        // landscape both return 1080.
        return Math.min(size.x, size.y); 
    }

    /**
     * Tries up to three loads and stops at the first non-null bitmap. It sleeps 30 seconds after
     * each failed attempt except the last, so a URL that never loads blocks for about a minute
     * plus load time and returns null.
     */
    private static Bitmap downloadBitmapAndRetry(String url) {
        Bitmap bmp = null;
        int count = 3;
        for (int i = 0; i < count; i++) {

            bmp = SelficonImageLoader.loadImageSync(ImageLoaderType.PNG_RESOURCE, url);

            if (bmp != null) {
                break;
            }

            if (i < count - 1) {
                LOG.debug("downloadBitmap retry " + i);
                SystemClock.sleep(30000);
            }
        }

        return bmp;
    }

    /**
     * Gson fills this payload model from the decoded push content; the three icon URLs come from
     * the JSON keys "icon", "iconBig640" and "iconBig320", and the other fields from their own
     * names.
     */
    public static class NotiParams extends BaseModel {
        public String msgId;
        public String stickerSetId;
        public String title;
        public String msg;
        @SerializedName("icon")
        public String iconUrl;
        @SerializedName("iconBig640")
        public String iconBig640Url;
        @SerializedName("iconBig320")
        public String iconBig320Url;
    }

}
