/*
 * Checks that HandySerialAsyncTaskEx reports a command that never runs. Each test blocks the
 * single worker of an executor on a latch. One test fills the bounded queue until it refuses work;
 * the other cancels the task while it waits in an unbounded queue. After releasing the worker and
 * idling the main looper, both tests require that executeExceptionSafely never ran and that
 * onResult came exactly once, with false and the matching exception.
 */
package com.linecorp.selfiecon.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.linecorp.selfiecon.common.exception.CancelledException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomAsyncTaskTest {

    /**
     * Records whether the command ran and every onResult call, so the tests can count reports.
     * executed is volatile because a worker thread sets it and the test thread reads it.
     */
    private static class RecordingCommand implements HandyAsyncCommandEx {
        volatile boolean executed;
        final List<Exception> results = new ArrayList<Exception>();
        final List<Boolean> successes = new ArrayList<Boolean>();

        @Override
        public boolean executeExceptionSafely() {
            executed = true;
            return true;
        }

        @Override
        public void onResult(boolean success, Exception e) {
            successes.add(success);
            results.add(e);
        }
    }

    /**
     * Occupies the worker with a task that waits on the returned latch, so tasks submitted later
     * stay queued until countDown. An interrupt ends the wait and restores the thread's interrupt
     * flag.
     */
    private static CountDownLatch blockWorker(Executor executor) {
        final CountDownLatch release = new CountDownLatch(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        return release;
    }

    /**
     * With one worker taking tasks in order, a marker task finishing means every task queued
     * before it has been handled. The assert fails the test if that takes more than 5 s.
     */
    private static void drain(Executor executor) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aTaskRefusedByAFullBoundedExecutorIsReportedAsRejected() throws Exception {
        Executor executor = CustomAsyncTask.getNewSingleThreadExecutor();
        CountDownLatch release = blockWorker(executor);
        // fill the bounded queue until it refuses a task
        while (true) {
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } catch (RejectedExecutionException full) {
                break;
            }
        }

        RecordingCommand command = new RecordingCommand();
        // The refusal must reach the command through onResult, not escape from this call.
        new HandySerialAsyncTaskEx(command).executeOnExecutor(executor);
        release.countDown();
        // Idling the main looper after the release runs whatever result was posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(command.executed);
        assertEquals(1, command.results.size());
        assertFalse(command.successes.get(0));
        assertTrue(command.results.get(0) instanceof RejectedExecutionException);
    }

    @Test
    public void aTaskCancelledWhileQueuedNeverRunsAndReportsCancelledOnce() throws Exception {
        // With an unbounded queue the task is accepted and waits behind the blocked worker.
        Executor executor = CustomAsyncTask.getNewSingleThreadExecutorWithUnlimitedQueue();
        CountDownLatch release = blockWorker(executor);

        RecordingCommand command = new RecordingCommand();
        HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(command);
        task.executeOnExecutor(executor);
        // The task is cancelled while it is still queued, before the worker is released.
        task.cancel(true);
        release.countDown();
        // Without draining first, the main looper could be idled before the skipped task posts its
        // result.
        drain(executor);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(command.executed);
        // Exactly one result: the cancel and the skipped run must not both report.
        assertEquals(1, command.results.size());
        assertFalse(command.successes.get(0));
        assertTrue(command.results.get(0) instanceof CancelledException);
    }
}
