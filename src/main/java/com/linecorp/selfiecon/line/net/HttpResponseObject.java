/*
 * Holds a response's success flag and, on failure, the error whose code ApiResult maps to an
 * ErrorType.
 */
package com.linecorp.selfiecon.line.net;

public class HttpResponseObject  {
	public boolean success;
	public HttpErrorObject error;
	
	public HttpResponseObject(){
		
	}
	
	// 클라이언트 에러 코드용 response 객체
	public HttpResponseObject(boolean success, String errorCode){
		this.success = success;
		this.error = new HttpErrorObject(errorCode);
	}
}
