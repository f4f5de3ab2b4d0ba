/*
 * Stand-in for the event collector of the maker's statistics library (not served by any registry):
 * instead of sending them to a statistics server, it records the events in the log under the tag
 * "nstat", each with the page type and version the app set, and, when asked, a timestamp.
 */
package jp.quatenex.android.commons.nstat;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventCollector {

    private static final String TAG = "nstat";

    private static boolean useTimestampedUserAgent;

    public static void setUseTimestampedUserAgent(boolean value) {
        useTimestampedUserAgent = value;
    }

    static void collect(String pageType, int version, String event) {
        StringBuilder line = new StringBuilder();
        if (useTimestampedUserAgent) {
            line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())).append(' ');
        }
        line.append(pageType).append(" v").append(version).append(' ').append(event);
        Log.i(TAG, line.toString());
    }
}
