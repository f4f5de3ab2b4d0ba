/*
 * Logs each lifecycle step of every subclassing activity through the camera log tag. On creation
 * it also hands the new instance to the NeloHelper and SelficonImageLoader helpers.
 */
package com.linecorp.selfiecon.activity;

import android.app.Activity;
import android.os.Bundle;

import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.line.NeloHelper;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import jp.quatenex.android.commons.lang.LogObject;

public class BaseActivity extends Activity {

    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("=== onActivityCreated:" + this);
        // Both helpers are initialised again on every activity creation, so each new instance
        // reaches them before the subclass's own onCreate code runs.
        NeloHelper.init(this);
        SelficonImageLoader.init(this);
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
