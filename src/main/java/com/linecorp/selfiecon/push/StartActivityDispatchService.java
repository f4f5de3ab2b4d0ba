/*
 * Service that, whether started, bound or rebound, reads the optional sticker set ID extra
 * (defaulting to ""), logs it in debug builds, asks SchemeDispatcher to handle a launch-from-push,
 * and then stops itself.
 */
package com.linecorp.selfiecon.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.linecorp.selfiecon.core.scheme.SchemeDispatcher;
import com.linecorp.selfiecon.core.scheme.SchemeType;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class StartActivityDispatchService extends Service {
    public static final String PARAM_PUSH_STICKER_SET_ID = "stickerSetId";

    private static final LogObject LOG = PushUtilities.LOG;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        dispatchStartActivity(intent);

        this.stopSelf();
        // Not recreated after being killed, since each start is handled immediately.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        dispatchStartActivity(intent);

        this.stopSelf();
        // Clients get no binder; the service still dispatches and stops.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        dispatchStartActivity(intent);

        this.stopSelf();
    }

    private void dispatchStartActivity(Intent intent) {
        String stickerId = "";

        if (intent != null) {
            stickerId = intent.getStringExtra(PARAM_PUSH_STICKER_SET_ID);
            if (stickerId == null) {
                stickerId = "";
            }
        }

        if (AppConfig.isDebug()) {
            LOG.info("StartActivityDispatchService.dispatchStartActivity " + stickerId);
        }
        // The dispatcher receives null rather than the sticker ID, which only appears in the log.
        SchemeDispatcher.getInstance().process(this, SchemeType.YCON_LAUNCH_FROM_PUSH, null, true);
    }
}
