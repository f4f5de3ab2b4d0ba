/*
 * Pairs a cached response's ETag with a reader over its stored body; cleanUp closes the reader and
 * ignores close errors.
 */
package com.linecorp.selfiecon.infra.serverapi.cache;

import java.io.IOException;
import java.io.Reader;

public class ApiCacheData {

	public String etag;
	public Reader reader;

	public void cleanUp() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// DO NOTHING.
			}
		}
	}

}
