package com.github.droidfu.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ByteArrayEntity;

/**
 * An entity class for HTTP request entities that allows for tracking transmitted bytes through a {@link CountingOutputStream.ProgressListener}.
 */
public class CountingByteArrayEntity extends ByteArrayEntity {

    private final CountingOutputStream.ProgressListener listener;

    private final long length;

    /**
     * No progress listener is attached; null is passed on to the counter.
     */
    public CountingByteArrayEntity(byte[] b) {
        this(b, null);
    }

    public CountingByteArrayEntity(byte[] b, CountingOutputStream.ProgressListener listener) {
        super(b);
        this.listener = listener;
        this.length = b.length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Each write wraps out in a new counter, with the array length as its total.
        super.writeTo(new CountingOutputStream(out, length, listener));
    }

}
