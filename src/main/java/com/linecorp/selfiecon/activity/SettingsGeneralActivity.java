/*
 * Shows the general settings screen with a push notification toggle, an authentication toggle
 * backed by LineSDKApi, and a migration row shown only when SelfieconMigrator400.needMigration()
 * is true. The push state is kept in BasicPreference, and the auth state is read from
 * lineSdkApi.isLogin(). updateUICheckBox re-reads both on every resume and when the string event
 * "event-id-setting-line-auth-completed" arrives, which the login callback posts itself. The
 * migrator is registered on EventBus beside the activity and unregistered in onDestroy, and while
 * its backButtonEnabled is false the back key is ignored. Once the 400 migration reports
 * completion, the 420 and 430 migrations are started and the row is hidden.
 */
package com.linecorp.selfiecon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.line.LineSDKApi;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.migration.SelfieconMigrator400;
import com.linecorp.selfiecon.migration.SelfieconMigrator420;
import com.linecorp.selfiecon.migration.SelfieconMigrator430;
import com.linecorp.selfiecon.push.PushGCMIntentService;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.SharingUtils;

import de.greenrobot.event.EventBus;

public class SettingsGeneralActivity extends BaseActivity {

    /**
     * Created in init, which onCreate calls before any onResume, so updateUICheckBox can always
     * use it.
     */
    private LineSDKApi lineSdkApi;

    private ImageView lineAuthCheckBox;
    private ImageView pushCheckBox;

