/*
 * Wraps an input stream as an HTTP request entity. Its writeTo sends all output through a
 * CountingOutputStream built with the declared length and an optional progress listener, so bytes
 * sent can be tracked. The shorter constructor passes a null listener.
 */
package com.github.droidfu.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * An entity class for HTTP request entities that allows for tracking transmitted bytes through a {@link CountingOutputStream.ProgressListener}.
 */
public class CountingInputStreamEntity extends InputStreamEntity {

    private final CountingOutputStream.ProgressListener listener;

    private final long length;

    public CountingInputStreamEntity(InputStream in, long length) {
        this(in, length, null);
    }

    public CountingInputStreamEntity(InputStream in, long length, CountingOutputStream.ProgressListener listener) {
        super(in, length);
        this.listener = listener;
        // The length is kept here as well so writeTo can hand it to each CountingOutputStream it
        // creates.
        this.length = length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new CountingOutputStream(out, length, listener));
    }
}
