/*
 * Stand-in for the maker's common library's I/O helpers (not served by any registry): closes a
 * stream or reader quietly.
 */
package jp.quatenex.android.commons.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes the given stream, reader or writer, ignoring null and any failure to close.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do: the resource is given up either way
        }
    }
}
