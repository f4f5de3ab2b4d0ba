/*
 * Runs the launch splash screen, which waits for two things before moving on: a one-second minimum
 * display time and a chain of startup jobs. The jobs are a version update check, three optional
 * data migrations and a sticker model load. Each job announces its end by posting an Integer id on
 * the default EventBus, and onEventMainThread starts the next job in the chain. The timer and the
 * chain each set their own flag and call startNextActivityIfMustJobFinished. Whichever finishes
 * last opens the intro or main screen and finishes this activity.
 */
package com.linecorp.lineselfie.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.SelfieconConst;
import com.linecorp.selfiecon.activity.BaseActivity;
import com.linecorp.selfiecon.activity.IntroActivity;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.migration.SelfieconMigrator400;
import com.linecorp.selfiecon.migration.SelfieconMigrator420;
import com.linecorp.selfiecon.migration.SelfieconMigrator430;
import com.linecorp.selfiecon.push.PushRegisterEx;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.storage.preference.MigrationPreference;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.VersionUpdateHelper;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import de.greenrobot.event.EventBus;

import jp.quatenex.android.commons.lang.LogObject;

public class SplashActivity extends BaseActivity {
    static final LogObject LOG = new LogObject("ycon");
    /**
     * Minimum splash display time in milliseconds, so 1 * 1000 gives one second; onResume passes
     * it to mustShowSplash.
     */
    static final int LOADING_DELAY = 1 * 1000;

    // EVENT
    // 100 - 000 : Migrator400 use 000 to 099
    private static final Integer EVENT_FINISH_CHCK_VERSION_UPDATE	= 100;
    /**
     * Ids are Integer objects and onEventMainThread compares them with ==, which checks object
     * identity. A match for 200, 210 or 220 therefore relies on posting these exact constant
     * objects, not a freshly boxed number.
     */
    private static final Integer EVENT_FINISH_MIGRATOR400 			= 200;
    private static final Integer EVENT_FINISH_MIGRATOR420 			= 210;
    private static final Integer EVENT_FINISH_MIGRATOR430 			= 220;
    /**
     * Posted once the migration 430 step has ended and the sticker model container is loaded; it
     * is the last id in the chain.
     */
    private static final Integer EVENT_FINISH_ALL_MUST_JOB			= 900;

    /**
     * Sends no extras, so onCreate falls back to startFromPush false and gets null from
     * getParcelableExtra for launchParam.
     */
    public static void startActivity(Context fromContext) {
        Intent itemIntent = new Intent(fromContext, SplashActivity.class);
        fromContext.startActivity(itemIntent);
    }

    /**
     * CLEAR_TOP removes activities above an existing splash instance instead of stacking a second
     * copy. The launcher action and category make the intent match a normal icon launch, and the
     * LaunchParam is always built by buildFromYcon.
     */
    public static Intent buildIntent(Context fromContext, boolean startFromPush) {
        Intent sIntent = new Intent(fromContext, SplashActivity.class);
        sIntent.setAction(Intent.ACTION_MAIN);
        sIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        sIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	// program is already running, no duplications!
        sIntent.putExtra(SelfieconConst.PARAM_PUSH_START, startFromPush);
        sIntent.putExtra(SelfieconConst.PARAM_LAUNCH_PARAM, LaunchParam.buildFromYcon());
        return sIntent;
    }

    public static Intent buildIntent(Context fromContext) {
        return buildIntent(fromContext, false);
    }

    /**
     * Unlike buildIntent, this carries the caller's LaunchParam, adds no action, category or
     * flags, and always marks the start as not from push.
     */
    public static Intent buildIntentForLine(LaunchParam launchParam, Context fromContext) {
        Intent sIntent = new Intent(fromContext, SplashActivity.class);
        sIntent.putExtra(SelfieconConst.PARAM_LAUNCH_PARAM, launchParam);
        sIntent.putExtra(SelfieconConst.PARAM_PUSH_START, false);
        return sIntent;
    }


    /**
     * Guards onResume so the update check and the splash timer start only on the first resume, not
     * again each time the activity returns to the foreground.
     */
    boolean runOnResume = false;

