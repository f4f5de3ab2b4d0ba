/*
 * Determines the SIM's country code and whether it is Indonesian or Malay. The last non-empty code
 * is kept in memory and in a SharedPreferences file, so a later read without a SIM can fall back
 * to it. setContext must be called first. Each getSimCountryIso call reads TelephonyManager and
 * falls back to the cache when that read fails or is empty. It then upper-cases the code, hands
 * any non-empty result to a background write on HandyExecutor, and returns "NULL" when no code is
 * known.
 */
package com.linecorp.selfiecon.utils.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

import java.util.HashSet;
import java.util.Set;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class SimInfo {

    private static final LogObject LOG = new LogObject("ycon");

    private static Context context = null;

    private static Set<String> indonesiaIsoSet;
    private static Set<String> malayIsoSet;

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * For example, a SIM reporting "id" yields "ID", which is also cached; no SIM and an empty
     * cache yield "NULL".
     */
    public static String getSimCountryIso() {
        String countryIso = null;
        try {
            final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryIso = telMgr.getSimCountryIso();
        } catch (Exception e) {
            LOG.warn(e);
        }
        if (StringUtils.isEmpty(countryIso)) {
            countryIso = getCachedCountryIso(context);
            LOG.warn("countryIso is empty => loading from cache " + countryIso);
        }
        // Upper-casing lets SIM codes such as "my" match the upper-case entries of the sets below.
        countryIso = countryIso.toUpperCase();
        setCachedCountryIso(context, countryIso);
        if (null == countryIso || countryIso.isEmpty()) {
            countryIso = "NULL";
        }
        return countryIso;
    }

    public static boolean isIndonesia() {
        if (indonesiaIsoSet == null) {
            initIndonesiaIsoSet();
        }
        // Each check reads the SIM again through getSimCountryIso, including its cache write.
        return indonesiaIsoSet.contains(SimInfo.getSimCountryIso());
    }

    public static boolean isMalay() {
        if (malayIsoSet == null) {
            initMalayIsoSet();
        }
        return malayIsoSet.contains(SimInfo.getSimCountryIso());
    }

    private static void initIndonesiaIsoSet() {
        indonesiaIsoSet = new HashSet<String>();
        indonesiaIsoSet.add("ID");
        indonesiaIsoSet.add("IDN");
    }

    private static void initMalayIsoSet() {
        malayIsoSet = new HashSet<String>();
        malayIsoSet.add("MY");
        malayIsoSet.add("MYS");
    }

    static final String PREFERENCE_FILE_NAME = "simInfo";
    static final String PREF_KEY_CACHED_COUNTRY_ISO = "cachedCountryIso";
    /**
     * In-memory copy; once non-null it is returned without reading preferences again.
     */
    static String cachedCountryIso = null;

    private static String getCachedCountryIso(Context context) {
        if (cachedCountryIso == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
            // An absent key yields an empty string, which still makes the field non-null, so
            // preferences are read at most once unless setCachedCountryIso replaces the value.
            cachedCountryIso = prefs.getString(PREF_KEY_CACHED_COUNTRY_ISO, "");
        }
        return cachedCountryIso;
    }

    private static void setCachedCountryIso(final Context context, final String newCountryIso) {
        // Empty codes are never cached, so a missing SIM cannot erase a stored country.
        if (!StringUtils.isEmpty(newCountryIso)) {
            // Memory is updated at once; the disk write happens later on another thread.
            cachedCountryIso = newCountryIso;
            HandyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Writes the field's value at run time rather than newCountryIso, so if a
                    // newer code arrived before this task ran, the newest one is saved.
                    editor.putString(PREF_KEY_CACHED_COUNTRY_ISO, cachedCountryIso);
                    editor.commit();
                }
            });
        }
    }
}
