/*
 * Contract for one request type: it builds the HttpUriRequest, parses a success body, chooses
 * buffering and gives its URL for error text.
 */
package com.bramenia;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpUriRequest;

public interface HttpClientRequestable<T> {

	public HttpUriRequest createHttpRequest();
	public T processResponse(InputStream in) throws IOException, HttpResponseContentException;
	public boolean useBufferedEntity();
	public String getRequestUrl();
	
}