    /**
     * Set by the delayed runnable in mustShowSplash once the minimum display time has passed.
     */
    private boolean splashTimeEnd = false;
    /**
     * Set before the next screen is launched so a second call cannot open it again.
     */
    private boolean startNextActivity = false;
    /**
     * Set when the startup chain reports completion; together with splashTimeEnd it decides when
     * to leave the splash.
     */
    private boolean mustJobFinished = false;

    /**
     * Both values come from the start intent and are passed unchanged to the intro or main screen.
     */
    private boolean startFromPush;
    private LaunchParam launchParam;
    /**
     * Each migrator is created only when its migration is needed, so a null value means that step
     * was skipped. onBackPressed reads them for this reason.
     */
    private SelfieconMigrator400 migrator400;
    private SelfieconMigrator420 migrator420;
    private SelfieconMigrator430 migrator430;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration on the bus happens here, before onResume starts the version check, so the
        // first finish event always has a subscriber.
        super.onCreate(savedInstanceState);
        NStatHelper.sendAppStartEventToNClicks();
        LOG.info("SplashActivity.onCreate");

        setContentView(R.layout.selfie_splash_layout);
        EventBus.getDefault().register(this);

        Intent startIntent = getIntent();
        startFromPush = startIntent.getBooleanExtra(SelfieconConst.PARAM_PUSH_START, false);
        launchParam = startIntent.getParcelableExtra(SelfieconConst.PARAM_LAUNCH_PARAM);

        // Push registration is started here independently of the startup chain; nothing below
        // waits for it.
        PushRegisterEx.instance().registerAsyncIfNecessary();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.info("SplashActivity.onResume");