    /**
     * Null unless migration is needed; onClickMigrate, onBackPressed and onDestroy all check for
     * null.
     */
    private SelfieconMigrator400 migrator;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SettingsGeneralActivity.class);
        context.startActivity(intent);
        // The transition applies only when the caller is an Activity; onBackPressed plays the
        // reverse pair.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.sticker_set_depth_enter, R.anim.main_sticker_set_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_settings_general_layout);

        if (SelfieconMigrator400.needMigration()) {
            findViewById(R.id.settings_general_migration_item).setVisibility(View.VISIBLE);
            // If finished is false, the row stays visible so the user can try again.
            migrator = new SelfieconMigrator400(this, new SelfieconMigrator400.MigrationListener() {
                @Override
                public void onComplete(boolean finished) {
                    if (finished) {
                        SelfieconMigrator420 migrator420 = new SelfieconMigrator420();
                        migrator420.startMigration(SettingsGeneralActivity.this, null);

                        SelfieconMigrator430 migrator430 = new SelfieconMigrator430();
                        migrator430.startMigration(SettingsGeneralActivity.this, null);

                        findViewById(R.id.settings_general_migration_item).setVisibility(View.GONE);
                    }
                }
            });
            migrator.setDim(true);

            // The migrator subscribes to EventBus itself; the matching unregister is in onDestroy.
            EventBus.getDefault().register(migrator);
        }

        // Registers for the auth-completed string event handled in onEventMainThread.
        EventBus.getDefault().register(this);

        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both values are re-read because the preference or the login state may have changed while
        // the screen was hidden.
        updateUICheckBox();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (migrator != null) {
            EventBus.getDefault().unregister(migrator);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The on-screen back button routes here too, so it is also blocked while the migrator
        // disables back.
        if (migrator != null && migrator.backButtonEnabled == false) {
            return;
        }
        finish();
        overridePendingTransition(R.anim.main_sticker_set_enter, R.anim.sticker_set_depth_exit);
    }

    private void init() {
        lineSdkApi = new LineSDKApi(SettingsGeneralActivity.this);

        pushCheckBox = (ImageView) findViewById(R.id.settings_general_noti_check_box);
        pushCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNotification(v);
            }
        });

        lineAuthCheckBox = (ImageView) findViewById(R.id.settings_general_line_auth_check_box);
        lineAuthCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLineAuth(v);
            }
        });

        findViewById(R.id.main_settings_general_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView migrationText = (TextView) findViewById(R.id.settings_general_migration_button);
        migrationText.setText(getResources().getString(R.string.setting_btn_migration).toUpperCase());
        migrationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMigrate();
            }
        });

    }

    private void onClickMigrate() {
        // The row and its button are only shown when a migrator exists, but this check also covers
        // any other call.
        if (migrator == null) {
            return;
        }

        NStatHelper.sendEvent("set", "migrationbutton");

        // The dialog cannot be cancelled, so the user must pick a button; only "now" starts the
        // migration.
        new CustomAlertDialog.Builder(this)
                .setMessage(R.string.alert_setting_migration_try)
                .setNegativeButton(R.string.alert_btn_migration_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NStatHelper.sendEvent("set_mig", "laterbutton");
                    }
                })
                .setPositiveButton(R.string.alert_btn_migration_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NStatHelper.sendEvent("set_mig", "nowbutton");
                        migrator.startMigration();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void onEventMainThread(String eventId) {
        if (eventId.equals("event-id-setting-line-auth-completed")) {
            updateUICheckBox();
        }
    }

    public void updateUICheckBox() {
        pushCheckBox.setSelected(BasicPreference.instance().getPushNotification());
        lineAuthCheckBox.setSelected(lineSdkApi.isLogin());
    }

    private void onClickNotification(View v) {
        // The new value is the inverse of the current selection; the stats event is sent before
        // any state changes.
        boolean newCheckValue = pushCheckBox.isSelected() ? false : true;
        NStatHelper.sendEvent("set", newCheckValue ? "notificationon" : "notificationoff");

        // The checkbox, the stored preference and the push service are switched together so they
        // stay in step.
        pushCheckBox.setSelected(newCheckValue);
        BasicPreference.instance().setPushNotification(newCheckValue);
        PushGCMIntentService.setEnabled(newCheckValue);
    }

    private void onClickLineAuth(View v) {
        // The intended new state is computed and reported to stats even when the target app turns
        // out to be missing below.
        boolean newCheckValue = lineAuthCheckBox.isSelected() ? false : true;
        NStatHelper.sendEvent("set", newCheckValue ? "lineauthenticationon" : "lineauthenticationoff");

        // When the app is missing, its store page opens instead and the checkbox is left
        // unchanged.
        if (!SharingUtils.ShareAppType.LINE_TIMELINE.isInstalledApp(SettingsGeneralActivity.this)) {
            SharingUtils.startMarketDetailActivity(SettingsGeneralActivity.this, SharingUtils.ShareAppType.LINE_TIMELINE.packageName);
        } else {
            if (newCheckValue) {
                // The checkbox is not changed here. On failure an error is shown and logout clears
                // any partial login, and a cancel also sends its own stats event. Either way, the
                // posted event makes onEventMainThread re-read isLogin().
                lineSdkApi.login(new LineSDKApi.LineSdkApiListener() {
                    @Override
                    public void onCompleted(ApiResult result) {
                        if (!result.isSuccess()) {
                            if (result.isCancelled()) {
                                NStatHelper.sendEvent("las", "lineauthcancel");
                            }

                            CustomSnackBarHelper.showError(SettingsGeneralActivity.this, R.string.share_line_disallowed);
                            lineSdkApi.logout();
                        } else {
                            NStatHelper.sendEvent("las", "lineauthsuccess");
                        }

                        EventBus.getDefault().post("event-id-setting-line-auth-completed");
                    }
                });
            } else {
                // Turning auth off needs confirmation. Each of the three listeners re-reads
                // isLogin(), so after confirm, cancel or dismiss the checkbox shows the real login
                // state.
                new CustomAlertDialog.Builder(SettingsGeneralActivity.this)
                        .setMessage(R.string.alert_line_unauth)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                lineSdkApi.logout();
                                lineAuthCheckBox.setSelected(lineSdkApi.isLogin());
                                CustomSnackBarHelper.show(SettingsGeneralActivity.this, R.string.alert_line_unauthorized);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                lineAuthCheckBox.setSelected(lineSdkApi.isLogin());
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                lineAuthCheckBox.setSelected(lineSdkApi.isLogin());
                            }
                        })
                        .show();
            }
        }
    }

}
