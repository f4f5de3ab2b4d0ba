/*
 * Registers this device's push token with the app's API server and keeps the registration state in
 * a shared preferences file. registerIn3rdPartyServer sends the token and the value from
 * SNOUtil.getSNO() as HTTP GET query parameters. It retries I/O failures with a growing backoff.
 * Only after the server answers 200 does it store the token, the app versionCode, the Android SDK
 * level and the client locale. getRegIdOnPreference later returns the stored token only while both
 * stored versions still match the running ones, and clears it otherwise. Message id and locale
 * helpers read and write the same preferences file.
 */
package com.linecorp.selfiecon.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.infra.model.CustomLocale;
import com.linecorp.selfiecon.infra.model.ServerPhaseHolder;
import com.linecorp.selfiecon.infra.net.UserAgentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.AndroidHttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public final class PushUtilities {

    public static final String TAG = "ycon_push";
    public static final LogObject LOG = new LogObject(TAG);
    public static final String SENDER_ID = "274471552841";
    /**
     * Query parameter names the server receives: the push token and the device id.
     */
    private static final String PARAM_REGISTRATION_ID = "deviceToken";
    private static final String PARAM_DEVICE_ID = "deviceId";

    /**
     * Relative paths, appended to the API domain of whichever server phase ServerPhaseHolder
     * reports at call time.
     */
    private static final String PUSH_REGISTER_SUB_URL = "/v1/push/register";
    private static final String PUSH_UNREGISTER_SUB_URL = "/v1/push/unregister";

    /**
     * RANDOM adds up to 999 ms of jitter to the first wait. With MAX_ATTEMPTS 5 there are at most
     * four sleeps, for example 2500, 5000, 10000 and 20000 ms.
     */
    private static final Random RANDOM = new Random();
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * Blocks the calling thread for the whole retry loop. Returns true only when getSNO() is
     * non-null and one GET within five attempts got HTTP 200 and the stored state was written.
     */
    public static boolean registerIn3rdPartyServer(Context context, String regId, String localeInClient) {
        String sno = SNOUtil.getSNO();
        // A null device id fails at once, with no network call and no preference change.
        if (sno != null) {
            String serverUrl = ServerPhaseHolder.getServerPhase().getApiServerDomain() + PUSH_REGISTER_SUB_URL;
            Map<String, String> params = new HashMap<String, String>();

            params.put(PARAM_REGISTRATION_ID, regId);
            params.put(PARAM_DEVICE_ID, sno);

            // Initial backoff with random jitter; doubled after each failed attempt.
            long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);

            boolean registered = false;
            for (int retryAttempt = 1; retryAttempt <= MAX_ATTEMPTS; retryAttempt++) {
                LOG.debug("Attempt #" + retryAttempt + " to register");
                try {
                    // httpGet also throws IOException for any non-200 status, so server rejections
                    // are retried like network errors.
                    httpGet(serverUrl, params);
                    // Local state is written only after the server accepted the token. The boolean
                    // from putLocaleInServer is not checked.
                    setRegIdOnPreference(context, regId);
                    putLocaleInServer(context, localeInClient);
                    registered = true;
                    break;
                } catch (IOException e) {
                    // I/O failures are treated as transient, so retry.
                    LOG.warn("Failed to register on attempt " + retryAttempt, e);
                    // The fifth failure leaves the loop without sleeping, so registered stays
                    // false and the method returns false.
                    if (retryAttempt == MAX_ATTEMPTS) {
                        break;
                    }

                    try {
                        LOG.debug("Sleeping for " + backoff + " ms before retry");
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        LOG.debug("Thread interrupted: abort remaining retries!");
                        // Restores the interrupt flag so code above this call can still see the
                        // interruption after the early return.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                    backoff *= 2;
                } catch (Exception e) {
                    // Non-I/O failure: give up without retrying.
                    LOG.warn(e);
                    return false;
                }
            }
            if (registered) {
                LOG.info("App server registered succeeded.");
            } else {
                LOG.error("App server registered failed.");
                return false;
            }
        } else {
            LOG.error("App server registered failed because sno is null");
            return false;
        }

        return true;
    }

    /**
     * Sends only the token, with no device id, in a single attempt. Any failure is logged and
     * swallowed, so the caller cannot tell whether it worked. The stored preferences are left
     * untouched.
     */
    static void unregister(Context context, String regId) {
        String serverUrl = ServerPhaseHolder.getServerPhase().getApiServerDomain() + PUSH_UNREGISTER_SUB_URL;
        Map<String, String> params = new HashMap<String, String>();

        params.put(PARAM_REGISTRATION_ID, regId);

        try {
            httpGet(serverUrl, params);
            LOG.debug("App server unregistered succeeded.");
        }  catch (Exception e) {
            LOG.debug("App server unregistered failed.");
        }
    }

    /**
     * Sends the parameters as a form-encoded body instead of a query string. A non-200 status
     * becomes an IOException. Any other exception is logged and not rethrown, so the method then
     * returns normally.
     */
    private static void httpPost(String url, Map<String, String> params) throws IOException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        String userAgent = UserAgentBuilder.buildCustomUserAgent(SelfieApplication.getContext());
        HttpPost post = null;
        HttpResponse response = null;
        // A new client is built for each request and closed in the finally block.
        AndroidHttpClient client = AndroidHttpClient.newInstance(userAgent);
        try {
            try {
                post = new HttpPost(url);
                post.setEntity(new UrlEncodedFormEntity(pairs));
                post.setHeader("User-Agent", userAgent);

                LOG.debug("Post to " + url + " with " + pairs);
                response = client.execute(post);
                int httpCode = response.getStatusLine().getStatusCode();
                LOG.debug("Post response is " + httpCode);
                if (httpCode != HttpStatus.SC_OK) {
                    throw new IOException("Post failed with error code " + httpCode);
                }
            } catch (Exception e) {
                if (post != null) {
                    // Aborting releases the connection when the request failed midway.
                    post.abort();
                }
                LOG.warn(e);
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
            }
        } finally {
            if (response != null) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    try {
                        // Consumes any response body before the client is closed, so the
                        // connection's resources are released. A failure here is printed but does
                        // not replace the outcome of the request.
                        entity.consumeContent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            client.close();
        }
    }

    /**
     * Same structure as httpPost, but the parameters travel in the URL built by
     * getHttpUrlWithParam. A non-IOException, such as one from an invalid URL, is logged and the
     * method returns as if it had succeeded.
     */
    private static void httpGet(String url, Map<String, String> params) throws IOException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        String userAgent = UserAgentBuilder.buildCustomUserAgent(SelfieApplication.getContext());
        HttpGet get = null;
        HttpResponse response = null;
        AndroidHttpClient client = AndroidHttpClient.newInstance(userAgent);
        try {
            try {
                String fullUrl = getHttpUrlWithParam(url, params);

                get = new HttpGet(fullUrl);
                get.setHeader("User-Agent", userAgent);

                LOG.debug("User-Agent:" + userAgent);
                LOG.debug("Http Get to " + fullUrl);
                response = client.execute(get);
                int httpCode = response.getStatusLine().getStatusCode();
                LOG.debug("Http Get response is " + httpCode);
                if (httpCode != HttpStatus.SC_OK) {
                    throw new IOException("Http Get failed with error code " + httpCode);
                }
            } catch (Exception e) {
                if (get != null) {
                    get.abort();
                }
                LOG.warn(e);
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
            }
        } finally {
            if (response != null) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            client.close();
        }
    }

    /**
     * Keys and values are appended without URL encoding. For example {deviceToken:"abc",
     * deviceId:"42"} gives "<url>?deviceToken=abc&deviceId=42". Parameter order follows HashMap
     * iteration. An empty map leaves a trailing "?".
     */
    private static String getHttpUrlWithParam(String url, Map<String, String> params) {
        StringBuilder buffer = new StringBuilder();

        buffer.append(url).append("?");

        boolean firstParam = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!firstParam){
                buffer.append("&");
            }
            firstParam = false;
            buffer.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return buffer.toString();
    }

    /**
     * Preference file name and keys shared by every method below.
     */
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PREF_PROPERTY_REG_ID = "registration_id";
    private static final String PREF_PROPERTY_APP_VERSION = "appVersion";
    private static final String PREF_PROPERTY_ANDROID_VERSION = "androidVersion";
    private static final String PREF_LAST_MESSAGE_ID = "lastMessageId";
    private static final String PREF_LOCALE_IN_SERVER = "localeInServer";

    private static SharedPreferences getGCMPreferences(final Context context) {
        // MODE_MULTI_PROCESS asks Android to reload the file when another process has changed it,
        // so separate processes see each other's writes.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Formats as language-country, for example "ja-JP". A locale with no country gives a trailing
     * dash, such as "ja-".
     */
    public static String getLocaleInClient() {

        final Locale locale = CustomLocale.getDefaultLocale();

        final StringBuilder sb = new StringBuilder();
        sb.append(locale.getLanguage()).append('-').append(locale.getCountry());

        return sb.toString();
    }

    /**
     * Returns null until a successful registration has stored a locale.
     */
    public static String getLocaleInServer(final Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        final String localeInServer = prefs.getString(PREF_LOCALE_IN_SERVER, null);
        return localeInServer;
    }

    private static boolean putLocaleInServer(final Context context, final String localeInClient) {
        final SharedPreferences prefs = getGCMPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_LOCALE_IN_SERVER, localeInClient);

        // commit writes synchronously and reports whether the write succeeded.
        return editor.commit();
    }

    /**
     * curMessageId must be non-null or equals throws. Only the single most recent id is kept, so
     * the very first message, where nothing is stored, is never a duplicate.
     */
    public static boolean isDuplicateMessage(final Context context, final String curMessageId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        final String lastMessageId = prefs.getString(PREF_LAST_MESSAGE_ID, null);

        boolean result = curMessageId.equals(lastMessageId);
        LOG.debug("lastMessageId=" + lastMessageId + ", curMessageId=" + curMessageId + " : duplicate=" + result);
        return result;
    }

    /**
     * Replaces the one stored id. It is meant to be paired with isDuplicateMessage to skip a
     * message delivered twice in a row.
     */
    public static boolean setLastMessageId(final Context context, final String curMessageId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_LAST_MESSAGE_ID, curMessageId);
        LOG.debug("setLastMessageId=" + curMessageId);

        return editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public static String getRegIdOnPreference(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PREF_PROPERTY_REG_ID, "");
        if (StringUtils.isEmpty(registrationId)) {
            LOG.info("Registration not found.");
            return "";
        }
        // Clear the registration ID if the app version changed.
        int registeredVersion = prefs.getInt(PREF_PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            // A cleared token makes the method return "", which signals that the app must register
            // again.
            clearRegIdOnPreference(context);
            LOG.info("App version changed << reg.v:" + registeredVersion + " to cur.v:" + currentVersion);
            return "";
        }

        // Clear the registration ID if the Android SDK version changed.
        registeredVersion = prefs.getInt(PREF_PROPERTY_ANDROID_VERSION, Integer.MIN_VALUE);
        // The same check is repeated against the SDK level, so an OS update also forces
        // re-registration.
        currentVersion = Build.VERSION.SDK_INT;
        if (registeredVersion != currentVersion) {
            clearRegIdOnPreference(context);
            LOG.info("Android version changed << reg.v:" + registeredVersion + " to cur.v:" + currentVersion);
            return "";
        }
        return registrationId;
    }

    /**
     * Clears the stored registration ID.
     */
    public static void clearRegIdOnPreference(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        LOG.info("clearRegistrationId worked");

        final SharedPreferences.Editor editor = prefs.edit();
        // Stores an empty string instead of removing the key, and leaves the version entries in
        // place. getRegIdOnPreference treats an empty string as no registration.
        editor.putString(PREF_PROPERTY_REG_ID, "");
        editor.commit();
    }

    /**
     * Stores the registration ID, app versionCode and Android SDK version in the
     * application's {@code SharedPreferences}.
     *
     * @param context
     *            application's context.
     * @param regId
     *            registration ID
     */
    private static void setRegIdOnPreference(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        int androidVersion = Build.VERSION.SDK_INT;

        LOG.info("Saving regId on app version " + appVersion);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_PROPERTY_REG_ID, regId);
        editor.putInt(PREF_PROPERTY_APP_VERSION, appVersion);
        editor.putInt(PREF_PROPERTY_ANDROID_VERSION, androidVersion);
        // All three values are committed together, so the later version checks compare against the
        // state at the time of registration.
        editor.commit();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is wrapped in an unchecked one. In registerIn3rdPartyServer it
            // is caught by the generic catch, but in getRegIdOnPreference it reaches the caller.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
