/*
 * Shares a saved sticker image with other apps and can also set an image as a contact's photo.
 * shareWithAppType is the entry point: it checks whether the target package is installed at a high
 * enough version, copies the file next to the original with a "selfie_" prefix, sends a stats
 * event, and then passes that status and the copy's file URI to the chosen ShareAppType constant.
 * Each constant's shareNow then sends an intent, shows a dialog or shows a toast. A static
 * clickable flag blocks repeated taps: shareWithAppType closes it, and failure branches, dialog
 * dismissals or setClickable open it again. changeContactProfile runs on an async task and writes
 * the photo through the contacts provider.
 */
package com.linecorp.lineselfie.android.helper.utils;

import android.annotation.SuppressLint;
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
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.ShareToTimelineActivity;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.helper.CustomAlertDialog;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.nstat.NStatHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Lint's API-level warnings are turned off for the whole class; the contact-photo code checks
 * Build.VERSION.SDK_INT itself before using level-14 APIs.
 */
@SuppressLint("NewApi")
public class SharingUtils {
    private static final LogObject LOG = new LogObject(SharingUtils.class.getSimpleName());

    /**
     * The private constructor means the class is only used through its static members.
     */
    private SharingUtils() {
    }

    /**
     * These are package-name strings for two target apps; LINE equals the package of LINE_TIMELINE
     * and PICK equals the package of the PICK constant below.
     */
    public static final String LINE = "jp.quatenex.line.android";
    public static final String PICK = "jp.quatenex.pick";
    
