/*
 * Builds the settings page and handles its taps: opening notice and policy boards, the general and
 * license screens, version checks, store reviews, and launching or offering to install related
 * apps. The constructor wires every row's listener once and shows the installed version name.
 * getNotice starts a notice request whose callback, lineNoticeCallback, sets the notice and
 * version badges, stores appInfoData for later version taps, and updates the settings tab mark.
 * The isLockClick flag is shared with the hosting fragment, which clears it on resume so that
 * screen-opening rows respond again.
 */
package com.linecorp.selfiecon.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.SettingsGeneralActivity;
import com.linecorp.selfiecon.activity.SettingsOpenSourceLicenseActivity;
import com.linecorp.selfiecon.activity.test.TestDebugActivity;
import com.linecorp.selfiecon.infra.line.LANHelper;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.utils.AppUpdateChecker;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.SharingUtils;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.device.DeviceUtils;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

public class MainSettingsController {
    static final LogObject LOG = new LogObject("ycon");
    /**
     * Package name of the market app; showVersionUpdateDialog pins the update link to it when it
     * is among the handlers, comparing names without regard to case.
     */
    private static final String MARKET_PACKAGE_NAME = "com.android.vending";

    private Activity owner;

    /**
     * Set by the board and screen-opening handlers so that a second tap is ignored while the first
     * one's screen opens. Nothing in this class clears it; MainSettingsFragment.onResume resets it
     * to false. The version, review and app-launch handlers do not check it.
     */
    public boolean isLockClick = false;

    /**
     * Null until a successful notice callback with appInfoResult true; while it stays null,
     * onClickVersion shows the network-error dialog instead of a version dialog.
     */
    private AppInfoData appInfoData = null;

