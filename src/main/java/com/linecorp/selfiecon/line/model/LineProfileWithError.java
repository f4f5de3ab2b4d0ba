/*
 * Adds an HTTP error and an etag, empty by default, to a profile.
 */
package com.linecorp.selfiecon.line.model;

import com.linecorp.selfiecon.line.net.HttpErrorObject;

public class LineProfileWithError extends LineProfile {
    public HttpErrorObject error;
    public String etag = "";
}
