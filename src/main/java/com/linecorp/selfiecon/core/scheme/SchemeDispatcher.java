/*
 * Turns an incoming scheme URI into an activity launch. process logs the call, then either runs
 * runScheme at once or, for a new task, posts it to a handler to run after DELAY_FOR_NEW_TASK
 * milliseconds. runScheme asks the SchemeType to build the intent, adds flags and starts it, then
 * reads the launch parameter extra to tell whether the launch came from LINE. The single instance
 * keeps one Handler, created in the private constructor.
 */
package com.linecorp.selfiecon.core.scheme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.model.LaunchMode;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class SchemeDispatcher {

    static final LogObject LOG = new LogObject("ycon");

    /**
     * Milliseconds a new-task launch is held back before runScheme runs.
     */
    static final int DELAY_FOR_NEW_TASK = 500;

    private static SchemeDispatcher instance = new SchemeDispatcher();

    public static SchemeDispatcher getInstance() {
        return instance;
    }

    Handler handler;

    private SchemeDispatcher() {
        // Handler() binds to the looper of the calling thread, which here is whichever thread
        // first loads the class, since the instance is built in a static initializer.
        handler = new Handler();
    }

    /**
     * @return "from LINE" or not
     */
    public boolean process(final Context context, final SchemeType scheme, final Uri uri, final boolean newTask) {
        try {
            if (AppConfig.isDebug()) {
                String users_url = "";
                if (uri != null) {
                    users_url = uri.toString();
                }
                LOG.info(String.format("SchemeDispatcher.process (%s, %s, %s)",
                        scheme, users_url, newTask));
            }

            // Only this direct path can report the LINE result; the delayed path has not run yet,
            // so process falls through and returns false.
            if (!newTask) {
                return runScheme(context, uri, scheme, false);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runScheme(context, uri, scheme, newTask);
                }
            }, DELAY_FOR_NEW_TASK);

        } catch (Exception e) {
            if (AppConfig.isDebug()) {
                LOG.warn("SchemeDispatcher.process error - ", e);
            }
            return false;
        }

        return false;
    }

    private boolean runScheme(Context context, Uri uri, SchemeType scheme, boolean newTask) {
        if (AppConfig.isDebug()) {
            String users_url = "";
            if (uri != null) {
                users_url = uri.toString();
            }
            LOG.info(String.format("SchemeDispatcher.runScheme (%s, %s)", users_url, scheme));
        }


        Intent intent = scheme.buildIntent(context, uri);

        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // FORWARD_RESULT hands the caller's result target on to the started activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        context.startActivity(intent);

        LaunchParam param = intent.getParcelableExtra("paramLaunchParam");

        // True only when the built intent carries a LaunchParam under "paramLaunchParam" with mode
        // FROM_LINE; intents without that extra give false.
        return (param != null && param.launchMode == LaunchMode.FROM_LINE);
    }
}
