/*
 * Holds a server error code with a message code and a timestamp, all optional.
 */
package com.linecorp.lineselfie.android.line.net;

public class HttpErrorObject {

    public HttpErrorObject() {
    };
    
    public HttpErrorObject(String errorCode) {
        this.errorCode = errorCode;
    }
    
    public String errorCode;

    public String errorMessageCode;
    
    public long timeStamp;
}
