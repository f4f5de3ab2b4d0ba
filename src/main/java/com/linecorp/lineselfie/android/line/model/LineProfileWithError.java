/*
 * A profile plus an etag, empty by default, and an optional error object.
 */
package com.linecorp.lineselfie.android.line.model;

import com.linecorp.lineselfie.android.line.net.HttpErrorObject;

public class LineProfileWithError extends LineProfile {

    public String etag = "";

    public HttpErrorObject error;

    public LineProfileWithError() {
        super();
    }
}
