/*
 * Stand-in for the maker's common logging library (not served by any registry): a named logger
 * that writes through android.util.Log under its tag.
 */
package jp.quatenex.android.commons.lang;

import android.util.Log;

public class LogObject {

    private final String tag;

    public LogObject(String tag) {
        this.tag = tag;
    }

    public void verbose(Object message) {
        Log.v(tag, String.valueOf(message));
    }

    public void debug(Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public void debug(Object message, Throwable t) {
        Log.d(tag, String.valueOf(message), t);
    }

    public void info(Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public void warn(Object message) {
        if (message instanceof Throwable) {
            Log.w(tag, (Throwable) message);
        } else {
            Log.w(tag, String.valueOf(message));
        }
    }

    public void warn(Object message, Throwable t) {
        Log.w(tag, String.valueOf(message), t);
    }

    public void error(Object message) {
        if (message instanceof Throwable) {
            Log.e(tag, "", (Throwable) message);
        } else {
            Log.e(tag, String.valueOf(message));
        }
    }

    public void error(Object message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }
}
