/*
 * Stand-in for the maker's common library's app configuration (not served by any registry): the
 * debug flag and the phases the app sets at its start.
 */
package jp.quatenex.android.commons;

import jp.quatenex.android.commons.lang.Phase;

public class AppConfig {

    private static boolean debug;
    private static Phase phase = Phase.RELEASE;
    private static Phase nstatPhase = Phase.RELEASE;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static void setPhase(Phase value) {
        phase = value;
    }

    public static void setNstatPhase(Phase value) {
        nstatPhase = value;
    }
}
