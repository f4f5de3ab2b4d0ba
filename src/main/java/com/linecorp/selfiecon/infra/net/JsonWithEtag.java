/*
 * Pairs a body reader with its etag; cleanUp closes the reader, ignoring a null reader and any
 * close error.
 */
package com.linecorp.selfiecon.infra.net;

import java.io.IOException;
import java.io.Reader;

public class JsonWithEtag {
    /**
     * It's usually from InputStream.
     */
    public Reader reader;

    public String etag;

    public void cleanUp() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }
}
