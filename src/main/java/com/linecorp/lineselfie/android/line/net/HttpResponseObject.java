/*
 * Success flag plus error; the two-argument constructor always creates the error object, even on
 * success.
 */
package com.linecorp.lineselfie.android.line.net;

public class HttpResponseObject {
    public boolean success;

    public HttpErrorObject error;
    
    public HttpResponseObject() {
    }

    public HttpResponseObject(boolean success, String errorCode) {
        this.success = success;
        this.error = new HttpErrorObject(errorCode);
    }
}
