/*
 * Request that GETs an image URL and decodes the body into a Bitmap.
 */
package com.bramenia.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bramenia.HttpClientRequestable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class HttpGetBitmap implements HttpClientRequestable<Bitmap> {

	final String url;
	
	public HttpGetBitmap(String url) {
		this.url = url;
	}
	
	public HttpUriRequest createHttpRequest() {  
		return new HttpGet(this.url);
	}

    public Bitmap processResponse(InputStream is)
        throws IOException
    {
        // decodeStream returns null rather than throwing when the bytes are not a decodable image,
        // so the result may be null.
        return BitmapFactory.decodeStream(is);
    }

	/**
	 * The body is loaded fully into memory before decoding.
	 */
	public boolean useBufferedEntity() {
		return true;
	}
    
	public final String getRequestUrl() {  return this.url;  }
	
}
