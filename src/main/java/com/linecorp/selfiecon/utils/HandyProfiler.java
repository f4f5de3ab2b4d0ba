/*
 * Times with System.nanoTime, so changes to the wall clock don't affect it. Each tock reads the
 * time since the last tick without resetting it, so several tocks after one tick report growing
 * totals.
 */
package com.linecorp.selfiecon.utils;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Logs the time since the last tick (or since construction) to the given logger.
 */
public class HandyProfiler {

    private final LogObject log;
    private long startTime;

    public HandyProfiler(LogObject log) {
        this.log = log;
        tick();
    }

    public void tick() {
        startTime = System.nanoTime();
    }

    private long elapsedMillis() {
        // Integer division truncates: 1,999,999 ns gives 1 ms.
        return (System.nanoTime() - startTime) / 1000000L;
    }

    public void tock() {
        log.debug("elapsed " + elapsedMillis() + "ms");
    }

    public void tockWithDebug(String message) {
        log.debug(message + " : " + elapsedMillis() + "ms");
    }

    public void tockWithInfo(String message) {
        log.info(message + " : " + elapsedMillis() + "ms");
    }
}
