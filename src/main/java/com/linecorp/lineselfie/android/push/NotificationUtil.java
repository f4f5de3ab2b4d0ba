/*
 * Builds and posts the one system notification for an incoming push payload.
 * generateNotificationForPush downloads the icon and, on Jelly Bean and later, a big picture
 * chosen by screen size, then scales both. It falls back to the launcher icon and the app name
 * when data is missing, and picks a big-picture or big-text style. The downloads retry with long
 * sleeps, so the whole path blocks and must run off the main thread, as
 * testGenerateNotificationAsync does with its own executor. Every notification uses the same ID,
 * so each new push replaces the one shown before.
 */
package com.linecorp.lineselfie.android.push;

import android.annotation.SuppressLint;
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

import com.google.gsonex.annotations.SerializedName;
import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.model.BaseModel;

import java.util.concurrent.Executors;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageUtils;

public class NotificationUtil {
    private static final LogObject LOG = PushUtilities.LOG;
    /**
     * Fixed notification ID; posting again with it replaces the visible notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID_SELFIE_STICKER = 0;
    private static final int HIGH_RESOLUSION_PIVOT = 640;

    /**
     * Debug-only helper that posts a notification built from fixed sample values; outside debug
     * builds it does nothing. The work runs on a new single-thread executor because
     * generateNotificationForPush can block for a minute or more.
     */
    public static void testGenerateNotificationAsync(final Context context, String stickerSetId) {
        final NotiParams params = new NotiParams();
        params.stickerSetId = stickerSetId;
        params.title = "test title";
        params.msg = "message\ntest1\ntest2\ntest3\n12312454534535304698340683054304358908543043038sdfsf ";
        params.iconUrl = "http://beta.images.example/push/iconFileEn1408329793899.png";
        params.iconBig640Url = "http://beta.images.example/push/iconBigFileEn1408329793901.png_640.jpg";
        params.iconBig320Url = "http://beta.images.example/push/iconBigFileEn1408329793901.png_320.jpg";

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
     * Push payload parsed from JSON by the intent service; the annotations map the payload keys
     * icon, iconBig320 and iconBig640 onto the URL fields. Any field may be null; the icon and
     * title get defaults when the notification is built.
     */
    public static class NotiParams extends BaseModel {
        public String title;
        public String msg;

        @SerializedName("icon")
        public String iconUrl;

        @SerializedName("iconBig320")
        public String iconBig320Url;

        @SerializedName("iconBig640")
        public String iconBig640Url;

        public String msgId;
        public String stickerSetId;

    }

    public static void generateNotificationForPush(Context context, NotiParams params) {
        if (AppConfig.isDebug()) {
            LOG.info("===== NotificationUtil.generateNotificationForPush " + params);
        }

        // Tapping the notification starts StartActivityDispatchService, with the sticker set ID
        // passed as an extra.
        Intent notificationIntent = new Intent(context, StartActivityDispatchService.class);
        notificationIntent.putExtra("stickerSetId", params.stickerSetId);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
        // service, so the extra always carries the latest push's sticker set ID.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // A download may take three attempts with 30-second waits between them, so this line alone
        // can block for about a minute.
        Bitmap smallIcon = params.iconUrl == null ? null : NotificationUtil.downloadBitmapAndRetry(params.iconUrl);

        // Scaled to the notification's large-icon size. A missing or failed download stays null
        // here and is replaced by the launcher icon below.
        smallIcon = resizeBigIconBitmapIfNecessary(context, smallIcon);

        if (smallIcon == null) {
            smallIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_icon);
        }

        if (TextUtils.isEmpty(params.title)) {
            params.title = context.getString(R.string.app_name);
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bitmap bigIcon;
            // Picks the image variant by the display's shorter side: a 720x1280 screen gives 720 >
            // 640 and loads the 640 image, while a 480x800 screen loads the 320 one.
            if (getScreenDisplayWidth(context) > 640) {
                bigIcon = params.iconBig640Url == null ? null : NotificationUtil
                        .downloadBitmapAndRetry(params.iconBig640Url);
            } else {
                bigIcon = params.iconBig320Url == null ? null : NotificationUtil
                        .downloadBitmapAndRetry(params.iconBig320Url);
            }

            bigIcon = resizeBigPictureBitmapIfNecessary(context, bigIcon);

            // Uses big-picture style only when a big image was obtained. Otherwise, and on
            // releases before Jelly Bean, the message is shown in big-text style.
            notification = bigIcon == null ? makeBigTextNotification(context, pendingIntent, params.title, params.msg,
                    R.drawable.launcher_icon, smallIcon) : makeBigPictureNotification(context, pendingIntent,
                    params.title, params.msg, R.drawable.launcher_icon, smallIcon, bigIcon);

        } else {
            notification = makeBigTextNotification(context, pendingIntent, params.title, params.msg,
                    R.drawable.launcher_icon, smallIcon);

        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID_SELFIE_STICKER, notification);

    }

