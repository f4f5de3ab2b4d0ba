/*
 * Runs commands one at a time, in submission order, on a single shared background thread. Any
 * Throwable thrown by a command is caught and discarded, so it never reaches the executor.
 */
package com.linecorp.selfiecon.utils.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HandyExecutor {
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void execute(final Runnable cmd) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    cmd.run();
                } catch (Throwable e) {
                    // errors of the command are ignored
                    return;
                }
            }
        });
    }

}
