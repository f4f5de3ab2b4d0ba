/*
 * Tells whether a locale belongs to a small fixed set of Indonesian or Malay locales; each set is
 * built on its first query, and the no-argument methods test the JVM default locale.
 */
package com.linecorp.selfiecon.utils.device;

import java.util.HashSet;
import java.util.Locale;

public class LocaleHelper
{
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
        return LocaleHelper.isIndonesia(Locale.getDefault());
    }

    public static boolean isMalay() {
        return LocaleHelper.isMalay(Locale.getDefault());
    }

    public static boolean isIndonesia(Locale locale) {
        if (indonesianLocaleSet == null) {
            initIndonesianLocaleSet();
        }
        // Locale equality compares language, country and variant, so in_ID matches while ms_SG or
        // any locale carrying a variant does not.
        return indonesianLocaleSet.contains(locale);
    }

    public static boolean isMalay(Locale locale) {
        if (malayLocaleSet == null) {
            initMalayLocaleSet();
        }
        return malayLocaleSet.contains(locale);
    }
}
