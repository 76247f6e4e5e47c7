/*
 * Checked exception for a response whose status startRequest rejects. It holds the code and reason
 * phrase and, once set, the originating request and the body read as text; toString combines every
 * part present.
 */
package com.bramenia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Erro HTTP
 */
public final class HttpStatusError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until readResponseContent or setResponseContent runs, and toString omits it while null.
	 */
	private String content = null;
	private HttpClientRequestable<?> request = null;
	
	private final int statusCode;
	private final String reasonPhrase;
	 
	public HttpStatusError(String msg,int code,String phrase,Throwable cause) {
		super(msg,cause);
		statusCode = code;
		reasonPhrase = phrase;
	}
	 
	public HttpStatusError(int code,String phrase) {
		// Passes a null message, so getMessage returns null, but toString does not use it.
		this(null,code,phrase);
	}

	public HttpStatusError(String msg,int code,String phrase) {
		this(msg,code,phrase,null);
	}

	public final int getStatusCode() {  return statusCode;  }
	 public final String getReasonPhrase() {  return reasonPhrase;  }
	 
	 public final HttpClientRequestable<?> getRequest() {  return request;  }
	  
	 public final void setRequest(HttpClientRequestable<?> req) {  request = req;  }
	  
	 public final String getResponseContent()  {  return content;  }
	 public final void setResponseContent(String ts)  {  content = ts;  }
	  

	  /**
	   * Example: code 404 and phrase "Not Found", with no request or content set, give "404: Not
	   * Found".
	   */
	  public final String toString() {
	    final StringBuilder sb = new StringBuilder();
	    sb.append(String.valueOf(statusCode)).append(": ").append(reasonPhrase);
	    if (request != null)  sb.append(" in request '").append(request.getRequestUrl()).append("'");
	    if (content != null)  sb.append(" Content: \n").append(content);
	    return sb.toString();
	  }
	  

	  /**
	   * Reads the rest of the stream in the platform default charset and appends '\n' after every
	   * line, so "a\r\nb" becomes "a\nb\n" and an empty body becomes ""; the stream is left open.
	   */
	  public final void readResponseContent(InputStream is)
	    throws IOException
	  {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = "";
	    while ((line = reader.readLine()) != null) sb.append(new String(line)).append('\n');
	    content = sb.toString();
	  }
}
