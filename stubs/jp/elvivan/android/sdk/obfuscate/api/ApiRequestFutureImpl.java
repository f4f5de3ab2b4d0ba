/*
 * Stand-in for the messenger SDK's API call future (the SDK is bundled with the app and served by
 * no registry). The network classes complete it once (success, failure or cancel; later calls are
 * ignored) and its listeners are then told on the main thread, as are listeners added afterwards.
 */
package jp.elvivan.android.sdk.obfuscate.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.elvivan.android.sdk.api.ApiRequestFuture;
import jp.elvivan.android.sdk.api.ApiRequestFutureListener;

public final class ApiRequestFutureImpl<RO> implements ApiRequestFuture<RO> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ApiRequestFutureListener<RO>> listeners = new ArrayList<ApiRequestFutureListener<RO>>();

    private FutureStatus status = FutureStatus.PROCESSING;
    private RO responseObject;
    private Throwable cause;
    private long progressedSize;
    private long totalSize;

    public ApiRequestFutureImpl() {
    }

    @Override
    public final synchronized FutureStatus getStatus() {
        return status;
    }

    @Override
    public final synchronized RO getResponseObject() {
        return responseObject;
    }

    @Override
    public final synchronized Throwable getCause() {
        return cause;
    }

    public final synchronized boolean isDone() {
        return status != FutureStatus.PROCESSING;
    }

    public final void addListener(ApiRequestFutureListener<RO> listener) {
        synchronized (this) {
            if (status == FutureStatus.PROCESSING) {
                listeners.add(listener);
                return;
            }
        }
        notifyListener(listener);
    }

    public final void onSuccess(RO responseObject) {
        complete(FutureStatus.SUCCESS, responseObject, null);
    }

    public final void onFailed(Throwable cause) {
        complete(FutureStatus.FAILED, null, cause);
    }

    public final void onCancelled() {
        complete(FutureStatus.CANCELED, null, null);
    }

    /**
     * How much of an upload has been sent so far.
     */
    public final synchronized void onProgress(long progressedSize, long totalSize) {
        this.progressedSize = progressedSize;
        this.totalSize = totalSize;
    }

    private void complete(FutureStatus newStatus, RO newResponseObject, Throwable newCause) {
        final List<ApiRequestFutureListener<RO>> toNotify;
        synchronized (this) {
            if (status != FutureStatus.PROCESSING) {
                return;
            }
            status = newStatus;
            responseObject = newResponseObject;
            cause = newCause;
            toNotify = new ArrayList<ApiRequestFutureListener<RO>>(listeners);
            listeners.clear();
        }
        for (ApiRequestFutureListener<RO> listener : toNotify) {
            notifyListener(listener);
        }
    }

    private void notifyListener(final ApiRequestFutureListener<RO> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.requestComplete(ApiRequestFutureImpl.this);
            }
        });
    }

    @Override
    public final synchronized String toString() {
        return "ApiRequestFutureImpl[status=" + status + ", progress=" + progressedSize + "/" + totalSize
                + ", cause=" + cause + "]";
    }
}
