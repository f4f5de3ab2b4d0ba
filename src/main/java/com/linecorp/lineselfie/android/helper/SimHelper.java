/*
 * Finds the SIM country code in upper case and remembers the last non-empty one in a
 * shared-preferences file, so it can still be used when the SIM reports nothing. isIndonesia and
 * isMalay compare that code with small sets holding the two- and three-letter codes, building each
 * set on first use. Every check reads the telephony service again and may write the preference.
 */
package com.linecorp.lineselfie.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.Set;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class SimHelper {

    final static LogObject LOG = new LogObject("line-selfie");

    final static String PREFERENCE_FILE_NAME = "simInfo";
    final static String PREF_KEY_CACHED_COUNTRY_ISO = "cachedCountryIso";

    private static Set<String> indonesiaIsoSet;
    private static Set<String> malayIsoSet;

    public static String getSimCountryIso(Context context) {
        String countryIso = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryIso = tm.getSimCountryIso();
        }
        catch (Exception e) {
            LOG.warn(e);
        }

        if (StringUtils.isEmpty(countryIso)) {
            // The cache gives an empty string when nothing is stored, so countryIso is never null
            // past this point. An empty code matches neither set.
            countryIso = getCachedCountryIso(context);
            LOG.warn("countryIso is empty => loading from cache " + countryIso);
        }

        countryIso = countryIso.toUpperCase();
        // Example: a SIM reporting "id" stores "ID"; later, with no SIM, the cached "ID" is
        // returned and isIndonesia is true.
        setCachedCountryIso(context, countryIso);
        return countryIso;
    }

    public static boolean isIndonesia(Context context) {
        if (indonesiaIsoSet == null) {
            initIndonesiaIsoSet();
        }

        String countryIso = getSimCountryIso(context);
        return indonesiaIsoSet.contains(countryIso);
    }

    public static boolean isMalay(Context context) {
        if (malayIsoSet == null) {
            initMalayIsoSet();
        }

        String countryIso = getSimCountryIso(context);
        return malayIsoSet.contains(countryIso);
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

    private static String getCachedCountryIso(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);

        String cachedCountryIso = sharedPref.getString(PREF_KEY_CACHED_COUNTRY_ISO, "");
        return cachedCountryIso;
    }

    private static void setCachedCountryIso(Context context, String cachedNetworkContryIso) {

        // Empty and unchanged values are skipped, so most calls do no write.
        if (StringUtils.isEmpty(cachedNetworkContryIso)) {
            return;
        }
        if (getCachedCountryIso(context).equals(cachedNetworkContryIso)) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_KEY_CACHED_COUNTRY_ISO, cachedNetworkContryIso);
        // commit writes to disk on the calling thread before returning.
        editor.commit();
    }

}
