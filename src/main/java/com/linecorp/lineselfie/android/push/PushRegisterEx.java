/*
 * Keeps the device's GCM registration ID and locale in step with the app server, working on a
 * background task. registerAsyncIfNecessary runs registerIfNecessary through HandyAsyncTaskEx.
 * That method compares the saved ID with the one GCM returns now, and the client locale with the
 * one last sent. It calls registerId only when one of them differs or when nothing is saved. The
 * static context must be set through setContext before registering, and release cancels the task
 * and closes the GCM client.
 */
package com.linecorp.lineselfie.android.push;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;

import java.io.IOException;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * Registers the device for GCM push notifications when necessary.
 */
public final class PushRegisterEx {

    private static final LogObject LOG = PushUtilities.LOG;

    /**
     * Shared by every call to Play Services, GCM and PushUtilities; it stays null until setContext
     * is called.
     */
    static Context context;

    public static void setContext(Context context) {
        PushRegisterEx.context = context;
    }

    private GoogleCloudMessaging gcm;

    private HandyAsyncTaskEx registerTask;

    PushRegisterEx() {
    }

    static PushRegisterEx instance;

    /**
     * Lazily created shared instance; the constructor is package-private, so code in other
     * packages goes through this method.
     */
    public static PushRegisterEx instance() {
        if (instance == null) {
            instance = new PushRegisterEx();
        }
        return instance;
    }

    public void registerAsyncIfNecessary() {
        this.registerTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public void onResult(boolean result, Exception e) {
                // A false result, which includes the case where nothing needed updating, is logged
                // together with whatever exception came back.
                if (!result || e != null) {
                    LOG.warn(e);
                }
            }

            @Override
            public boolean executeExceptionSafely() throws Exception {
                return registerIfNecessary();
            }
        });

        this.registerTask.execute();
    }

    public void release() {
        if (AppConfig.isDebug()) {
            LOG.debug("release");
        }

        if (registerTask != null) {
            registerTask.cancel();
        }

        if (gcm != null) {
            gcm.close();
        }
    }

    private boolean checkPlayServices() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns true whenever registerId was called, whatever its outcome. It returns false when
     * Play Services are unavailable, when GCM gave no ID, or when the saved ID and locale already
     * match.
     */
    private boolean registerIfNecessary() {
        boolean result = false;

        if (!checkPlayServices()) {
            LOG.info("checkPlayServices() is false");
        } else {
            LOG.info("checkPlayServices() is true");

            String clientLocale = PushUtilities.getLocaleInClient();
            String serverLocale = PushUtilities.getLocaleInServer(context);
            String regId = PushUtilities.getRegIdOnPreference(context);
            
            LOG.info("Saved RegId():" + regId);

            if (AppConfig.isDebug()) {
                LOG.info("registerIfNecessary locale client=" + clientLocale + ", server=" + serverLocale + ", regId="
                        + regId);
            }

            // No saved ID means a first registration, so registerId is passed null and fetches a
            // new ID from GCM itself.
            if (TextUtils.isEmpty(regId)) {
                result = true;
                registerId(null, clientLocale);
            } else {
                String regId_gcm = null;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    // Asks GCM for the current ID. An IOException leaves regId_gcm null, and the
                    // check is skipped until the next run.
                    regId_gcm = gcm.register("YOUR_GCM_SENDER_ID");
                    if (AppConfig.isDebug()) {
                        LOG.info("[GET] GoogleCloudMessaging register Id:"
                                + regId_gcm);
                    }
                } catch (IOException ex) {
                    LOG.warn("[GET] GoogleCloudMessaging register Id - Error :"
                            + ex.getMessage());
                }

                if (regId_gcm != null) {
                    // A changed ID takes priority, and the locale is compared only when the IDs
                    // match. In both cases the server receives the current client locale.
                    if (!TextUtils.equals(regId_gcm, regId)) {
                        LOG.warn("[CHECK] GoogleCloudMessaging regId_gcm / regId_saved (NOT SAME)");
                        result = true;
                        registerId(regId_gcm, clientLocale);
                    } else if (!clientLocale.equals(serverLocale)) {
                        LOG.warn("[CHECK] localeInServer / localeInClient (NOT SAME)");
                        result = true;
                        registerId(regId_gcm, clientLocale);
                    } else {
                        LOG.warn("[CHECK] GoogleCloudMessaging regId, locale (SAME)");
                    }
                } else {
                    LOG.warn("[CHECK] GoogleCloudMessaging regId_gcm is null > Then skippable to register this task");
                }

            }
        }

        return result;
    }

    private void registerId(String regId, final String clientLocale) {
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }

            // A null ID is fetched from GCM here. An empty result clears the saved ID instead of
            // sending it to the server.
            if (regId == null) {
                regId = gcm.register("YOUR_GCM_SENDER_ID");
            }
            LOG.info("Device registered, registration ID=" + regId);

            if (!TextUtils.isEmpty(regId)) {
                PushUtilities.registerIn3rdPartyServer(context, regId, clientLocale);
            } else {                 
                PushUtilities.clearRegIdOnPreference(context);
            }
        } catch (IOException ex) {
            LOG.warn("Error :" + ex.getMessage());
        }
    }
}
