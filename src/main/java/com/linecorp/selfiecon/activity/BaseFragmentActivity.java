/*
 * Shared base for the app's fragment activities: each lifecycle callback first calls the
 * superclass and then writes a debug line naming the activity to the camera log. onCreate also
 * initializes NeloHelper with this activity, so subclasses get that setup only if they call
 * super.onCreate.
 */
package com.linecorp.selfiecon.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.line.NeloHelper;

import jp.quatenex.android.commons.lang.LogObject;

public class BaseFragmentActivity extends FragmentActivity {

    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("=== onActivityCreated:" + this);
        NeloHelper.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug("=== onActivityResumed:" + this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug("=== onActivityPaused:" + this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.debug("=== onActivityDestroyed:" + this);
    }
}
