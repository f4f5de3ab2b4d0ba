/*
 * Stand-in for the maker's common image library (not served by any registry): an input stream
 * that stops with an InterruptedIOException once its owner is cancelled, and whose skip skips the
 * whole count asked for unless the stream ends first.
 */
package jp.quatenex.common.android.image;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class CancelableFlushedInputStream extends FilterInputStream {

    private final CancelledAware cancelledAware;

    public CancelableFlushedInputStream(InputStream in, CancelledAware cancelledAware) {
        super(in);
        this.cancelledAware = cancelledAware;
    }

    private void throwIfCancelled() throws IOException {
        if (cancelledAware.cancelled()) {
            throw new InterruptedIOException("cancelled");
        }
    }

    @Override
    public int read() throws IOException {
        throwIfCancelled();
        return super.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        throwIfCancelled();
        return super.read(buffer, offset, count);
    }

    /**
     * The wrapped stream may skip fewer bytes than asked even before its end; this reads a byte
     * whenever it skips none, so only the end of the stream stops it short.
     */
    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            throwIfCancelled();
            long step = in.skip(n - skipped);
            if (step == 0) {
                if (read() < 0) {
                    break;
                }
                step = 1;
            }
            skipped += step;
        }
        return skipped;
    }
}
