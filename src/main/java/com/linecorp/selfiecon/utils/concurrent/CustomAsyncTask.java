package com.linecorp.selfiecon.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.linecorp.selfiecon.utils.RejectionAware;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An AsyncTask of our own: doInBackground runs on an executor, and onPostExecute, or onCancelled
 * once cancel was called, runs afterwards on the main thread. Unlike AsyncTask it lets the caller
 * learn that an executor refused the task, through onRejected.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> implements RejectionAware {

    /**
     * Pending tasks a bounded single-thread executor keeps before it rejects more.
     */
    private static final int BOUNDED_QUEUE_CAPACITY = 10;

    private static final int POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;

    private static final long KEEP_ALIVE_SECONDS = 1;

    /**
     * Tasks given to executeSingleThreaded run one at a time, in the order they were executed.
     */
    private static final Executor SINGLE_THREAD_EXECUTOR = getNewSingleThreadExecutorWithUnlimitedQueue();

    private static final Executor MULTI_THREAD_EXECUTOR = newExecutor(POOL_SIZE,
            new LinkedBlockingQueue<Runnable>());

    /**
     * A single worker thread that rejects a task when BOUNDED_QUEUE_CAPACITY tasks are already
     * waiting.
     */
    public static Executor getNewSingleThreadExecutor() {
        return newExecutor(1, new LinkedBlockingQueue<Runnable>(BOUNDED_QUEUE_CAPACITY));
    }

    /**
     * A single worker thread that queues any number of tasks.
     */
    public static Executor getNewSingleThreadExecutorWithUnlimitedQueue() {
        return newExecutor(1, new LinkedBlockingQueue<Runnable>());
    }

    private static ThreadPoolExecutor newExecutor(int threads, LinkedBlockingQueue<Runnable> queue) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, queue);
        // Idle workers end, so an unused executor holds no thread.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean executed = new AtomicBoolean();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean resultPosted = new AtomicBoolean();
    private Params[] params;
    private final FutureTask<Result> future;

    public CustomAsyncTask() {
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                Result result = null;
                try {
                    result = get();
                } catch (InterruptedException e) {
                    // not reached: done() runs once the outcome is set
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // cancelled: the result stays null and onCancelled follows
                }
                postResult(result);
            }
        };
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    /**
     * Called on the executing thread when the executor refuses the task; neither onPostExecute
     * nor onCancelled follows then.
     */
    @Override
    public void onRejected() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * A task that has not finished ends with onCancelled instead of onPostExecute. A task still
     * queued never runs doInBackground; a running one is interrupted when mayInterruptIfRunning.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * Runs on the shared single worker thread, after every task executed there before it.
     */
    public final CustomAsyncTask<Params, Progress, Result> executeSingleThreaded(Params... params) {
        return executeOnExecutor(SINGLE_THREAD_EXECUTOR, params);
    }

    /**
     * Runs on the shared thread pool, beside other tasks.
     */
    public final CustomAsyncTask<Params, Progress, Result> executeMutiThreaded(Params... params) {
        return executeOnExecutor(MULTI_THREAD_EXECUTOR, params);
    }

    /**
     * onPreExecute runs first on the calling thread. A task executes only once: a second call
     * throws IllegalStateException.
     */
    public final CustomAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        if (!executed.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed.");
        }
        onPreExecute();
        this.params = params;
        try {
            executor.execute(future);
        } catch (RejectedExecutionException e) {
            resultPosted.set(true);
            onRejected();
        }
        return this;
    }

    private void postResult(final Result result) {
        if (!resultPosted.compareAndSet(false, true)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
            }
        });
    }
}