        // The check and the timer start together, so the one-second wait overlaps the startup jobs
        // instead of following them.
        if(!runOnResume) {
            runOnResume = true;
            checkVersionUpdate();
            mustShowSplash(LOADING_DELAY);
        }
    }

    /**
     * Message has been posted
     *
     * This method will be called by eventBus Listener
     *	(Migration Classes) -> event : Integer -> Listener : SplashActivity
     * @param msgId : message that is posted
     */
    public void onEventMainThread(Integer msgId) {
        // Ids 0 to 99 belong to migrator400, which is registered on the bus and receives them
        // itself; handing them on here as well would run each of its steps twice.
        if(msgId >= 0 && msgId <= 99) {
        } else if(msgId == EVENT_FINISH_CHCK_VERSION_UPDATE) {
            // Migration 400 only runs when checkVersionUpdate has set its preference flag. If it
            // is not needed, posting 200 straight away moves the chain on to the 420 check.
            if(MigrationPreference.instance().getNeedMigrationVer400() == true) {
                migrator400 = new SelfieconMigrator400(this, new SelfieconMigrator400.MigrationListener() {
                    @Override
                    public void onComplete(boolean t) {
                        mustJobFinished = true;
                        MigrationPreference.instance().setNeedMigrationVer400(false);
                        EventBus.getDefault().post(EVENT_FINISH_MIGRATOR400);
                    }
                });

                // Registering the migrator lets it receive its own ids 0 to 99 directly; onDestroy
                // unregisters it.
                EventBus.getDefault().register(migrator400);
                startMigration400();
            } else {
                EventBus.getDefault().post(EVENT_FINISH_MIGRATOR400);
            }
        } else if(msgId == EVENT_FINISH_MIGRATOR400) {
            // Runs only if the 420 preference flag is set. Either way, 210 is posted, from the
            // listener or directly, so the chain always reaches the 430 step.
            if(MigrationPreference.instance().getNeedMigrationVer420() == true) {
                migrator420 = new SelfieconMigrator420();
                migrator420.startMigration(this, new SelfieconMigrator420.MigrationListener() {
                    @Override
                    public void onComplete(boolean t) {
                        EventBus.getDefault().post(EVENT_FINISH_MIGRATOR420);
                    }
                });
            } else {
                EventBus.getDefault().post(EVENT_FINISH_MIGRATOR420);
            }
        } else if(msgId == EVENT_FINISH_MIGRATOR420) {
            // Same pattern as the 420 step. Either branch ends by posting 220.
            if(MigrationPreference.instance().getNeedMigrationVer430() == true) {
                migrator430 = new SelfieconMigrator430();
                migrator430.startMigration(this, new SelfieconMigrator430.MigrationListener() {
                    @Override
                    public void onComplete(boolean t) {
                        EventBus.getDefault().post(EVENT_FINISH_MIGRATOR430);
                    }
                });
            } else {
                EventBus.getDefault().post(EVENT_FINISH_MIGRATOR430);
            }
        } else if(msgId == EVENT_FINISH_MIGRATOR430) {
            // load singleton instance
            StickerModelContainer.getInstance();

            // Posting instead of setting the flag here keeps all finishing logic in one branch
            // below.
            EventBus.getDefault().post(EVENT_FINISH_ALL_MUST_JOB);
        } else if(msgId == EVENT_FINISH_ALL_MUST_JOB) {
            // If the timer has not fired yet, nothing happens now; the runnable in mustShowSplash
            // will make the same call once it runs.
            mustJobFinished = true;
            if(splashTimeEnd == true) {
                startNextActivityIfMustJobFinished();
            }
        }
    }

    /**
     * Runs the update check off the main thread. A successful check that also finds migration 400
     * needed records that in the preference read by the 100 handler.
     */
    private void checkVersionUpdate() {
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                boolean result = VersionUpdateHelper.instance().checkVersionUpdate();
                if(result == true &&
                        SelfieconMigrator400.needMigration() == true) {
                    MigrationPreference.instance().setNeedMigrationVer400(true);
                }
                // Returns true regardless of the check's result, so the chain is not held back by
                // the outcome of the update check.
                return true;
            }

            @Override
            public void onResult(boolean bSuccess, Exception e) {
                // onResult ignores bSuccess and e, so id 100 is posted whatever the task reports,
                // and the chain continues.
                EventBus.getDefault().post(EVENT_FINISH_CHCK_VERSION_UPDATE);
            }
        }).execute();
    }

    private void startMigration400() {

        // The dialog is not cancelable, so the user must pick later or now. Later calls
        // showNextTimeAlert and now calls startMigration, and each choice logs its own stat event
        // first.
        new CustomAlertDialog.Builder(this)
                .setMessage(R.string.alert_migration_try)
                .setNegativeButton(R.string.alert_btn_migration_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        NStatHelper.sendEvent("mig", "laterbutton");
                        migrator400.showNextTimeAlert();
                    }
                })
                .setPositiveButton(R.string.alert_btn_migration_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        NStatHelper.sendEvent("mig", "nowbutton");
                        migrator400.startMigration();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The Handler is created on the main thread during onResume, so the runnable runs there too.
     * This keeps its flag writes on the same thread as the bus handlers.
     */
    private void mustShowSplash(int showTime) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                splashTimeEnd = true;
                // Skips the launch when the activity is already finishing, for example after the
                // user left during the delay.
                if( !isFinishing() ){
                    startNextActivityIfMustJobFinished();
                }
            }
        }, showTime);
    }

    /**
     * must-work job 이 다 끝났으면  next activity 를 시작시킨다.
     */
    private void startNextActivityIfMustJobFinished() {
        // Both conditions are needed: the first waits for the startup chain, and the second stops
        // the timer and the chain end from each launching a screen.
        if( mustJobFinished == true &&
                startNextActivity == false) {
            startNextActivity = true;

            // A first-time state goes to the intro screen, otherwise to the main screen. Both
            // branches use the same fade transition and close the splash so back does not return
            // to it.
            if( BasicPreference.instance().isSelfieInstancedFirst() == true ) {
                IntroActivity.startActivity(launchParam, this, startFromPush);
                overridePendingTransition(R.anim.fade_in, R.anim.hold);
                finish();

            } else {
                MainActivity.startActivity(launchParam, this, startFromPush);
                overridePendingTransition(R.anim.fade_in, R.anim.hold);
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        LOG.info("SplashActivity.onStop");

        if( startNextActivity == false ) {

        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LOG.info("SplashActivity.onDestroy");
        // Unregisters everything onCreate and the 100 handler registered, so the bus keeps no
        // reference to a destroyed activity.
        if (migrator400 != null) {
            EventBus.getDefault().unregister(migrator400);
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back only works when every migrator that was created allows it; a null migrator counts
        // as allowing. Otherwise the press is swallowed, so the user cannot leave during a
        // migration that forbids it.
        if((migrator400 == null || migrator400.backButtonEnabled == true) &&
           (migrator420 == null || migrator420.backButtonEnabled == true) &&
           (migrator430 == null || migrator430.backButtonEnabled == true)) {

            super.onBackPressed();
        }
    }
}
