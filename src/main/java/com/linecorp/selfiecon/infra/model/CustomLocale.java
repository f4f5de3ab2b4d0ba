/*
 * Lists the languages the app supports, each with a Locale, a nation code and a language code for
 * the API. getDefaultLocale looks up the device default Locale in a map of locale variants that is
 * built on first use. A match is rebuilt from the entry's API language code and its locale's
 * country, and an unmatched locale is returned unchanged.
 */
package com.linecorp.selfiecon.infra.model;

import java.util.HashMap;
import java.util.Locale;

public enum CustomLocale {
    ENGLISH(Locale.US, "EN", "en"),
    JAPANESE(Locale.JAPAN, "JA", "ja"),
    TAIWAN(Locale.TAIWAN, "ZH-Hant", "zh-hant"),
    CHINA(Locale.CHINA, "ZH-Hans", "zh-hans"),
    KOREAN(Locale.KOREA, "KR", "ko"),
    SPANISH(new Locale("es", "ES"), "ES", "es"),
    THAILAND(new Locale("th", "TH"), "TH", "th"),
    INDONESIAN(new Locale("in", "ID"), "ID", "in"),
    MALAY(new Locale("ms", "MY"), "MY", "ms"),
    VIETNAMESE(new Locale("vi", "VI"), "VI", "vi"),
    BRASILEIRO(new Locale("pt", "BR"), "pt-BR", "pt-br"),
    PORTUGUESE(new Locale("pt", "PT"), "pt-PT", "pt-pt"),
    HINDI(new Locale("hi", "IN"), "IN", "hi"),
    RUSSIAN(new Locale("ru", "RU"), "RU", "ru"),

    FRENCH(Locale.FRANCE, "FR", "fr"),
    ITALIANO(new Locale("it", "IT"), "it", "it"),
    DEUTSCH(new Locale("de", "DE"), "de", "de"),
    ;

    public final Locale locale;
    public final String nationCode;
    public final String languageCodeForApi;

    CustomLocale(Locale locale, String nationCode, String languageCodeForApi) {
        this.locale = locale;
        this.nationCode = nationCode;
        this.languageCodeForApi = languageCodeForApi;
    }

    /**
     * Built on the first getDefaultLocale call and reused after that.
     */
    private static HashMap<Locale, CustomLocale> defaultLocaleMap;

    public static Locale getDefaultLocale() {
        if (defaultLocaleMap == null) {
            initLocaleMap();
        }

        Locale locale = Locale.getDefault();
        // Lookup uses Locale equality on language, country and variant, so es_MX has no key and
        // passes through unchanged.
        CustomLocale defaultLocaleType = defaultLocaleMap.get(locale);

        // Example: es_US maps to SPANISH and comes back as es_ES, and the language-only key zh
        // gives CHINA and comes back as Locale("zh-hans", "CN").
        return defaultLocaleType != null ? new Locale(defaultLocaleType.languageCodeForApi, defaultLocaleType.locale.getCountry()) : locale;
    }

    private static void initLocaleMap() {
        defaultLocaleMap = new HashMap<Locale, CustomLocale>();

        // Each language has its full locale key plus a language-only key, so a default with no
        // country still matches.
        defaultLocaleMap.put(Locale.JAPAN, JAPANESE);
        defaultLocaleMap.put(Locale.JAPANESE, JAPANESE);

        defaultLocaleMap.put(Locale.KOREA, KOREAN);
        defaultLocaleMap.put(Locale.KOREAN, KOREAN);

        // Locale.CHINA, SIMPLIFIED_CHINESE and PRC are equal locales, so these puts hit the same
        // key with the same value.
        defaultLocaleMap.put(Locale.CHINA, CHINA);
        defaultLocaleMap.put(Locale.CHINESE, CHINA);
        defaultLocaleMap.put(Locale.SIMPLIFIED_CHINESE, CHINA);
        defaultLocaleMap.put(Locale.PRC, CHINA);

        defaultLocaleMap.put(Locale.TAIWAN, TAIWAN);
        defaultLocaleMap.put(Locale.TRADITIONAL_CHINESE, TAIWAN);

        defaultLocaleMap.put(new Locale("th", "TH"), THAILAND);
        defaultLocaleMap.put(new Locale("th", ""), THAILAND);

        defaultLocaleMap.put(Locale.FRANCE, FRENCH);
        defaultLocaleMap.put(Locale.FRENCH, FRENCH);

        defaultLocaleMap.put(new Locale("es", "ES"), SPANISH);
        defaultLocaleMap.put(new Locale("es", "US"), SPANISH);
        defaultLocaleMap.put(new Locale("es", ""), SPANISH);

        defaultLocaleMap.put(new Locale("in", "IN"), INDONESIAN);
        defaultLocaleMap.put(new Locale("in", "ID"), INDONESIAN);
        defaultLocaleMap.put(new Locale("in", ""), INDONESIAN);

        defaultLocaleMap.put(new Locale("pt", "BR"), BRASILEIRO);
        defaultLocaleMap.put(new Locale("pt", ""), BRASILEIRO);

        defaultLocaleMap.put(new Locale("hi", "IN"), HINDI);
        defaultLocaleMap.put(new Locale("hi", "ID"), HINDI);
        defaultLocaleMap.put(new Locale("hi", ""), HINDI);

        defaultLocaleMap.put(new Locale("ru", "RU"), RUSSIAN);
        defaultLocaleMap.put(new Locale("ru", ""), RUSSIAN);

        defaultLocaleMap.put(new Locale("ms", "MY"), MALAY);
        defaultLocaleMap.put(new Locale("ms", ""), MALAY);

        defaultLocaleMap.put(new Locale("vi", "VN"), VIETNAMESE);
        defaultLocaleMap.put(new Locale("vi", ""), VIETNAMESE);

        // ENGLISH has no keys in this map, so English defaults always pass through unchanged.
        defaultLocaleMap.put(new Locale("pt", "PT"), PORTUGUESE);

        defaultLocaleMap.put(new Locale("it", "IT"), ITALIANO);
        defaultLocaleMap.put(new Locale("it", ""), ITALIANO);
        defaultLocaleMap.put(new Locale("de", "DE"), DEUTSCH);
        defaultLocaleMap.put(new Locale("de", ""), DEUTSCH);
    }

}
