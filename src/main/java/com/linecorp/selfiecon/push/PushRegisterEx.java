/*
 * Lazily created singleton that keeps this device's GCM registration current with the app's
 * server. On a background task it checks Play Services, fetches a fresh GCM registration id and
 * compares it and the client locale with the stored values. It calls registerId when there is no
 * stored id or when either value differs. setContext must be called before registering, because
 * the static context feeds the Play Services check, the GCM client and the preference calls.
 * release cancels the latest task and closes the GCM client.
 */
package com.linecorp.selfiecon.push;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.io.IOException;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public final class PushRegisterEx {

    private static final LogObject LOG = PushUtilities.LOG;
    /**
     * Sender id passed to every gcm.register call in this class.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private GoogleCloudMessaging gcm;
    private HandyAsyncTaskEx registerTask;

    // Singleton
    static PushRegisterEx instance;
    /**
     * Static context shared by the singleton and read on the background task; it stays null until
     * setContext is called.
     */
    static Context context;

    PushRegisterEx() {
    }

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PushRegisterEx instance() {
        if (instance == null) {
            instance = new PushRegisterEx();
        }

        return instance;
    }

    /**
     * Each call makes a new task and overwrites registerTask, so release cancels only the most
     * recent one.
     */
    public void registerAsyncIfNecessary() {

        registerTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public void onResult(boolean result, Exception e) {
                // A false result with no exception, such as missing Play Services or unchanged
                // ids, is also logged here at warn level.
                if (!result || e != null) {
                    LOG.warn(e);
                }            
            }

            @Override
            public boolean executeExceptionSafely() throws Exception {
                return registerIfNecessary();
            }
        });

        registerTask.execute();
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

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            LOG.error("isGooglePlayServicesAvailable result:" + resultCode);
        }

        // True only for SUCCESS; any other status code makes registration stop early.
        return resultCode == ConnectionResult.SUCCESS;
    }

    private boolean registerIfNecessary() {

        if (!checkPlayServices()) {
            LOG.info("checkPlayServices() is false");
            return false;
        }

        LOG.info("checkPlayServices() is true");

        // Becomes true once registerId has been called, whether or not that call then reached the
        // server.
        boolean isRegisteredToServer = false;

        String localeInClient = PushUtilities.getLocaleInClient();
        String localeInServer = PushUtilities.getLocaleInServer(context);
        String regIdOnPreference = PushUtilities.getRegIdOnPreference(context);

        LOG.info("Saved RegId():" + regIdOnPreference);

        if (AppConfig.isDebug()) {
            LOG.info("registerIfNecessary locale client=" + localeInClient + ", server=" + localeInServer + ", regId=" + regIdOnPreference);
        }

        // With no stored id, registerId fetches a fresh id itself, and the server locale is not
        // compared.
        if (TextUtils.isEmpty(regIdOnPreference)) {
            registerId(null, localeInClient);
            isRegisteredToServer = true;
        }
        else {
            String regId = null;
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }

                // gcm.register is a blocking network call, which is why this method runs inside
                // the async task.
                regId = gcm.register(SENDER_ID);

                if (AppConfig.isDebug()) {
                    LOG.info("[GET] GoogleCloudMessaging register Id:" + regId);
                }
                
            }
            catch (IOException ex) {
                LOG.warn("[GET] GoogleCloudMessaging register Id - Error :" + ex.getMessage());
            }

            // Example: stored id "A", GCM returns "A", and the locale changes from "en" to "ja";
            // the ids match, so the locale branch re-sends "A" with "ja".
            if (regId != null) {
                if (!TextUtils.equals(regId, regIdOnPreference)) {
                    LOG.warn("[CHECK] GoogleCloudMessaging regId_gcm / regId_saved (NOT SAME)");
                    registerId(regId, localeInClient);
                    isRegisteredToServer = true;
                }
                else if (!localeInClient.equals(localeInServer)) {
                    LOG.warn("[CHECK] localeInServer / localeInClient (NOT SAME)");
                    registerId(regId, localeInClient);
                    isRegisteredToServer = true;
                }
                else {
                    LOG.warn("[CHECK] GoogleCloudMessaging regId, locale (SAME)");                    
                }
            }
            else {
                // Registration failed with an IOException, so the stored id and server state stay
                // unchanged.
                LOG.warn("[CHECK] GoogleCloudMessaging regId_gcm is null > Then skippable to register this task");
            }

        }

        return isRegisteredToServer;
    }

    /**
     * Obtains a registration id from GCM when none is given and registers it with the server.
     * @param regId
     * @param locale
     */
    private void registerId(String regId, String locale) {

        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }

            if (regId == null) {
                regId = gcm.register(SENDER_ID);
            }

            LOG.info("Device registered, registration ID=" + regId);

            // An empty id clears the stored registration instead of being sent to the server.
            if (TextUtils.isEmpty(regId)) {

                PushUtilities.clearRegIdOnPreference(context);

            }
            else {
                PushUtilities.registerIn3rdPartyServer(context, regId, locale);
            }
        }
        catch (IOException ex) {

            // A failed GCM registration ends here with no server call and no change to stored
            // values.
            LOG.warn("Error :" + ex.getMessage());
        }
    }
}
