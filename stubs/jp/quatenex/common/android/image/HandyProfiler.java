/*
 * Stand-in for the maker's common image library's profiler (not served by any registry): logs the
 * time passed since it was made or since tick().
 */
package jp.quatenex.common.android.image;

import jp.quatenex.android.commons.lang.LogObject;

public class HandyProfiler {

    private final LogObject log;
    private long startTime;

    public HandyProfiler(LogObject log) {
        this.log = log;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Starts the count again from now.
     */
    public void tick() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Logs the time passed at debug level, as in "elapsed 12ms".
     */
    public void tock() {
        log.debug("elapsed " + elapsed() + "ms");
    }

    /**
     * Logs the time passed after the message at debug level, as in "save : 12ms".
     */
    public void tockWithDebug(String message) {
        log.debug(message + " : " + elapsed() + "ms");
    }

    public void tockWithInfo(String message) {
        log.info(message + " : " + elapsed() + "ms");
    }

    private long elapsed() {
        return System.currentTimeMillis() - startTime;
    }
}
