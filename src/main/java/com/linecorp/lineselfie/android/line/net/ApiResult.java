/*
 * Records whether an API call succeeded, failed or was cancelled, plus an optional ErrorType. The
 * constructors derive that state from a flag, from an explicit type, or from an
 * HttpResponseObject. In the last case, an error code matching CANCELLED turns a failure into a
 * cancellation.
 */
package com.linecorp.lineselfie.android.line.net;

public class ApiResult {
    public enum ResultType {
        SUCCEED, FAILED, CANCELLED
    };

    /**
     * A CANCELLED errorType wins over the flag, so (true, CANCELLED) still gives CANCELLED.
     */
    public ApiResult(boolean success, ErrorType errorType) {
        this.errorType = errorType;
        if (ErrorType.CANCELLED == errorType) {
            this.resultType = ResultType.CANCELLED;
        } else {
            this.resultType = success ? ResultType.SUCCEED : ResultType.FAILED;
        }
    }

    /**
     * Leaves errorType null.
     */
    public ApiResult(boolean success) {
        this(success ? (ResultType.SUCCEED) : (ResultType.FAILED), null);
    }

    public ApiResult(ResultType resultType) {
        this(resultType, null);
    }

    public ApiResult(ResultType resultType, ErrorType errorType) {
        this.resultType = resultType;
        this.errorType = errorType;
    }

    public void set(ResultType resultType, ErrorType errorType) {
        this.resultType = resultType;
        this.errorType = errorType;
    }

    public boolean isSuccess() {
        return this.resultType == ResultType.SUCCEED;
    }

    public boolean isFailed() {
        return this.resultType == ResultType.FAILED;
    }

    public boolean isCancelled() {
        return this.resultType == ResultType.CANCELLED;
    }

    public ErrorType errorType;

    public ResultType resultType;

    /**
     * A null response gives FAILED with UNKNOWN_ERROR, and success leaves errorType null. A
     * failure without an error object gives UNKNOWN_ERROR.
     */
    public ApiResult(HttpResponseObject result) {
        if (null == result) {
            this.resultType = ResultType.FAILED;
            this.errorType = ErrorType.UNKNOWN_ERROR;
        } else if (result.success) {
            this.resultType = ResultType.SUCCEED;
        } else {
            this.resultType = ResultType.FAILED;
            HttpErrorObject error = result.error;
            if (error == null) {
                this.errorType = ErrorType.UNKNOWN_ERROR;
            } else {
                // Code 999999 sets CANCELLED, and getType maps it to the CANCELLED entry as well.
                if (ErrorType.CANCELLED.errorCode.equals(error.errorCode)) {
                    this.resultType = ResultType.CANCELLED;
                }
                this.errorType = ErrorType.getType(error);
            }
        }
    }
}
