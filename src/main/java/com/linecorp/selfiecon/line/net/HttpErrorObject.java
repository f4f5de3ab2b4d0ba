/*
 * Carries the error code, message code and timestamp of a failed response.
 */
package com.linecorp.selfiecon.line.net;

public class HttpErrorObject {

	public HttpErrorObject(){
	}
	
	public HttpErrorObject(String errorCode){
		this.errorCode = errorCode;
	}
	
	public String errorCode;
	public String errorMessageCode;
	public long timeStamp;
}
