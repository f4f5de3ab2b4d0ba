/*
 * Stand-in for the maker's statistics library (not served by any registry): the set-up, app start,
 * LCS and click events the app sends are recorded in the log through EventCollector.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

public class NstatFactory {

    private static String pageType;
    private static int version;

    public static void init(Context context, String type, int ver) {
        pageType = type;
        version = ver;
        EventCollector.collect(pageType, version, "init package=" + context.getPackageName());
    }

    public static void useOCC(Context context) {
        EventCollector.collect(pageType, version, "occ on package=" + context.getPackageName());
    }

    public static void appStartWithoutSendingLCS() {
        EventCollector.collect(pageType, version, "appstart");
    }

    public static void sendLCS() {
        EventCollector.collect(pageType, version, "lcs");
    }

    public static void click(String areaCode, String itemCode, String docId) {
        EventCollector.collect(pageType, version,
                "click area=" + areaCode + " item=" + itemCode + (docId != null ? " doc=" + docId : ""));
    }
}
