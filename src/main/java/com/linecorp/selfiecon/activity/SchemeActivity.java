/*
 * Receives URIs sent to the app, classifies each with SchemeType.findSchemeType and hands it to
 * SchemeDispatcher, showing an update prompt first when the type is NEED_TO_UPGRADE. When
 * MigrationPreference flags the 420 migration, that migration runs first and dispatch happens in
 * its completion callback. The dispatcher's return value decides whether the activity stays open:
 * if it is kept, the next onResume marks it to close and the resume after that finishes it.
 * startActivityToFinish sends a flag that makes a newly created instance finish at once.
 */
package com.linecorp.selfiecon.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.core.scheme.SchemeDispatcher;
import com.linecorp.selfiecon.core.scheme.SchemeType;
import com.linecorp.selfiecon.migration.SelfieconMigrator420;
import com.linecorp.selfiecon.migration.SelfieconMigrator430;
import com.linecorp.selfiecon.storage.preference.MigrationPreference;
import com.linecorp.selfiecon.utils.CustomAlertDialog;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class SchemeActivity extends BaseActivity {


    private static final String MARKET_PACKAGE_NAME = "com.android.vending";
    private static final String MARKET_APP_LINK = "https://play.google.com/store/apps/details?id=com.linecorp.lineselfie.android";

    static final LogObject LOG = new LogObject("ycon");

    /**
     * Result of the last direct dispatch; true means the dispatcher wants this activity kept open
     * for now.
     */
    private boolean isLastNeedToKeep = false;
    /**
     * Once true, the next onResume finishes the activity, and onCreate skips URI processing.
     */
    private boolean isNeedToClose = false;

    public static void startActivityToFinish(Activity activity) {
        Intent intent = new Intent(activity, SchemeActivity.class);
        intent.putExtra("paramNeedFinish", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // A missing intent counts as no finish request.
        boolean needFinish = intent != null ? intent.getBooleanExtra("paramNeedFinish", false) : false;
        if (needFinish) {
            finish();
            return;
        }

        // The saved value is isLastNeedToKeep, so a kept activity that the system recreates closes
        // on resume instead of dispatching the same URI a second time.
        if (savedInstanceState != null) {
            isNeedToClose = savedInstanceState.getBoolean("paramIsNeedToClose");
        }

        if (isNeedToClose == false) {
            processScheme(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after a kept dispatch only arms the close; the following resume, after
        // the user returns here, finishes.
        if (isNeedToClose) {
            finish();
        } else if (isLastNeedToKeep) {
            isNeedToClose = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new URI delivered to a running instance is dispatched again; isNeedToClose is left as
        // it was.
        processScheme(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the close key on purpose; see the restore step in onCreate.
        outState.putBoolean("paramIsNeedToClose", isLastNeedToKeep);
    }

    private void processScheme(final Intent intent) {
        // The intent must carry a data URI; its separate parts are used only for debug logging.
        final Uri schemeUri = intent.getData();

        String schemeString = schemeUri.getScheme();
        String hostString = schemeUri.getHost();
        String path = schemeUri.getPath();
        String parameters = schemeUri.getQuery();

        // let's record scheme string into log
        if (AppConfig.isDebug()) {
            LOG.info("schemeString:" + schemeString);
            LOG.info("hostString:" + hostString);
            LOG.info("path:" + path);
            LOG.info("parameters:" + parameters);
        }

        // get scheme type
        final SchemeType schemeType = SchemeType.findSchemeType(schemeUri);
        LOG.info("schemeType:" + schemeType);

        // if scheme type requires latest version, let's show dialog

        if (schemeType == SchemeType.NEED_TO_UPGRADE) {
            showVersionUpdateDialog(schemeUri);
        } else {

            // process scheme
            processSchemeAndFinish(schemeType, schemeUri);
        }
    }

    private void processSchemeAndFinish(final SchemeType schemeType, final Uri schemeUri) {
        // Without a pending 420 migration, dispatch is synchronous and its result decides whether
        // to finish. In the migration branch, the result is ignored and the activity always
        // finishes. The 430 migration runs only after the 420 one reports completion, whatever
        // isOk is, and dispatch is called right after starting it.
        if (MigrationPreference.instance().getNeedMigrationVer420() == false) {
            isLastNeedToKeep = SchemeDispatcher.getInstance().process(SchemeActivity.this, schemeType, schemeUri, false);
            if (isLastNeedToKeep == false) {
                finish();
            }
        } else {
            SelfieconMigrator420 migrator420 = new SelfieconMigrator420();
            migrator420.startMigration(SchemeActivity.this, new SelfieconMigrator420.MigrationListener() {
                @Override
                public void onComplete(boolean isOk) {
                    if (MigrationPreference.instance().getNeedMigrationVer430()) {
                        SelfieconMigrator430 migrator430 = new SelfieconMigrator430();
                        migrator430.startMigration(SchemeActivity.this, null);
                    }
                    SchemeDispatcher.getInstance().process(SchemeActivity.this, schemeType, schemeUri, false);
                    finish();
                }
            });
        }
    }

    private void showVersionUpdateDialog(final Uri schemeUri) {
        String msg = String.format(getString(R.string.alert_is_not_latest_version_do_you_want_update), "");
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(SchemeActivity.this);
        // A one-element array gives the button and dismiss listeners a shared flag they can
        // change, since variables captured by anonymous classes must be effectively final.
        final boolean[] isDeclined = {false};
        builder
                .setMessage(msg)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Uri uri = Uri.parse(MARKET_APP_LINK);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // If the store package is among the activities that can open the link,
                            // the intent is pinned to it; otherwise the system picks any handler.
                            final List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
                            int size = resolveInfos.size();
                            for (int i = 0; i < size; i++) {
                                ResolveInfo resolveInfo = resolveInfos.get(i);
                                if (resolveInfo.activityInfo.packageName == null) {
                                    continue;
                                }
                                if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(MARKET_PACKAGE_NAME)) {
                                    intent.setPackage(MARKET_PACKAGE_NAME);
                                    break;
                                }
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {

                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before dispatching so the dismiss listener skips its finish();
                        // processSchemeAndFinish then decides whether the activity stays.
                        isDeclined[0] = true;
                        processSchemeAndFinish(SchemeType.YCON_DEFAULT, schemeUri);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the dialog finishes the activity, unless the decline path
                        // decides that itself.
                        if (isDeclined[0] == false) {
                            finish();
                        }
                    }
                })
                .show();
    }
}