    @SuppressLint("NewApi")
    private static Notification makeBigPictureNotification(Context context, PendingIntent pendingIntent, String title,
            String message, int smallDrawableIcon, Bitmap smallIcon, Bitmap bigIcon) {

        // The ticker joins title and message with a space, so "Hi" and "New stickers" give "Hi New
        // stickers"; with an empty or null message only the title is used.
        String tickerText = TextUtils.isEmpty(message) ? title : title + " " + message;

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        // The picture is shown only when the notification is expanded; in collapsed form the large
        // icon is the small bitmap.
        bigPictureStyle.bigPicture(bigIcon);
        bigPictureStyle.setSummaryText(message);
        bigPictureStyle.setBigContentTitle(title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true)
                .setContentIntent(pendingIntent).setContentTitle(title).setContentText(message).setTicker(tickerText)
                .setSmallIcon(smallDrawableIcon).setLargeIcon(smallIcon).setStyle(bigPictureStyle);

        Notification notification = builder.build();

        return notification;
    }

    private static Notification makeBigTextNotification(Context context, PendingIntent pendingIntent, String title,
            String message, int smallDrawableIcon, Bitmap smallIcon) {

        String tickerText = TextUtils.isEmpty(message) ? title : title + " " + message;

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true)
                .setContentIntent(pendingIntent).setContentTitle(title).setContentText(message).setTicker(tickerText)
                .setSmallIcon(smallDrawableIcon).setLargeIcon(smallIcon).setStyle(bigTextStyle);

        Notification notification = builder.build();

        // Set the icon on the content view explicitly for pre-Honeycomb devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification.contentView.setImageViewBitmap(android.R.id.icon, smallIcon);

        }

        return notification;
    }

    private static Bitmap resizeBigIconBitmapIfNecessary(Context context, Bitmap bitmap) {
        if (bitmap != null) {
            int iconSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Takes the shorter of the platform's large-icon width and height so the scaled
                // icon fits both ways. Older releases lack these dimensions and use the app's own
                // size resource instead.
                iconSize = Math.min(
                        context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                        context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height));
            } else {
                iconSize = context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
            }
            bitmap = ImageUtils.scaleGracefully(bitmap, iconSize, true);
        }
        return bitmap;
    }

    private static Bitmap resizeBigPictureBitmapIfNecessary(Context context, Bitmap bitmap) {
        if (bitmap != null) {
            // Scaled against the display's shorter side, the same value that chose between the 320
            // and 640 images.
            int pictureSize = NotificationUtil.getScreenDisplayWidth(context);
            bitmap = ImageUtils.scaleGracefully(bitmap, pictureSize, true);
        }

        return bitmap;
    }

    @SuppressLint("NewApi")
    private static int getScreenDisplayWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        // Returns the shorter side so the result does not change with orientation: 1080x1920 gives
        // 1080 in both portrait and landscape.
        return Math.min(size.x, size.y);
    }

    private static Bitmap downloadBitmapAndRetry(String iconUrl) {
        Bitmap retval = null;

        // Three attempts in total, with a 30-second pause after each failed attempt except the
        // last. The first non-null bitmap ends the loop, and null is returned when all attempts
        // fail.
        final int MAX_RETRY_COUNT = 3;

        for (int i = 0; i < MAX_RETRY_COUNT; i++) {
            retval = SelfieImageLoader.loadImageSync(SelfieImageLoader.ImageLoaderType.NETWORK_CACHE, iconUrl);

            if (retval != null) {
                break;
            }

            if (i < MAX_RETRY_COUNT - 1) {
                LOG.debug("downloadBitmap retry " + i);
                SystemClock.sleep(30000); // wait retry after 30 seconds
            }
        }

        return retval;
    }

}
