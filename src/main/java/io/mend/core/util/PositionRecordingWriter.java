/*
 * Writer's other write methods, such as write(String), route into write(char[], int, int), so
 * overriding only that method lets getWritten report the char offset reached in the output.
 */
package io.mend.core.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer that passes everything on and counts the characters written so far.
 */
public class PositionRecordingWriter extends Writer {

    private final Writer inner;
    /**
     * Counts chars, not encoded bytes.
     */
    private long written;

    public PositionRecordingWriter(Writer inner) {
        this.inner = inner;
    }

    public long getWritten() {
        return written;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        inner.write(cbuf, off, len);
        // Added only after the inner write returns, so a write that throws leaves the count
        // unchanged.
        written += len;
    }

    @Override
    public void flush() throws IOException {
        inner.flush();
    }

    @Override
    public void close() throws IOException {
        inner.close();
    }
}
