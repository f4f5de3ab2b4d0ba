package com.linecorp.selfiecon.utils;

/**
 * Starts when constructed; start() restarts it, and stop() fixes the elapsed time.
 */
public class StopWatch {

    private long startTime;
    private long stopTime;

    public StopWatch() {
        start();
    }

    public void start() {
        startTime = System.nanoTime();
        stopTime = startTime;
    }

    public StopWatch stop() {
        stopTime = System.nanoTime();
        return this;
    }

    public long getElapsedTimeMillis() {
        return (stopTime - startTime) / 1000000L;
    }
}
