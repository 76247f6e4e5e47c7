/*
 * Unchecked exception declared by processResponse; as a RuntimeException, it goes through
 * startRequest's cleanup catch and is rethrown after the stream is closed and the request aborted.
 */
package com.bramenia;

public class HttpResponseContentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HttpResponseContentException() {
		super();
	}

	public HttpResponseContentException(String msg) {
		super(msg);
	}

	public HttpResponseContentException(Throwable t) {
		super(t);
	}

	public HttpResponseContentException(String msg,Throwable t) {
		super(msg,t);
	}
}
