/*
 * Request that GETs a URL and returns the whole response body as a byte array, read straight from
 * the connection.
 */
package com.bramenia.requests;

import com.bramenia.HttpClientRequestable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.ByteArrayBuffer;

public final class HttpGetByteArray implements HttpClientRequestable<byte[]> {

	final String url;
	
	public HttpGetByteArray(String url) {
		this.url = url;
	}
	
	public final HttpUriRequest createHttpRequest() {
		return new HttpGet(this.url);
	}

    /**
     * Copies one byte at a time through a 128-byte buffered stream into a buffer that grows as
     * needed; an empty body gives a zero-length array.
     */
    public final byte[] processResponse(InputStream is) throws IOException {
	    BufferedInputStream bis = new BufferedInputStream(is,128);
	    ByteArrayBuffer buf = new ByteArrayBuffer(128);
	    int current = 0;
	    while((current = bis.read()) != -1) {
	    	buf.append((byte)current);
	    }
	    return buf.toByteArray();
    }

	/**
	 * No entity buffering, so bytes are read directly from the connection instead of first being
	 * copied into memory.
	 */
	public final boolean useBufferedEntity() {
		return false;
	}
    
    public final String getRequestUrl() {  return this.url;  }
    
}