    public MainSettingsController(Activity owner, View rootView) {
        this.owner = owner;

        // Gives every direct child row the same touch listener so its pressed state shows at once
        // on touch; clicks still arrive through the listeners set below.
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.main_settings_linear_layout);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            linearLayout.getChildAt(i).setOnTouchListener(noPressDelayTouchListener);
        }

        // 알림.
        rootView.findViewById(R.id.main_settings_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotice();
            }
        });

        // 버전
        rootView.findViewById(R.id.main_settings_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickVersion();
            }
        });

        // 평가하기.
        rootView.findViewById(R.id.main_settings_appraisal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAppraisal();
            }
        });

        // 이용약관
        rootView.findViewById(R.id.main_settings_terms_of_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTerms();
            }
        });

        // 개인정보 취급 방침
        rootView.findViewById(R.id.main_settings_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPrivacy();
            }
        });

        // 오픈소스 라이센스
        rootView.findViewById(R.id.main_settings_open_source_license).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOpenSourceLicense();
            }
        });

        // special thanks
        rootView.findViewById(R.id.main_settings_special_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSpecialThanks();
            }
        });

        // 일반설정
        rootView.findViewById(R.id.main_settings_general).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGeneral();
            }
        });

        // LINE 홍보
        rootView.findViewById(R.id.main_settings_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLine();
            }
        });

        // LINE CAMERA 홍보
        rootView.findViewById(R.id.main_settings_aillis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAillis();
            }
        });
        
        // B612 홍보
        rootView.findViewById(R.id.main_settings_b612).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickB612();
            }
        });

        // title_version_code
        String appVersion = DeviceUtils.getAppVersionName(owner, null);
        // Shows the installed version name in the version row.
        TextView tv = (TextView) rootView.findViewById(R.id.main_settings_version_code);
        tv.setText(appVersion);

        // debug 전용.
        if (AppConfig.isDebug()) {
            // The debug row is made visible and clickable only in debug builds; otherwise it keeps
            // whatever visibility the layout gives it and gets no click listener.
            rootView.findViewById(R.id.main_settings_debug_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.main_settings_debug_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TestDebugActivity.startActivity(owner);
                }
            });
        }
    }

    /**
     * 알림.
     */
    private void onClickNotice() {
        // Taps are ignored while the lock is set, so repeated taps open the board only once until
        // the fragment resumes.
        if (!isLockClick) {
            isLockClick = true;

            NStatHelper.sendEvent("set", "noticebutton");
            LANHelper.showBoard("notice");
        }
    }

    private void setSettingsTabNewMark() {
        // Reads the two badge views from the owner's hierarchy rather than tracking state, so it
        // reflects whatever the callback and onClickVersion last set. The owner must implement
        // MainStickerFragmentListener or the cast fails; the tab mark is on when either badge is
        // visible.
        boolean isNewNotice = owner.findViewById(R.id.main_settings_new_notice).getVisibility() == View.VISIBLE;
        boolean isNewAppVersion = owner.findViewById(R.id.main_settings_new_version).getVisibility() == View.VISIBLE;
        ((MainStickerFragment.MainStickerFragmentListener) owner).getMainView().setTabNewmark(MainModel.MainPageType.SETTINGS, isNewNotice || isNewAppVersion);
    }

    /**
     * 업데이트 공지와 알림 공지에 대한 처리를 분리함
     */
    private LineNoticeCallback<UnifiedNotices> lineNoticeCallback = new LineNoticeCallback<UnifiedNotices>() {

        @Override
        public void onResult(boolean success, NoticeCallbackResult<UnifiedNotices> result) {
            if (success) {
                View newNotice = owner.findViewById(R.id.main_settings_new_notice);
                View newVersion = owner.findViewById(R.id.main_settings_new_version);

                UnifiedNotices unifiedResult = result.getData();
                LOG.error("newCountResult:" + unifiedResult.newCountResult);
                if (unifiedResult.newCountResult) {
                    BoardNewCount newCount = unifiedResult.newCount;

                    LOG.error("newCount:" + newCount);

                    // For example, a count of 3 shows the notice badge and a count of 0 hides it.
                    int boardNewCount = newCount.getNewCount();
                    if (boardNewCount > 0) {
                        newNotice.setVisibility(View.VISIBLE);
                    } else {
                        newNotice.setVisibility(View.GONE);
                    }
                } else {
                    LOG.warn("LineNoticeCallback-newCountResult is false");
                }

                if (unifiedResult.appInfoResult) {
                    // Kept so that a later tap on the version row can choose between the update
                    // and up-to-date dialogs without a new request.
                    appInfoData = unifiedResult.appInfo;

                    // The badge is shown only when an update is necessary and
                    // isUserCheckNewVersion returns false for the offered version; onClickVersion
                    // records the offered version through BasicPreference.setLatestVersion before
                    // showing the update dialog.
                    boolean isNotice = AppUpdateChecker.checkUpdateNecessary(owner, appInfoData);
                    if (isNotice && AppUpdateChecker.isUserCheckNewVersion(appInfoData.version)) {
                        isNotice = false;
                    }

                    newVersion.setVisibility(isNotice ? View.VISIBLE : View.GONE);
                } else {
                    LOG.warn("LineNoticeCallback-appInfoResult is false:" + unifiedResult.appInfoError.getLocalizedMessage());
                }

                // Runs after both badges have been set, so the tab mark combines the new states.
                setSettingsTabNewMark();
            }
        }
    };

    /**
     * Starts the notice request; the result comes back through lineNoticeCallback. The hosting
     * fragment calls this on every resume.
     */
    public void getNotice() {
        LANHelper.getNotice(true, lineNoticeCallback);
    }

    private void onClickVersion() {
        NStatHelper.sendEvent("set", "versionbutton");
        // The badge is hidden and the tab mark refreshed on every tap, before it is known which
        // dialog will follow.
        owner.findViewById(R.id.main_settings_new_version).setVisibility(View.GONE);
        setSettingsTabNewMark();

        // Chooses the dialog: no app info yet gives the network-error dialog; app info with a
        // necessary update gives the update dialog; otherwise the up-to-date dialog.
        if (appInfoData != null) {
            boolean isNotice = AppUpdateChecker.checkUpdateNecessary(owner, appInfoData);
            if (isNotice) {
                BasicPreference.instance().setLatestVersion(appInfoData.version);
                showVersionUpdateDialog();
            } else {
                showVersionNormalDialog();
            }
        } else {
            showVersionFailDialog();
        }
    }

    private void onClickAppraisal() {
        NStatHelper.sendEvent("set", "reviewbutton");
        // Opens the market detail page for this app's own package.
        SharingUtils.startMarketDetailActivity(owner, "com.linecorp.lineselfie.android");
    }

    private void onClickTerms() {
        if (!isLockClick) {
            isLockClick = true;

            NStatHelper.sendEvent("set", "termbutton");
            LANHelper.showTermsBoard();
        }
    }

    private void onClickPrivacy() {
        if (!isLockClick) {
            isLockClick = true;

            NStatHelper.sendEvent("set", "privacybutton");
            LANHelper.showPrivacyBoard();
        }
    }

    private void onClickOpenSourceLicense() {
        if (!isLockClick) {
            isLockClick = true;

            NStatHelper.sendEvent("set", "opensourcelicense");
            SettingsOpenSourceLicenseActivity.startActivity(owner);
        }
    }

    private void onClickSpecialThanks() {
        if (!isLockClick) {
            isLockClick = true;

            NStatHelper.sendEvent("set", "specialthanksbutton");
            LANHelper.showSpecialThanksBoard();
        }
    }

    private void onClickGeneral() {
        if (!isLockClick) {
            isLockClick = true;

            NStatHelper.sendEvent("set", "generalbutton");
            SettingsGeneralActivity.startActivity(owner);
        }
    }

    /**
     * Launches the target app when isInstalledApp finds it; otherwise asks the user whether to
     * install it and opens its market page on confirmation. Each dialog choice sends its own
     * statistics event.
     */
    private void onClickLine() {
        // LINE 버튼
        NStatHelper.sendEvent("set", "linebutton");

        // The package name comes from the sharing app type so that the install check, the launch
        // and the market page all use the same package.
        final String appId = SharingUtils.ShareAppType.LINE_TIMELINE.packageName;

        // LINE이 깔려있으면 LINE을 실행한다.
        if (isInstalledApp(appId)) {
            Intent launchIntent = owner.getPackageManager().getLaunchIntentForPackage(appId);
            owner.startActivity(launchIntent);

        } else {
            // 다운로드를 권유하는 다이얼로그 팝업. -> 마켓으로 이동.
            new CustomAlertDialog.Builder(owner)
            .setMessage(R.string.alert_do_you_want_to_install_LINE)
            .setPositiveButton(R.string.install,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dialog choices are counted under a category of their own, separate
                            // from the "set" category of the row tap.
                            NStatHelper.sendEvent("set_lni", "installbutton");
                            SharingUtils.startMarketDetailActivity(owner, appId);
                        }
                    })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NStatHelper.sendEvent("set_lni", "cancelbutton");
                        }
                    }).show();
        }
    }

    /**
     * Same launch-or-offer-install flow as onClickLine, for the camera app type's package.
     */
    private void onClickAillis() {
        // LINE CAMERA 버튼
        NStatHelper.sendEvent("set", "linecamerabutton");

        final String appId = SharingUtils.ShareAppType.LINE_CAMERA.packageName;

     // LINE CAMERA가 깔려있으면 실행한다.
        if (isInstalledApp(appId)) {
            Intent launchIntent = owner.getPackageManager().getLaunchIntentForPackage(appId);
            owner.startActivity(launchIntent);

        } else {
            // 다운로드를 권유하는 다이얼로그 팝업. -> 마켓으로 이동.
            new CustomAlertDialog.Builder(owner)
            .setMessage(R.string.alert_do_you_want_to_install_LINE_camera)
            .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NStatHelper.sendEvent("set_lcm", "installbutton");
                    SharingUtils.startMarketDetailActivity(owner, appId);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NStatHelper.sendEvent("set_lcm", "cancelbutton");
                }
            }).show();
        }
    }
    
    /**
     * Same launch-or-offer-install flow as onClickLine, for a package name fixed in this method.
     */
    private void onClickB612() {
        // b612 click
        NStatHelper.sendEvent("set", "b612button");

        final String appId = "com.linecorp.b612.android";

     // b612이 깔려있으면 b612를 실행한다.
        if (isInstalledApp(appId)) {
            Intent launchIntent = owner.getPackageManager().getLaunchIntentForPackage(appId);
            owner.startActivity(launchIntent);

        } else {
            // 다운로드를 권유하는 다이얼로그 팝업. -> 마켓으로 이동.
            new CustomAlertDialog.Builder(owner)
            .setMessage(R.string.alert_do_you_want_to_install_B612)
            .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NStatHelper.sendEvent("set_b612", "installbutton");
                    SharingUtils.startMarketDetailActivity(owner, appId);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NStatHelper.sendEvent("set_b612", "cancelbutton");
                }
            }).show();
        }
    }

    private void showVersionUpdateDialog() {
        if (appInfoData != null) {
            // The format string receives the offered version, for example showing version 2.1.0
            // when appInfoData.version is "2.1.0".
            String message = String.format(owner.getString(R.string.alert_is_not_latest_version_do_you_want_update), appInfoData.version);
            new CustomAlertDialog.Builder(owner)
            .setMessage(message)
            .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The market link from the app info is opened as a view intent. Handlers
                        // are queried first, and if the market app is one of them the intent is
                        // pinned to it so no chooser appears; otherwise any handler may take it.
                        Uri uri = Uri.parse(appInfoData.marketAppLink);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        // 마켓 앱이 있으면 마켓 앱으로 연다.
                        List<ResolveInfo> list = owner.getPackageManager().queryIntentActivities(intent, 0);
                        for (int i = 0, size = list.size(); i < size; i++) {
                            ResolveInfo info = list.get(i);
                            if (info.activityInfo.packageName != null && info.activityInfo.packageName.equalsIgnoreCase(MARKET_PACKAGE_NAME)) {
                                intent.setPackage(MARKET_PACKAGE_NAME);
                                break;
                            }
                        }

                        // A new-task flag is added before the store link is started from the
                        // dialog button.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        owner.startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            })
            .setNegativeButton(R.string.no, null).show();
        }
    }

    private void showVersionNormalDialog() {
        if (appInfoData != null) {
            // Shows only a confirm button together with the current offered version; there is
            // nothing to update.
            String message = String.format(owner.getString(R.string.alert_is_latest_version), appInfoData.version);
            new CustomAlertDialog.Builder(owner)
            .setMessage(message)
            .setPositiveButton(R.string.confirm, null)
            .show();
        }
    }

    private void showVersionFailDialog() {
        // Reached when no app info has arrived yet, either because the request failed or because
        // it has not returned.
        CustomAlertDialog.show(owner, R.string.alert_error_network_default, R.string.confirm, null);
    }

    /**
     * Sets the pressed state by hand: on at down, off at up or cancel, and off during a move once
     * the pointer leaves the view's area. The event is then passed to the view's own onTouchEvent,
     * whose result is returned, so click handling still works.
     */
    private View.OnTouchListener noPressDelayTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getActionMasked();

            switch (action) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!TouchHelper.containsViewArea(v, event)) {
                    v.setPressed(false);
                }
                break;
            }
            return v.onTouchEvent(event);
        }
    };

    /**
     * 해당 어플리케이션의 설치 여부를 체크한다.
     */
    private boolean isInstalledApp(String packageName) {
        // Treats a package as installed only when the package manager returns info whose name
        // matches the request. A missing package makes getPackageInfo throw, and any exception
        // from the lookup yields false.
        boolean isInstalled = false;
        try {
            PackageInfo packageinfo = owner.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            if (packageinfo != null && packageinfo.packageName.equals(packageName)) {
                isInstalled = true;
            }
        } catch (Exception e) {
            isInstalled = false;
        }
        return isInstalled;
    }
}
