/*
 * Gives every thread it makes the priority fixed at construction.
 */
package com.linecorp.selfiecon.utils.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads with the given java.lang.Thread priority.
 */
public class PriorityThreadFactory implements ThreadFactory {

    private final int priority;

    public PriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        // An out-of-range priority throws IllegalArgumentException here, when a thread is
        // requested, not in the constructor.
        thread.setPriority(priority);
        return thread;
    }
}