    /**
     * Opens the store listing for marketId through the market: scheme. If no activity handles that
     * scheme, it falls back to the web listing URL in a browser.
     */
    public static void startMarketDetailActivity(Context activity, String marketId) {
        Uri uri = Uri.parse("market://details?id=" + marketId);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because the parameter is any Context, and starting an activity from a
        // non-Activity context requires this flag.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            activity.startActivity(it);
        } catch (ActivityNotFoundException e) {
            // This fallback only runs when nothing handles market: links. If the browser launch
            // also fails, startBrowserWithUrl reopens the click gate.
            startBrowserWithUrl(activity, "https://play.google.com/store/apps/details?id=" + marketId);
        }
    }
    
    /**
     * Opens url with ACTION_VIEW. Any exception while starting the activity is swallowed, and the
     * share gate is opened again so the user can tap another button.
     */
    public static void startBrowserWithUrl(Context activity, String url) {
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            activity.startActivity(i);
        } catch (Exception e) {
            clickable = true;
        }
    }

    /**
     * The gate shared by every share path. Once a share starts it stays false until a failure
     * branch, a dialog dismissal or setClickable sets it back to true, so a successful launch
     * leaves it closed.
     */
    private static boolean clickable = true;

    /**
     * Lets code outside this class reopen or close the share gate directly.
     */
    public static void setClickable(boolean enabled) {
        clickable = enabled;
    }

    /**
     * Does nothing if the gate is closed or savedFilePath is null. Otherwise it closes the gate
     * first, so a second tap made while the copy is running is ignored.
     */
    @SuppressLint("DefaultLocale")
    public static void shareWithAppType(final Activity activity, final String savedFilePath,
            final ShareAppType appType, final StickerInfo stickerInfo, final String nstatAreaCode) {
        if (clickable && savedFilePath != null) {
            clickable = false;
            // Availability is computed before the copy starts, and the result is captured for the
            // callback.
            final ShareAvailableStatus status = isShareAvaliable(activity.getApplicationContext(),
                    appType.packageName, appType.minMajorVersion, appType.minMinorVersion);

            // Builds the copy path by putting "selfie_" in front of the file name. For example,
            // "/a/b/img.png" has its last slash at index 4, giving "/a/b/" + "selfie_" +
            // "img.png". With no slash, lastIndexOf returns -1, so the prefix part is empty and
            // the result is "selfie_img.png".
            int slashPosition = savedFilePath.lastIndexOf("/");
            final String copyFilePath = savedFilePath.subSequence(0, slashPosition + 1) + "selfie_" + savedFilePath.subSequence(slashPosition + 1, savedFilePath.length());

            // The share runs only after the copy callback fires, so the target app receives the
            // copied file rather than the original.
            SaveUtils.copyShareTempFile(savedFilePath, copyFilePath, new SaveUtils.OnSaveCompletedListener() {
                @Override
                public void onSaveCompleted(boolean result) {
                    File file = new File(copyFilePath);
                    // The stats event carries the screen's area code, the target's nstatCode and
                    // the sticker id taken from the sticker's JSON info.
                    String stickerId = stickerInfo.getJsonInfo().stickerId;
                    NStatHelper.sendEvent(nstatAreaCode, appType.nstatCode, stickerId);
                    appType.shareNow(status, activity, stickerInfo, Uri.fromFile(file));
                }
            });
        }
    }

    /**
     * One constant per share target. Each one stores a package name, a minimum version (-1/-1 for
     * no version requirement), a stats code, a label and an icon, and overrides shareNow with its
     * own launch logic. Some constants also override getThumbId to show a different icon when the
     * app is missing.
     */
    public enum ShareAppType {
        /**
         * MESSAGE has an empty package name and ignores the status; it picks the messaging app at
         * launch time.
         */
        MESSAGE("", -1, -1, "messagebutton", R.string.share_message, R.drawable.share_message_01) {
            @Override
            void shareNow(final ShareAvailableStatus status, final Activity owner,
                    final StickerInfo stickerInfo, final Uri uri) {
                final PackageManager packageManager = owner.getPackageManager();

                // Finds the apps that can view an "smsto:" URI, then sends the image with
                // ACTION_SEND to the first one in that list.
                Uri mmsUri = Uri.parse("smsto:");
                Intent mmsIntent = new Intent(Intent.ACTION_VIEW, mmsUri);
                List<ResolveInfo> list = packageManager.queryIntentActivities(mmsIntent, 0);

                // When no messaging app is found, or the found app does not accept the send
                // intent, a toast is shown and the gate is reopened.
                if (list.size() > 0) {
                    ResolveInfo firstInfo = list.get(0);
                    String packageName = firstInfo.activityInfo.applicationInfo.packageName;
                    Intent intent = buildSendIntent(packageName, uri, owner.getResources(),
                            R.string.share_message_initialtext);

                    if (SharingUtils.isIntentSafe(owner, intent)) {
                        owner.startActivity(intent);
                    } else {
                        CustomToastHelper.showNotifyToast(R.string.alert_does_not_support_Message);
                        clickable = true;
                    }

                } else {
                    CustomToastHelper.showNotifyToast(R.string.alert_does_not_support_Message);
                    clickable = true;
                }
            }
        }, 
        
        /**
         * CONTACTS starts the system contact picker with request code 100. The picked contact
         * comes back to the owner activity's result handler; changeContactProfile expects an
         * intent whose data URI ends in a contact id.
         */
        CONTACTS("", -1, -1, "contactbutton", R.string.share_contact, R.drawable.share_contact_01) {
            @Override
            void shareNow(final ShareAvailableStatus status, final Activity owner,
                    final StickerInfo stickerInfo, final Uri uri) {
                Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                if (SharingUtils.isIntentSafe(owner, intent)) {
                    owner.startActivityForResult(intent, 100);
                }
            }
        },
        
        /**
         * Needs at least version 2.4 of its package. The SHAREABLE case sends the package's custom
         * SEND action with the image as EXTRA_STREAM; the other two statuses show an install
         * dialog.
         */
        LINE_CAMERA("jp.quatenex.linecamera.android", 2, 4, "linecamerabutton", R.string.line_camera, R.drawable.share_linecamera_01) {
            @Override
            void shareNow(final ShareAvailableStatus status, final Activity owner,
                    final StickerInfo stickerInfo, final Uri uri) {
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);

                switch (status) {
                case SHAREABLE:
                    final Intent intent = new Intent("jp.quatenex.linecamera.android.SEND");
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    owner.startActivity(intent);
                    break;

                case LOW_APP_VERSION:
                    // Both install dialogs open the store page for this constant's package.
                    // Reopening the gate on dismiss means it is released whether the user
                    // installs, cancels or backs out.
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
                            }).show();
                    break;

                case APP_NOT_INSTALLED:
                    builder.setMessage(R.string.alert_do_you_want_to_install_LINE_camera)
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
                                }} )
                                .show();

                    break;
                }
            }
        },
        
        // LINE Timeline
        LINE_TIMELINE("jp.quatenex.line.android", 1, 6, "timelinebutton", R.string.share_line_timeline, R.drawable.share_timeline_01) {
            @Override
            void shareNow(final ShareAvailableStatus status, final Activity owner,
                    final StickerInfo stickerInfo, final Uri uri) {
                switch (status) {                                       
                case SHAREABLE:
                    try {
                        // Any exception thrown while starting the timeline screen reopens the gate
                        // and is logged, so the user can try again.
                        ShareToTimelineActivity.startActivityForResult(owner, 101, stickerInfo.getId(), uri);
                    } catch (Exception e) {
                        clickable = true;
                        LOG.warn(e);                            
                    }
                    break;
    
                case LOW_APP_VERSION:                       
                    // A version that is too old just reopens the gate. No message or store link is
                    // shown.
                    clickable = true;
                    break;

                // When LINE is missing, the store page opens directly. The gate stays closed unless
                // no app can open that page.
                case APP_NOT_INSTALLED:
                    Uri otherUri = Uri.parse("market://details?id=jp.quatenex.line.android");
                    Intent it = new Intent(Intent.ACTION_VIEW, otherUri);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        owner.startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        clickable = true;
                        LOG.warn(e);
                    }
    
                    break;
                }
            }
        },

        /**
         * FACEBOOK has no version minimum. It sends ACTION_SEND restricted to its package, and the
         * gate is reopened when the app is unavailable or cannot take the intent.
         */
        FACEBOOK("com.facebook.katana", -1, -1, "facebookbutton", R.string.facebook, R.drawable.share_facebook_01) {
            @Override
            void shareNow(final ShareAvailableStatus status, final Activity owner,
                    final StickerInfo stickerInfo, final Uri uri) {
                if (status == ShareAvailableStatus.SHAREABLE) {
                    Intent intent = buildSendIntent(packageName, uri, owner.getResources(),
                            R.string.share_facebook_initial_text);
                    if (SharingUtils.isIntentSafe(owner, intent)) {
                        owner.startActivity(intent);
                    } else {
                        clickable = true;
                    }
                } else {
                    clickable = true;
                }
            }
            // isInstalledApp is true only for SHAREABLE, so the "_03" icon is shown whenever the
            // app cannot be shared to.
            @Override
            public int getThumbId(Context context) {
                return isInstalledApp(context) ? super.getThumbId(context) : R.drawable.share_facebook_03;
            }
            
        },
        
        /**
         * TWITTER works the same way as FACEBOOK: a package-restricted send when shareable,
         * otherwise the gate is reopened.
         */
        TWITTER("com.twitter.android", -1, -1, "twitterbutton", R.string.twitter, R.drawable.share_twitter_01) {
            @Override
            void shareNow(final ShareAvailableStatus status, final Activity owner,
                    final StickerInfo stickerInfo, final Uri uri) {
                if (status == ShareAvailableStatus.SHAREABLE) {
                    Intent intent = buildSendIntent(packageName, uri, owner.getResources(),
                            R.string.share_twitter_initial_text);
                    if (SharingUtils.isIntentSafe(owner, intent)) {
                        owner.startActivity(intent);
                    } else {
                        clickable = true;
                    }
                } else {
                    clickable = true;
                }
            }
            // The "_03" icon is used when the package is absent or has no launchable activity.
            @Override
            public int getThumbId(Context context) {
                return isInstalledApp(context) ? super.getThumbId(context) : R.drawable.share_twitter_03;
            }
           
        },
        
        /**
         * Needs at least version 3.2. Both a missing app and an app that is too old lead to the
         * same install prompt.
         */
        PICK("jp.quatenex.pick", 3, 2, "pickbutton", R.string.pick, R.drawable.share_pick_01) {
            @Override
            void shareNow(final ShareAvailableStatus status, final Activity owner,
                    final StickerInfo stickerInfo, final Uri uri) {
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);

                switch (status) {
                case SHAREABLE:
                    Intent intent = buildSendIntent(packageName, uri, owner.getResources(),
                            R.string.share_message_initialtext);
                    // This targets one activity explicitly: "jp.quatenex.pick" +
                    // ".android.activity.PostCommitActivity".
                    intent.setClassName(packageName, packageName + ".android.activity.PostCommitActivity");
                    // The gate stays closed after a successful launch here, as in the other
                    // success paths.
                    owner.startActivity(intent);
                    break;

                // The two cases fall through on purpose, so an old version is handled the same way
                // as a missing app.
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
                            }).show();

                    break;
                }
            }
        },
        
        /**
         * Only APP_NOT_INSTALLED returns early. With minimums of -1, any parsed major of zero or
         * more passes the version check, so every other status goes on to the send attempt. Any
         * launch exception reopens the gate.
         */
        INSTAGRAM("com.instagram.android", -1, -1, "instagrambutton", R.string.instagram, R.drawable.share_instargram_01) {
            @Override
            void shareNow(final ShareAvailableStatus status, final Activity owner,
                    final StickerInfo stickerInfo, final Uri uri) {
              // Comparing with equals on the constant means a null status does not throw here; it
              // simply goes to the send branch.
              if(ShareAvailableStatus.APP_NOT_INSTALLED.equals(status)) {
                  clickable = true;
              } else {
                  try {
                      Intent intent = buildSendIntent(packageName, uri, owner.getResources(),
                              R.string.share_twitter_initial_text);
                      owner.startActivity(intent);
                  } catch (Exception e) {
                      clickable = true;
                      LOG.warn(e);                    
                  }

              }
            }

            @Override
            public int getThumbId(Context context) {
                return isInstalledApp(context) ? super.getThumbId(context) : R.drawable.share_instargram_03;
            }

        },
        
        /**
         * OTHERS passes a null package so the send intent is not restricted, and wraps it in a
         * system chooser titled with the share_others label. The status is not used.
         */
        OTHERS("", -1, -1, "othersbutton", R.string.share_others, R.drawable.share_others_01) {
            @Override
            void shareNow(final ShareAvailableStatus status, final Activity owner,
                    final StickerInfo stickerInfo, final Uri uri) {
                Intent intent = Intent.createChooser( 
                        buildSendIntent(null, uri, owner.getResources(), R.string.share_message_initialtext), 
                        owner.getResources().getString(R.string.share_others));
                if (SharingUtils.isIntentSafe(owner, intent)) {
                    owner.startActivity(intent);
                } else {
                    clickable = true;
                }
            }

           
        },

        /**
         * PATH follows the same pattern as INSTAGRAM, but sends the message initial text instead.
         */
        PATH("com.path", -1, -1, "pathbutton", R.string.share_path, R.drawable.share_path_01) {
            @Override
            void shareNow(final ShareAvailableStatus status, final Activity owner,
                    final StickerInfo stickerInfo, final Uri uri) {
              if(ShareAvailableStatus.APP_NOT_INSTALLED.equals(status)) {
                  clickable = true;
              } else {
                  try {
                      Intent intent = buildSendIntent(packageName, uri, owner.getResources(),
                              R.string.share_message_initialtext);
                      owner.startActivity(intent);
                  } catch (Exception e) {
                      clickable = true;
                      LOG.warn(e);                    
                  }

              }
            }

            // The "_03" icon is shown when the package is not reported as SHAREABLE.
            @Override
            public int getThumbId(Context context) {
                return isInstalledApp(context) ? super.getThumbId(context) : R.drawable.share_path_03;
            }

        },
        ;

        public final String packageName;
        public final int minMajorVersion;
        public final int minMinorVersion;
        public final int stringId;
        public final int thumbId;
        public final String nstatCode;

        /**
         * The stats code comes before the two resource ids in the parameter list, while the fields
         * are declared in a different order, so argument order matters when adding a constant.
         */
        private ShareAppType(final String packageName, final int minMajorVersion,
                final int minMinorVersion, final String nstatCode, final int stringId, final int thumbId) {
            this.packageName = packageName;
            this.minMajorVersion = minMajorVersion;
            this.minMinorVersion = minMinorVersion;
            this.stringId = stringId;
            this.thumbId = thumbId;
            this.nstatCode = nstatCode;
        }
        
        /**
         * Builds an ACTION_SEND for one image with a caption. A null packageName leaves the intent
         * open to any app. The caption goes both into EXTRA_TEXT and into "sms_body", an extra
         * some messaging apps read instead of EXTRA_TEXT.
         */
        private static Intent buildSendIntent(final String packageName, final Uri uri, final Resources resources, final int textId) {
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
         * Each constant implements this method. Implementations run on the save callback, so they
         * must either start something or reopen the gate on their failure branches.
         */
        abstract void shareNow(final ShareAvailableStatus status, final Activity owner, final StickerInfo stickerInfo, final Uri uri);
        
        /**
         * The default icon; FACEBOOK, TWITTER, INSTAGRAM and PATH swap it when their app is not
         * usable.
         */
        public int getThumbId(Context context) {
            return thumbId;
        }
        
        /**
         * This is true only when the package is installed, meets its version minimum and resolves
         * at least one activity.
         */
        public boolean isInstalledApp(Context context) {
            return ShareAvailableStatus.SHAREABLE.equals(SharingUtils.isShareAvaliable(context, packageName,
                    minMajorVersion, minMinorVersion));
        }
    }

    public static enum ShareAvailableStatus {
        SHAREABLE, APP_NOT_INSTALLED, LOW_APP_VERSION
    }
    
    /**
     * Returns true when at least one activity resolves the intent. Callers use it to avoid
     * ActivityNotFoundException before calling startActivity.
     */
    private static boolean isIntentSafe(Context context, Intent intent) {
        List<ResolveInfo> activities = context
                .getPackageManager()
                .queryIntentActivities(intent, 0);
        return activities != null && activities.size() > 0;
    }

    /**
     * Starts by assuming SHAREABLE, then reads the package's versionName. If the package is
     * unknown, the result is APP_NOT_INSTALLED. An installed package that resolves no activity at
     * all is also reported as APP_NOT_INSTALLED, even if its version was good.
     */
    public static ShareAvailableStatus isShareAvaliable(Context activity, String pkgName, int supportMajorVersion,
            int supportMinorVersion) {
        ShareAvailableStatus status = ShareAvailableStatus.SHAREABLE;
        PackageInfo packageInfo;

        try {
            packageInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(pkgName, 0);
            int appVersionMajor = getAppMajorVersion(packageInfo.versionName);
            int appVersionMinor = getAppMinorVersion(packageInfo.versionName);

            // Reports LOW when the major is below the minimum, or equal to it with a minor below
            // the minimum minor. With 2/4: "1.9" gives LOW, "2.3" gives LOW, and "2.4" or "3.0"
            // gives SHAREABLE. With -1/-1, a major of 0 or more is always greater than -1, so the
            // result is SHAREABLE.
            if (appVersionMajor <= supportMajorVersion &&
                    !(appVersionMajor == supportMajorVersion && appVersionMinor >= supportMinorVersion)) {
                status = ShareAvailableStatus.LOW_APP_VERSION;
            } else {
                status = ShareAvailableStatus.SHAREABLE;
            }
        } catch (NameNotFoundException e) {
            status = ShareAvailableStatus.APP_NOT_INSTALLED;
        }

        // This second check runs even after a version check that passed, and it overrides that
        // result.
        if (!isIntentSafe(activity, new Intent().setPackage(pkgName))) {
            status = ShareAvailableStatus.APP_NOT_INSTALLED;
        }
        return status;
    }

    /**
     * A null versionName makes length() throw. The catch logs it and the major stays 0, which
     * counts as LOW against any minimum of 0 or more.
     */
    private static int getAppMajorVersion(String versionName) {
        int appVersionMajor = 0;
        try {
            if (versionName.length() >= 1) {
                // The digits before the first dot are read, so "2.4.1" gives major 2 and "10.2"
                // gives 10. If the string is empty, the major stays 0.
                appVersionMajor = parseLeadingNumber(versionName);
            }
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e.getCause());
        }

        return appVersionMajor;
    }

    /**
     * The same null handling applies here: the exception is logged and the minor falls back to 0.
     */
    private static int getAppMinorVersion(String versionName) {
        int appVersionMinor = 0;
        try {
            if (versionName.length() >= 3) {
                // The minor is the digits after the first dot, so "2.4.1" gives 4 and "10.12"
                // gives 12. Strings shorter than 3 characters or without a dot keep minor 0.
                int dot = versionName.indexOf('.');
                if (dot >= 0) {
                    appVersionMinor = parseLeadingNumber(versionName.substring(dot + 1));
                }
            }
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e.getCause());
        }

        return appVersionMinor;
    }
    
    /**
     * Reads decimal digits from the start and stops at the first non-digit. "4b" gives 4, while
     * "beta" and "" give 0.
     */
    private static int parseLeadingNumber(String s) {
        int value = 0;
        for (int i = 0; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++) {
            value = value * 10 + (s.charAt(i) - '0');
        }
        return value;
    }

    /**
     * Reads the contact id from the last segment of data's URI. Later, on a background task, it
     * decodes filePath, encodes it as PNG and writes it to one of that contact's raw contacts,
     * then shows a toast on success.
     */
    public static void changeContactProfile(final Context context, final String filePath, Intent data) {
        Uri contactData = data.getData();
        final long contactId = ContentUris.parseId(contactData);
        LOG.debug("changeContactProfile contactId:" + contactId);
        
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws IOException {
                Bitmap bit = BitmapFactory.decodeFile(filePath);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 has no effect on the output.
                bit.compress(CompressFormat.PNG, 0, bos);
                
                byte[] photo = bos.toByteArray();

                // The photo goes to the raw contact that already owns the contact's photo. A
                // result of 0 means there is no photo yet, so the code falls back to the contact's
                // first raw contact.
                long rawContactId = getPhotoRawContractId(context, contactId);
                LOG.debug("changeContactProfile rawContactId:" + rawContactId);

                if (0 == rawContactId) {
                    rawContactId = getFirstRawContractId(context, contactId);
                } 
                LOG.debug("changeContactProfile rawContactId:" + rawContactId);
                
                // From API 14, the full-size display photo is written through a file descriptor.
                // Older versions store the bytes in a Photo data row.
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
                // The toast is shown only when the command returned true and no exception was
                // reported.
                if (e == null && result) {
                    CustomToastHelper.showCheckToast(R.string.alert_share_contact_save_complete);
                }
            }

            // Looks up the contact's PHOTO_ID, then finds the raw contact that owns that data row.
            // A PHOTO_ID of 0 returns 0. A null cursor or an empty result is caught, and the
            // method returns the contact id itself.
            public long getPhotoRawContractId(Context context, long contractId) {
                Cursor c = null;
                long result = contractId;

                try {
                    ContentResolver contentResolver = context.getContentResolver();

                    c = contentResolver.query(Contacts.CONTENT_URI, new String[] { Contacts.PHOTO_ID },
                            Contacts._ID + "=?", new String[] { String.valueOf(contractId) }, null);
                    c.moveToFirst();
                    long photoDataId = c.getLong(c.getColumnIndex(Contacts.PHOTO_ID));
                    // The first cursor is closed here because c is reassigned just below; the
                    // finally block only closes the second cursor.
                    c.close();

                    if (0 == photoDataId) {
                        result = 0;
                    } else {
                        c = contentResolver.query(Data.CONTENT_URI, new String[] { ContactsContract.Data.RAW_CONTACT_ID },
                                Data._ID + "=?", new String[] { String.valueOf(photoDataId) }, null);
                        c.moveToFirst();
                        result = c.getLong(c.getColumnIndex(Data.RAW_CONTACT_ID));
                    }
                } catch (NullPointerException e) {
                    // nothing to do
                } catch (CursorIndexOutOfBoundsException e) {
                    // nothing to do
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                return result;
            }

            // Returns the _ID of the first raw contact linked to the contact. If the query returns
            // no rows or a null cursor, it falls back to the contact id.
            public long getFirstRawContractId(Context context, long contractId) {
                Cursor c = null;
                long result = contractId;

                try {
                    ContentResolver contentResolver = context.getContentResolver();

                    c = contentResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                            RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contractId) }, null);
                    c.moveToFirst();
                    result = c.getLong(c.getColumnIndex(RawContacts._ID));
                } catch (NullPointerException e) {
                    // nothing to do
                } catch (CursorIndexOutOfBoundsException e) {
                    // nothing to do
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                return result;
            }

            // Opens the raw contact's display_photo entry for reading and writing and writes the
            // bytes into it. The method returns false if it runs below API 14 or if an IOException
            // occurs.
            public boolean updateDisplayPhoto(long rawContactId, byte[] photo) {
                boolean result = false;

                if (Build.VERSION.SDK_INT < 14) {
                    LOG.warn("API level 14");
                } else {
                    Uri rawContactPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(
                            RawContacts.CONTENT_URI, rawContactId), Contacts.Photo.DISPLAY_PHOTO);

                    try {
                        AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(
                                rawContactPhotoUri, "rw");
                        OutputStream os = fd.createOutputStream();
                        os.write(photo);
                        os.close();
                        fd.close();
                        result = true;
                    } catch (IOException e) {
                        LOG.warn(e);
                    }
                }

                return result;
            }

            
            // Looks for an existing Photo-mimetype data row of the raw contact. If one is found it
            // is updated; otherwise a new row is inserted. Either way the row is marked
            // super-primary so it becomes the photo shown for the contact.
            private void setContactPhoto(final long personId, final byte[] bytes) {
                final ContentValues values = new ContentValues();
                // A value of -1 means no photo row was found, and that sends the code to the
                // insert branch.
                int photoRow = -1;
               
                final String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + personId +
                  " AND " + ContactsContract.Data.MIMETYPE + "=='" +
                  ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
                   
                final Cursor cursor = context.getContentResolver().query(
                             ContactsContract.Data.CONTENT_URI, null,
                             where,
                             null, null);
               
                final int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
               
                if (cursor.moveToFirst()) {
                    photoRow = cursor.getInt(idIdx);
                }
               
                cursor.close();
               
                values.put(ContactsContract.Data.RAW_CONTACT_ID, personId);
                values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
                values.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
               
               
                // The update targets the single row found above by its _ID. With no match, a new
                // row linked to personId is inserted.
                if (photoRow >= 0) {
                    context.getContentResolver().update(
                        ContactsContract.Data.CONTENT_URI,
                        values,
                        ContactsContract.Data._ID + " = " + photoRow, null);
                } else {
                    context.getContentResolver().insert(
                        ContactsContract.Data.CONTENT_URI,
                        values);
                }
            }
            
        }).execute();
    }
}
