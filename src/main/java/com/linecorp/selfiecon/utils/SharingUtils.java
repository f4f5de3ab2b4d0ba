/*
 * Launches share and save flows for a finished sticker image. A caller passes a saved file path
 * and a target; the file is copied under a prefixed name, and the copy's file Uri goes either to a
 * plain ACTION_SEND for a given package or to a ShareAppType constant. That constant's shareNow
 * picks an intent, an install prompt or a local save. Before the copy, isShareAvaliable checks the
 * constant's package and minimum version by parsing the installed versionName into major and minor
 * numbers. A single static clickable flag is cleared when a share starts and set back by
 * completion callbacks, dialog dismissals or failure branches. changeContactProfile takes a picked
 * contact and, on a background task, writes the image as that contact's photo.
 */
package com.linecorp.selfiecon.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.ShareToTimelineActivity;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Static helpers only; the one piece of mutable state is the clickable guard below.
 */
public class SharingUtils {
    private static final LogObject LOG = new LogObject(SharingUtils.class.getSimpleName());
    /**
     * Package used by LINE_TIMELINE, both for its availability check and for the store page it
     * opens when the app is missing.
     */
    public static final String LINE = "jp.quatenex.line.android";
    /**
     * Request code under which CONTACTS starts the contact picker for a result;
     * changeContactProfile reads the contact id from such a result Intent.
     */
    public static final int REQUEST_CODE_CHANGE_CONTACT_PROFILE = 100;
    /**
     * Request code under which LINE_TIMELINE starts ShareToTimelineActivity for a result.
     */
    public static final int REQUEST_CODE_SHARE_TO_TIMELINE = 101;

    /**
     * Guard checked by both share entry points: it is false while a share is being prepared, so a
     * second tap is dropped until a callback, dialog dismissal or failure branch sets it back to
     * true. It is a plain static field with no synchronization.
     */
    private static boolean clickable = true;

    /**
     * The private constructor prevents instances.
     */
    private SharingUtils() {

    }

