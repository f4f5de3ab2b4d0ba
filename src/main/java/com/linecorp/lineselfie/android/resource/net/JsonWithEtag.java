/*
 * Pairs an etag with a reader over JSON; cleanUp closes the reader and ignores close errors.
 */
package com.linecorp.lineselfie.android.resource.net;

import java.io.IOException;
import java.io.Reader;

public class JsonWithEtag {

	public String etag;
	public Reader reader;

	public void cleanUp() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}
}
