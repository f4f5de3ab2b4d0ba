/*
 * Reports whether a locale, by default the device's current one, belongs to a small fixed set of
 * Indonesian or Malay locales. Each set is built on first use and checked with HashSet.contains,
 * so only exact matches of language, country and variant count.
 */
package com.linecorp.lineselfie.android.helper;

import java.util.HashSet;
import java.util.Locale;

public class LocaleHelper {

    /**
     * Null until first needed; filled on demand by isIndonesia(Locale).
     */
    private static HashSet<Locale> indonesianLocaleSet;
    private static HashSet<Locale> malayLocaleSet;

    private static void initIndonesianLocaleSet() {
        indonesianLocaleSet = new HashSet<Locale>();
        indonesianLocaleSet.add(new Locale("in", "IN"));
        indonesianLocaleSet.add(new Locale("in", "ID"));
        indonesianLocaleSet.add(new Locale("in"));
    }

    private static void initMalayLocaleSet() {
        malayLocaleSet = new HashSet<Locale>();
        malayLocaleSet.add(new Locale("ms", "MY"));
        malayLocaleSet.add(new Locale("ms"));
    }

    public static boolean isIndonesia() {
        return isIndonesia(Locale.getDefault());
    }

    public static boolean isMalay() {
        return isMalay(Locale.getDefault());
    }

    public static boolean isIndonesia(Locale locale) {
        if (indonesianLocaleSet == null) {
            initIndonesianLocaleSet();
        }
        // A locale with another country or an added variant, such as ms_SG for Malay, is not
        // matched.
        return indonesianLocaleSet.contains(locale);
    }

    public static boolean isMalay(Locale locale) {
        if (malayLocaleSet == null) {
            initMalayLocaleSet();
        }
        return malayLocaleSet.contains(locale);
    }
}