    /**
     * Tries the market: scheme first and falls back to the web store URL in a browser when no
     * activity handles that scheme. FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity
     * Context.
     */
    public static void startMarketDetailActivity(Context context, String marketId) {
        Uri uri = Uri.parse("market://details?id=" + marketId);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(it);
        } catch (ActivityNotFoundException e) {
            startBrowserWithUrl(context, "https://play.google.com/store/apps/details?id=" + marketId);
        }
    }

    /**
     * Any failure to start the browser is swallowed, and its only effect is to re-enable
     * clickable, so a failed launch does not leave the share buttons locked.
     */
    public static void startBrowserWithUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (Exception e) {
            setClickable(true);
        }

    }

    /**
     * Lets code outside this class release or set the shared guard directly.
     */
    public static void setClickable(boolean enabled) {
        clickable = enabled;
    }

    /**
     * Shares to one explicit package with ACTION_SEND, with no installed or version check. The
     * call does nothing when a share is already running or the path is null.
     */
    public static void shareWithPackageName(final Activity activity, String savedFilePath, final String packageName) {
        if (clickable && savedFilePath != null) {
            clickable = false;

            // The copy keeps the directory and prefixes the file name, e.g. "/sdcard/a/b.png"
            // becomes "/sdcard/a/selfie_b.png"; with no slash, lastIndexOf gives -1, so the prefix
            // goes at the very start.
            int slashPosition = savedFilePath.lastIndexOf("/");
            final String copyFilePath = savedFilePath.subSequence(0, slashPosition + 1) + "selfie_" + savedFilePath.subSequence(slashPosition + 1, savedFilePath.length());

            // The intent is built only inside the completion callback, so the receiving app is
            // handed the copy after the copy step has run.
            SaveUtils.copyShareTempFile(savedFilePath, copyFilePath, new SaveUtils.OnSaveCompletedListener() {
                @Override
                public void onSaveCompleted(boolean result) {
                    final File file = new File(copyFilePath);

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setPackage(packageName);

                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                    String text = ResourceUtils.getStringById(R.string.share_message_initialtext);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    // The same text goes into both EXTRA_TEXT and the "sms_body" extra, so
                    // messaging apps that read either key get it prefilled.
                    intent.putExtra("sms_body", text);

                    // A package with no matching send activity only logs a warning; the guard is
                    // released right after, either way.
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LOG.warn(e);
                    }
                    clickable = true;
                }
            });
        }
    }

    /**
     * Enum-driven share: it checks the target's availability, copies the file, sends an analytics
     * event and delegates to appType.shareNow with the copy's file Uri.
     */
    public static void shareWithAppType(final Activity activity, String savedFilePath, final ShareAppType appType, final StickerModel stickerInfo, final String nstatAreaCode) {
        if (clickable && savedFilePath != null) {
            clickable = false;
            // The status is computed once, before the copy, and captured by the callback; shareNow
            // branches on this value.
            final ShareAvailableStatus status = isShareAvaliable(activity.getApplicationContext(), appType.packageName, appType.minMajorVersion, appType.minMinorVersion);

            int slashPosition = savedFilePath.lastIndexOf("/");
            // Same naming as shareWithPackageName but with the "ycon_" prefix, e.g. "dir/b.png"
            // becomes "dir/ycon_b.png".
            final String copyFilePath = savedFilePath.subSequence(0, slashPosition + 1) + "ycon_" + savedFilePath.subSequence(slashPosition + 1, savedFilePath.length());

            SaveUtils.copyShareTempFile(savedFilePath, copyFilePath, new SaveUtils.OnSaveCompletedListener() {
                @Override
                public void onSaveCompleted(boolean result) {
                    final File file = new File(copyFilePath);
                    String stickerId = stickerInfo.stickerId;
                    // The event is sent before shareNow runs, tagged with the caller's area code,
                    // the constant's nstatCode and the sticker id.
                    NStatHelper.sendEvent(nstatAreaCode, appType.nstatCode, stickerId);
                    appType.shareNow(status, activity, stickerInfo, Uri.fromFile(file));
                    // The guard is released as soon as shareNow returns, so it covers the copy and
                    // the dispatch; dialogs and saves started inside shareNow set it to true again
                    // when they finish.
                    clickable = true;
                }
            });
        }
    }

    /**
     * True when at least one activity resolves the intent. Callers use it before startActivity so
     * that a missing handler takes their error branch; a null list counts as no match.
     */
    private static boolean isIntentSafe(Context context, Intent intent) {
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(
                intent, 0);
        return activities != null && activities.size() > 0;
    }

    /**
     * Each constant carries a target package (empty when no single app is targeted), minimum major
     * and minor versions, an analytics code, a label string id and a thumbnail drawable id. Each
     * one also implements shareNow for its own dispatch.
     */
    public enum ShareAppType {
        /**
         * The package name is empty, so the status passed in is always SHAREABLE and is not
         * consulted. The code finds an app that handles an smsto: view and sends the image to that
         * app's package.
         */
        MESSAGE("", -1, -1, "messagebutton", R.string.share_message, R.drawable.detail_btn_share_message_nor) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity owner, StickerModel stickerInfo, Uri uri) {
                PackageManager packageManager = owner.getPackageManager();
                Uri mmsUri = Uri.parse("smsto:");
                Intent mmsIntent = new Intent(Intent.ACTION_VIEW, mmsUri);

                List<ResolveInfo> list = packageManager.queryIntentActivities(mmsIntent, 0);
                // No SMS handler is found, so it shows an error and releases the guard.
                if (list.size() <= 0) {
                    CustomSnackBarHelper.showError(owner, R.string.alert_does_not_support_Message);
                    clickable = true;
                } else {
                    // Only the first resolved app is used, so the order the package manager
                    // returns decides the target.
                    ResolveInfo firstInfo = list.get(0);
                    String packageName = firstInfo.activityInfo.applicationInfo.packageName;

                    Intent intent = buildSendIntent(packageName, uri, owner.getResources(), R.string.share_message_initialtext);

                    if (isIntentSafe(owner, intent)) {
                        owner.startActivity(intent);
                    } else {
                        CustomSnackBarHelper.showError(owner, R.string.alert_does_not_support_Message);
                        clickable = true;
                    }
                }
            }
        },
        /**
         * Opens the contact picker for a result and does not use uri. changeContactProfile later
         * takes a file path and the picker's result Intent.
         */
        CONTACTS("", -1, -1, "contactbutton", R.string.share_contact, 0) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity owner, StickerModel stickerInfo, Uri uri) {
                final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                if (isIntentSafe(owner, intent)) {
                    owner.startActivityForResult(intent, REQUEST_CODE_CHANGE_CONTACT_PROFILE);
                }
            }
        },

        /**
         * Requires version 2.4 or later: an installed "2.3.9" parses as major 2, minor 3 and gives
         * LOW_APP_VERSION. Shareable sends the image with the app's own SEND action; otherwise a
         * dialog offers the store page and re-enables the guard on dismiss.
         */
        LINE_CAMERA("jp.quatenex.linecamera.android", 2, 4, "linecamerabutton",
                R.string.aillis, R.drawable.detail_btn_share_linecamera_nor) {
            @Override
            void shareNow(ShareAvailableStatus status, final Activity owner, StickerModel stickerInfo, Uri uri) {
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);

                switch (status) {
                case SHAREABLE:
                    // A custom action with no package set, so any app that declares this action
                    // can receive it.
                    final Intent intent = new Intent("jp.quatenex.linecamera.android.SEND");
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    owner.startActivity(intent);
                    break;
                case APP_NOT_INSTALLED:
                    builder.setMessage(R.string.alert_do_you_want_to_install_LINE_camera)
                            .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // packageName is this constant's field, so the store page
                                    // opened is the target app's own.
                                    startMarketDetailActivity(owner, packageName);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    clickable = true;
                                }
                            })
                            .show();
                    break;
                case LOW_APP_VERSION:
                    builder.setMessage(R.string.alert_line_camera_version_notice)
                            .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startMarketDetailActivity(owner, packageName);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    clickable = true;
                                }
                            })
                            .show();
                    break;
                }
            }
        },

        /**
         * Requires version 1.6 or later: "1.5.2" gives LOW_APP_VERSION, where only the guard is
         * released and nothing is shown to the user.
         */
        LINE_TIMELINE(LINE, 1, 6, "timelinebutton",
                R.string.share_line_timeline, R.drawable.detail_btn_share_timeline_nor) {
            @Override
            void shareNow(ShareAvailableStatus status, final Activity owner, StickerModel stickerInfo, Uri uri) {
                switch (status) {
                case SHAREABLE:
                    try {
                        // The item id and the copy's Uri go to ShareToTimelineActivity; any
                        // exception while starting it only releases the guard and logs.
                        ShareToTimelineActivity.startActivityForResult(owner, REQUEST_CODE_SHARE_TO_TIMELINE, stickerInfo.getItemData().id, uri);
                    } catch (Exception e) {
                        clickable = true;
                        LOG.warn(e);
                    }
                    break;
                case APP_NOT_INSTALLED:
                    // When the app is missing, its store page opens directly with no confirmation
                    // dialog, unlike LINE_CAMERA and PICK.
                    Uri otherUri = Uri.parse("market://details?id=" + LINE);
                    Intent it = new Intent(Intent.ACTION_VIEW, otherUri);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        owner.startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        clickable = true;
                        LOG.warn(e);
                    }
                    break;
                case LOW_APP_VERSION:
                    clickable = true;
                    break;
                }
            }
        },

        /**
         * With -1 minimums, any parsed major of 0 or more passes, including the 0 returned for an
         * unparsable version. Only SHAREABLE sends; every other status just releases the guard.
         */
        FACEBOOK("com.facebook.katana", -1, -1, "facebookbutton", R.string.facebook, R.drawable.detail_btn_share_facebook_nor) {
            @Override
            void shareNow(ShareAvailableStatus status, Activity owner, StickerModel stickerInfo, Uri uri) {
                if (status == ShareAvailableStatus.SHAREABLE) {
                    Intent intent = buildSendIntent(packageName, uri, owner.getResources(), R.string.share_facebook_initial_text);

                    if (isIntentSafe(owner, intent)) {
                        owner.startActivity(intent);
                    } else {
                        clickable = true;
                    }
                } else {
                    clickable = true;
                }
            }
        },
        /**
         * Same flow as FACEBOOK, with its own initial text resource.
         */
        TWITTER("com.twitter.android", -1, -1, "twitterbutton", R.string.twitter, 0) {
            @Override
            void shareNow(ShareAvailableStatus status, final Activity owner, StickerModel stickerInfo, Uri uri) {
                if (status == ShareAvailableStatus.SHAREABLE) {
                    final Intent intent = buildSendIntent(packageName, uri, owner.getResources(), R.string.share_twitter_initial_text);
                    if (isIntentSafe(owner, intent)) {
                        owner.startActivity(intent);
                    } else {
                        clickable = true;
                    }
                } else {
                    clickable = true;
                }
            }
        },
        /**
         * Requires version 3.2 or later; a missing install and a lower version show the same
         * install prompt.
         */
        PICK("jp.quatenex.pick", 3, 2, "pickbutton",
                R.string.pick, 0) {
            @Override
            void shareNow(ShareAvailableStatus status, final Activity owner, StickerModel stickerInfo, Uri uri) {
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);

                switch (status) {
                case SHAREABLE:
                    Intent intent = buildSendIntent(packageName, uri, owner.getResources(), R.string.share_message_initialtext);

                    // The explicit component takes precedence over the package-only target, for
                    // example "jp.quatenex.pick.android.activity.PostCommitActivity".
                    intent.setClassName(packageName, packageName + ".android.activity.PostCommitActivity");
                    owner.startActivity(intent);
                    break;
                case APP_NOT_INSTALLED:
                case LOW_APP_VERSION:
                    builder.setMessage(R.string.alert_do_you_want_to_install_pick)
                            .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startMarketDetailActivity(owner, packageName);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    clickable = true;
                                }
                            })
                            .show();
                    break;
                }
            }
        },
        /**
         * Every status except APP_NOT_INSTALLED proceeds. The send is not pre-checked with
         * isIntentSafe, so a missing handler surfaces as the caught exception.
         */
        INSTAGRAM("com.instagram.android", -1, -1, "instagrambutton", R.string.instagram, R.drawable.detail_btn_share_insta_nor) {
            @Override
            void shareNow(ShareAvailableStatus status, final Activity owner, StickerModel stickerInfo, Uri uri) {
                if (ShareAvailableStatus.APP_NOT_INSTALLED.equals(status)) {
                    clickable = true;
                } else {

                    try {
                        Intent intent = buildSendIntent(packageName, uri, owner.getResources(), R.string.share_twitter_initial_text);
                        owner.startActivity(intent);
                    } catch (Exception e) {
                        clickable = true;
                        LOG.warn(e);
                    }
                }
            }
        },

        /**
         * A null package leaves the send open to any app, and createChooser wraps it so the user
         * picks the target under the share_others title.
         */
        OTHERS("", -1, -1, "othersbutton", R.string.share_others, 0) {
            @Override
            void shareNow(ShareAvailableStatus status, final Activity owner, StickerModel stickerInfo, Uri uri) {
                final Intent intent = Intent.createChooser(
                        buildSendIntent(null, uri, owner.getResources(), R.string.share_message_initialtext),
                        owner.getResources().getString(R.string.share_others));
                // The check runs on the chooser intent itself.
                if (isIntentSafe(owner, intent)) {
                    owner.startActivity(intent);
                } else {
                    clickable = true;
                }
            }
        },

        /**
         * Same flow as INSTAGRAM: only APP_NOT_INSTALLED is refused, and start failures are caught
         * and logged.
         */
        PATH("com.path", -1, -1, "pathbutton", R.string.share_path, 0) {
            @Override
            void shareNow(ShareAvailableStatus status, final Activity owner, StickerModel stickerInfo, Uri uri) {
                if (ShareAvailableStatus.APP_NOT_INSTALLED.equals(status)) {
                    clickable = true;
                } else {

                    try {
                        final Intent intent = buildSendIntent(packageName, uri, owner.getResources(), R.string.share_message_initialtext);
                        owner.startActivity(intent);
                    } catch (Exception e) {
                        clickable = true;
                        LOG.warn(e);
                    }

                }
            }
        },
        /**
         * Saves the sticker to external storage in SaveUtils' default format instead of sharing,
         * and does not use uri. The save callback releases the guard and shows the saved notice.
         */
        SAVE("", -1, -1, "savebutton", 0, 0) {
            @Override
            void shareNow(ShareAvailableStatus status, final Activity owner, StickerModel stickerInfo, Uri uri) {
                SaveUtils saveUtils = new SaveUtils(owner);
                saveUtils.saveToExternal(stickerInfo, new SaveUtils.OnSaveCompletedListener() {
                    @Override
                    public void onSaveCompleted(boolean result) {
                        clickable = true;
                        CustomSnackBarHelper.show(owner, R.string.alert_saved_to_camera_roll);
                    }
                });
            }
        },
        /**
         * Same as SAVE, but passes SaveFileFormat.PNG.
         */
        SAVE_PNG("", -1, -1, "pngsavebutton", 0, 0) {
            @Override
            void shareNow(ShareAvailableStatus status, final Activity owner, StickerModel stickerInfo, Uri uri) {
                SaveUtils saveUtils = new SaveUtils(owner);
                saveUtils.saveToExternal(stickerInfo, new SaveUtils.OnSaveCompletedListener() {
                    @Override
                    public void onSaveCompleted(boolean result) {
                        clickable = true;
                        CustomSnackBarHelper.show(owner, R.string.alert_saved_to_camera_roll);
                    }
                }, SaveUtils.SaveFileFormat.PNG);
            }
        };

        /**
         * Empty for constants that do not target one app.
         */
        public final String packageName;
        /**
         * Lower bounds compared by isShareAvaliable; -1 lets any non-negative parsed version
         * through.
         */
        public final int minMajorVersion;
        public final int minMinorVersion;
        public final int stringId;
        public final int thumbId;
        /**
         * Analytics button code that shareWithAppType sends before dispatch.
         */
        public final String nstatCode;

        /**
         * The parameter order is package, minimum major, minimum minor, analytics code, label,
         * thumbnail, which is the order each constant's arguments follow.
         */
        private ShareAppType(String packageName, int minMajorVersion, int minMinorVersion, String nstatCode, int stringId, int thumbId) {
            this.packageName = packageName;
            this.minMajorVersion = minMajorVersion;
            this.minMinorVersion = minMinorVersion;
            this.stringId = stringId;
            this.thumbId = thumbId;
            this.nstatCode = nstatCode;
        }

        /**
         * Called from shareWithAppType's copy callback with the status computed before the copy;
         * each constant decides per status whether to launch, prompt or only release clickable.
         */
        abstract void shareNow(ShareAvailableStatus status, Activity owner, StickerModel stickerInfo, Uri uri);

        /**
         * A null packageName leaves the target unrestricted; the text resource is resolved here
         * and placed in both EXTRA_TEXT and "sms_body".
         */
        private static Intent buildSendIntent(String packageName, Uri uri, Resources resources, int textId) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(packageName);

            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            String text = resources.getString(textId);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra("sms_body", text);
            return intent;
        }

        /**
         * context is not used; the method returns the stored drawable id, which is 0 for constants
         * declared without a thumbnail.
         */
        public int getThumbId(Context context) {
            return thumbId;
        }

        /**
         * True only for SHAREABLE, so an installed app below the minimum version counts as not
         * installed; constants with an empty package always return true.
         */
        public boolean isInstalledApp(Context context) {
            return ShareAvailableStatus.SHAREABLE
                    == isShareAvaliable(context, packageName, minMajorVersion, minMinorVersion);
        }
    }

    /**
     * Outcome of isShareAvaliable, which each shareNow switches or tests on.
     */
    public enum ShareAvailableStatus {
        SHAREABLE, APP_NOT_INSTALLED, LOW_APP_VERSION;
    }

    /**
     * Checks whether the app is installed and at least the required version. An empty package name is
     * always shareable. Which dialog to show is decided by the caller.
     */
    public static ShareAvailableStatus isShareAvaliable(Context context, String packageName, int minMajorVersion, int minMinorVersion) {
        ShareAvailableStatus status = ShareAvailableStatus.SHAREABLE;

        if (!packageName.isEmpty()) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, which
                // leads to APP_NOT_INSTALLED.
                PackageInfo pi = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
                int majorVersion = getAppMajorVersion(pi.versionName);
                int minorVersion = getAppMinorVersion(pi.versionName);

                // The major number decides first and the minor only breaks a tie: with minimum
                // 2.4, "3.0" and "2.4" pass, while "2.3" fails.
                if (majorVersion > minMajorVersion || (majorVersion == minMajorVersion && minorVersion >= minMinorVersion)) {
                    status = ShareAvailableStatus.SHAREABLE;
                } else {
                    status = ShareAvailableStatus.LOW_APP_VERSION;
                }
            } catch (PackageManager.NameNotFoundException e) {
                status = ShareAvailableStatus.APP_NOT_INSTALLED;
            }
            // Even when package info exists, an Intent limited to the package that resolves no
            // activity marks the app not installed, overriding SHAREABLE or LOW_APP_VERSION.
            if (!isIntentSafe(context, new Intent().setPackage(packageName))) {
                status = ShareAvailableStatus.APP_NOT_INSTALLED;
            }
        }

        return status;
    }

    /**
     * Parses the text before the first dot, so "2.4.1" gives 2. No dot, a leading dot, an empty
     * string or a non-number gives 0. A null versionName throws on length(), and that exception is
     * logged at debug level and swallowed like the others.
     */
    private static int getAppMajorVersion(String appVersion) {
        int version = 0;
        try {
            int nEndIndex;
            if (appVersion.length() < 1) {
                return version;
            }

            nEndIndex = appVersion.indexOf(".");
            if (nEndIndex > 0) {
                String tempstr = appVersion.substring(0, nEndIndex);
                version = Integer.parseInt(tempstr);
            }
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e.getCause());
        }

        return version;
    }

    /**
     * Parses the text between the first and second dot, so "2.4.1" gives 4. Without a second dot
     * the rest is parsed, so "2.4" gives 4. Anything shorter than three characters, a null string
     * or a non-number gives 0.
     */
    private static int getAppMinorVersion(String appVersion) {
        int version = 0;

        try {
            int nEndIndex;
            if (appVersion.length() < 3) {
                return version;
            }
            nEndIndex = appVersion.indexOf(".");
            if (nEndIndex > 0) {
                String tempstr = appVersion.substring(nEndIndex + 1);
                nEndIndex = tempstr.indexOf(".");
                String strminor = nEndIndex > 0 ? tempstr.substring(0, nEndIndex) : tempstr;
                version = Integer.parseInt(strminor);
            }
        } catch (Exception e) {

            LOG.debug(e.getMessage(), e.getCause());
        }

        return version;
    }

    /**
     * Sets the image at filePath as the photo of the contact whose id ends the Uri in data. The id
     * is parsed on the calling thread; decoding, encoding and the provider writes run inside the
     * HandyAsyncTaskEx command, and onResult shows a notice on success.
     */
    public static void changeContactProfile(final Context context, final String filePath, final Intent data) {
        Uri contactData = data.getData();
        // parseId reads the trailing path segment of the picked Uri as the contact id.
        final long contactId = ContentUris.parseId(contactData);
        LOG.debug("changeContactProfile contactId:" + contactId);

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws IOException {
                Bitmap bit = BitmapFactory.decodeFile(filePath);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 does not change the output bytes.
                bit.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] photo = bos.toByteArray();

                // The code prefers the raw contact that owns the contact's current photo row. A
                // result of 0 means the contact has no photo, so it falls back to the contact's
                // first raw contact.
                long rawContactId = getPhotoRawContractId(context, contactId);
                LOG.debug("changeContactProfile rawContactId:" + rawContactId);

                if (0 == rawContactId) {
                    rawContactId = getFirstRawContractId(context, contactId);
                }
                LOG.debug("changeContactProfile rawContactId:" + rawContactId);

                // API 14 and up writes the full-size display photo through a file descriptor;
                // older releases store the bytes in the Photo data row via setContactPhoto.
                if (Build.VERSION.SDK_INT >= 14) {
                    updateDisplayPhoto(rawContactId, photo);
                } else {
                    setContactPhoto(rawContactId, photo);
                }
                bos.close();

                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // Only a run that returns true with no exception shows the notice; failures show
                // nothing.
                if (e == null && result) {
                    // context가 Activity가 아닌 경우도 있음
                    if (context instanceof Activity) {
                        CustomSnackBarHelper.show(((Activity) context), R.string.alert_share_contact_save_complete);
                    }
                }
            }

            // Two lookups: the contact's PHOTO_ID names a Data row, and that row's RAW_CONTACT_ID
            // is returned. A missing photo reads as 0 and returns 0. When a query gives a null
            // cursor or no rows, the caught exception returns the contact id passed in.
            public long getPhotoRawContractId(Context context, long contractId) {
                Cursor c = null;
                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    c = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO_ID }, ContactsContract.Contacts._ID + "=?",
                            new String[] { String.valueOf(contractId) }, null);
                    c.moveToFirst();
                    long photoDataId = c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_ID));
                    // The first cursor is closed here because c is reassigned to the second query;
                    // the finally block closes whichever cursor c holds last.
                    c.close();

                    if (0L == photoDataId) {
                        return 0;
                    }

                    c = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.RawContacts.Data.RAW_CONTACT_ID }, ContactsContract.Data._ID + "=?",
                            new String[] { String.valueOf(photoDataId) }, null);
                    c.moveToFirst();
                    contractId = c.getLong(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                } catch (NullPointerException e) {
                    return contractId;
                } catch (CursorIndexOutOfBoundsException e) {
                    return contractId;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return contractId;
            }

            // Returns the _ID of the first raw contact linked to the contact. No sort order is
            // given, so "first" is the provider's order. A null cursor or empty result returns the
            // contact id passed in.
            public long getFirstRawContractId(Context context, long contractId) {
                Cursor c = null;
                try {

                    ContentResolver contentResolver = context.getContentResolver();
                    c = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contractId) }, null);
                    c.moveToFirst();
                    contractId = c.getLong(c.getColumnIndex(ContactsContract.RawContacts._ID));
                } catch (NullPointerException e) {
                    return contractId;
                } catch (CursorIndexOutOfBoundsException e) {
                    return contractId;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return contractId;
            }

            /**
             * Save an image to the given person's contact photo. Only works at
             * API level 14 and above.
             */
            public boolean updateDisplayPhoto(long rawContactId, byte[] photo) {
                if (Build.VERSION.SDK_INT < 14) {
                    LOG.warn("API level 14");
                    return false;
                }
                // get a URI for the contact photo row
                Uri rawContactPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                try {
                    // get an output stream for uri.
                    AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(rawContactPhotoUri, "rw");
                    // Bytes written to this stream go to the provider as the raw contact's display
                    // photo.
                    OutputStream os = fd.createOutputStream();
                    os.write(photo);
                    os.close();
                    fd.close();
                    return true;
                } catch (IOException e) {
                    LOG.warn(e);
                    return false;
                }
            }

            // Pre-14 path: it looks for the raw contact's existing Photo data row and updates it,
            // or inserts a new row. The row holds the bytes in PHOTO with IS_SUPER_PRIMARY set to
            // 1.
            private void setContactPhoto(long personId, byte[] bytes) {
                ContentValues values = new ContentValues();
                // -1 means no Photo row was found, so the code inserts; any id read from the
                // cursor, including 0, selects an update.
                int photoRow = -1;
                // personId is a long, so it is concatenated unquoted; the mime type is a string
                // literal and is wrapped in single quotes.
                String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + personId + " AND " + ContactsContract.Data.MIMETYPE + "==" + "'"
                        + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
                Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
                int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
                if (cursor.moveToFirst()) {
                    photoRow = cursor.getInt(idIdx);
                }
                cursor.close();
                values.put(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, personId);
                values.put(ContactsContract.RawContacts.Data.IS_SUPER_PRIMARY, 1);
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
                values.put(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

                if (photoRow >= 0) {
                    context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRow, null);
                } else {
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }

        }).execute();
    }
}
