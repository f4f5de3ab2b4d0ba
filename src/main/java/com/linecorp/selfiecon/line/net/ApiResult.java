/*
 * Turns a network response or a plain flag into one of three outcomes (succeeded, failed or
 * cancelled), plus an optional ErrorType. The HttpResponseObject constructor reads the response's
 * success flag and error code and maps the code through ErrorType.getType. The other constructors
 * take the outcome directly, and set replaces both fields later.
 */
package com.linecorp.selfiecon.line.net;

public class ApiResult {

	public ApiResult(boolean success) {
		this( success ? ResultType.SUCCEED : ResultType.FAILED, null);
	}

	public ApiResult(boolean success, ErrorType type) {
		this.errorType = type;
		// A CANCELLED error wins over the flag: success true with CANCELLED still yields
		// CANCELLED, while any other type only follows the flag.
		this.resultType = ErrorType.CANCELLED == errorType ? ResultType.CANCELLED : (success ? ResultType.SUCCEED : ResultType.FAILED);
	}

	public ApiResult(ResultType resultType, ErrorType errorType) {
		this.resultType = resultType;
		this.errorType = errorType;
	}

	public ApiResult(ResultType resultType) {
		this(resultType, null);
	}

	public ResultType resultType;
	public ErrorType errorType;

	public void set(ResultType resultType, ErrorType errorType) {
		this.resultType = resultType;
		this.errorType = errorType;
	}
	
	public enum ResultType {
		SUCCEED, FAILED, CANCELLED;
	}
	public boolean isSuccess(){ return resultType == ResultType.SUCCEED ; }
	public boolean isFailed(){ return resultType == ResultType.FAILED ; }
	public boolean isCancelled(){ return resultType == ResultType.CANCELLED ; }
	
	public ApiResult(HttpResponseObject responseObject){
		if (responseObject == null) {
			resultType = ResultType.FAILED;
			errorType = ErrorType.UNKNOWN_ERROR;
		}
		else if (responseObject.success) {
			// errorType stays null on success.
			resultType =ResultType.SUCCEED;
		} 
		else {
			resultType =ResultType.FAILED;
			if (responseObject.error == null) {
				errorType=ErrorType.UNKNOWN_ERROR;
			} else {
				// 에러 코드를 지정함.
				if (ErrorType.CANCELLED.errorCode.equals(responseObject.error.errorCode)){
					// Cancellation becomes its own outcome, but errorType is still set to the
					// matched constant below.
					resultType = ResultType.CANCELLED;
				}
				errorType = ErrorType.getType(responseObject.error);
				
			}
		}
	}
}
