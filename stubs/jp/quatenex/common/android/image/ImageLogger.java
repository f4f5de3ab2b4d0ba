/*
 * Stand-in for the maker's common image library's logger (not served by any registry): the
 * library's own log, whose warnings show only when the level set allows them.
 */
package jp.quatenex.common.android.image;

import java.util.logging.Level;

import jp.quatenex.android.commons.lang.LogObject;

public class ImageLogger {

    public static final LogObject LOG = new LogObject("ImageLogger");

    private static volatile Level level = Level.WARNING;

    /**
     * Level.OFF silences the warnings; WARNING or any lower level such as INFO lets them through.
     */
    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    private static boolean isWarnEnabled() {
        return level.intValue() <= Level.WARNING.intValue();
    }

    public static void warn(Object message) {
        if (isWarnEnabled()) {
            LOG.warn(message);
        }
    }

    public static void warn(Object message, Throwable t) {
        if (isWarnEnabled()) {
            LOG.warn(message, t);
        }
    }
}
