/*
 * Friends container extended with an HTTP error object and an etag string defaulting to empty.
 */
package com.linecorp.lineselfie.android.line.model;

import com.linecorp.selfiecon.line.model.LineFriendsContainer;
import com.linecorp.selfiecon.line.net.HttpErrorObject;

public class LineUserContainerWithError extends LineFriendsContainer {
	public HttpErrorObject error;
	public String etag = "";
}
