package com.github.droidfu.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decorates an <code>OutputStream</code> and keeps track of the number of bytes
 * that have been written to it.
 * 
 */
public class CountingOutputStream extends FilterOutputStream {

    private final ProgressListener listener;
    private int count = 0;
    private final long length;

    public CountingOutputStream(final OutputStream out, final long length,
            final ProgressListener listener) {
        super(out);
        this.length = length;
        this.listener = listener;
    }

    public void write(int b) throws IOException {
        super.write(b);
        this.count++;
    }

    /**
     * Each byte goes through write(int) so that it is counted. The listener is told only after a
     * whole array is written, never from write(int).
     */
    public void write(byte[] b) throws IOException {
        for (int i = 0; i < b.length; i++) {
            this.write(b[i]);
        }
        updateListener();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // The OR is negative if any value is negative. That catches a negative offset or length, a
        // range past the end, or an off+len that overflows int.
        if ((off | len | (b.length - (len + off)) | (off + len)) < 0)
            throw new IndexOutOfBoundsException();

        for (int i = 0; i < len; i++) {
            this.write(b[off + i]);
        }
        updateListener();
    }

    private void updateListener() {
        if (listener != null) {
            // Reports 100 once count reaches length, including when length is zero, so the
            // division only runs with a positive length.
            if (count >= length) {
                listener.transferred(100);
            } else {
                // For example, 50 of 200 bytes reports 25.
                listener.transferred((int) (count * 100.0f / length));
            }
        }
    }

    /**
     * ProgressListener can be implemented by a caller to get notified about the
     * file upload progress.
     * 
     */
    public static interface ProgressListener {
        public void transferred(int progress);
    }

}
