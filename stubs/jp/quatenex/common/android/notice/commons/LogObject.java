/*
 * Stand-in for the logger of the maker's notice library (not served by any registry): a named
 * logger that writes through android.util.Log under its tag.
 */
package jp.quatenex.common.android.notice.commons;

import android.util.Log;

public class LogObject {

    private final String tag;

    public LogObject(String tag) {
        this.tag = tag;
    }

    public void debug(Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public void warn(Object message) {
        if (message instanceof Throwable) {
            Log.w(tag, (Throwable) message);
        } else {
            Log.w(tag, String.valueOf(message));
        }
    }
}
