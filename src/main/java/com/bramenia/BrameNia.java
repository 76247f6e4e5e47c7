/*
 * Shared HTTP client that wraps one DefaultHttpClient behind the HttpClient interface and runs
 * typed requests through it. getInstance lazily builds one instance with timeouts, a user agent,
 * plain and strict-TLS schemes and a per-request thread check, and close tears it down so the next
 * getInstance builds a new one. startRequest drives each HttpClientRequestable: it builds the
 * request, executes it, checks the status, and hands the body to the request on success or to an
 * HttpStatusError otherwise. It releases the body in both cases, and when reading fails it also
 * aborts the request.
 */
package com.bramenia;

import android.util.Log;

import com.belsanor.api.InvalidApiKeyException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

public final class BrameNia implements HttpClient {

	public static final String CLIENT_NAME = "examplecorp android http client";
	public static final String CLIENT_VERSION = "0.1.3";
	
	
	/**
	 * Every HttpClient method below forwards to this client, which is built once per instance in
	 * the private constructor.
	 */
	private final DefaultHttpClient delegate;

	private BrameNia() {
		HttpParams params = new BasicHttpParams();
		// Timeouts are in milliseconds, so a connect or a silent read lasting over 10 s makes
		// execute fail with an exception.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, true);
		// The User-Agent sent is CLIENT_NAME and CLIENT_VERSION joined by one space.
		HttpProtocolParams.setUserAgent(params,BrameNia.CLIENT_NAME + " " + BrameNia.CLIENT_VERSION);

		SchemeRegistry sr = new SchemeRegistry();
		sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
		
		SSLSocketFactory sslSocket = SSLSocketFactory.getSocketFactory();
		// Strict verification requires the certificate names to match the host, with a wildcard
		// covering only one label.
		sslSocket.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		sr.register(new Scheme("https", sslSocket,443));
		
		// A thread-safe manager lets the one shared client run requests from several threads at
		// once.
		final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sr);
		// The processor override adds the thread check interceptor to every request this client
		// executes, before it is sent.
		delegate = new DefaultHttpClient(cm, params) {
			@Override
			protected BasicHttpProcessor createHttpProcessor() {
				final BasicHttpProcessor processor = super.createHttpProcessor();
				processor.addRequestInterceptor(sThreadCheckInterceptor);
				return processor;
			}
		};
	}
	
	/**
	 * Shuts down pooled connections and clears the singleton, so a later getInstance builds a
	 * fresh client, while a reference kept to this object keeps its shut-down manager.
	 */
	public void close() {
		this.getConnectionManager().shutdown();
		BrameNia.instance = null;
	}
	
	public HttpParams getParams() {
		return delegate.getParams();
	}

	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}

	public HttpResponse execute(HttpUriRequest req) throws IOException {
		return delegate.execute(req);
	}

	public HttpResponse execute(HttpUriRequest req, HttpContext context) throws IOException {
		return delegate.execute(req, context);
	}

	public HttpResponse execute(HttpHost host, HttpRequest req) throws IOException {
		return delegate.execute(host, req);
	}

	public HttpResponse execute(HttpHost host, HttpRequest req, HttpContext context) throws IOException {
		return delegate.execute(host, req, context);
	}

	public <T> T execute(HttpUriRequest req, ResponseHandler<? extends T> respHandler) throws IOException {
		return delegate.execute(req, respHandler);
	}

	public <T> T execute(HttpUriRequest req, ResponseHandler<? extends T> respHandler, HttpContext context) throws IOException {
		return delegate.execute(req,respHandler,context);
	}

	public <T> T execute(HttpHost host, HttpRequest req, ResponseHandler<? extends T> respHandler) throws IOException {
		return delegate.execute(host, req, respHandler);
	}

	public <T> T execute(HttpHost host, HttpRequest req, ResponseHandler<? extends T> respHandler, HttpContext context) throws IOException {
		return delegate.execute(host, req, respHandler, context);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final ThreadLocal<Boolean> sThreadBlocked = new ThreadLocal<Boolean>();

	/**
	 * Runs on every request and throws a RuntimeException only when the current thread's flag is
	 * Boolean.TRUE; a null or FALSE flag lets the request through.
	 */
	private static final HttpRequestInterceptor sThreadCheckInterceptor = new HttpRequestInterceptor() {

		public void process(HttpRequest request, HttpContext context) {
			// Reject requests from threads that are marked as blocked
            if(Boolean.TRUE.equals(sThreadBlocked.get())) {
                throw new RuntimeException("Http requests prohibited in Thread "+Thread.currentThread().getName());
            }
		}

	};
	
    ///////////////////////////////////////////////////////////////////////////
	
	private static BrameNia instance = null;
	/**
	 * Synchronized, so concurrent first calls create only one client.
	 */
	public static final synchronized BrameNia getInstance() {
		if(instance == null) {
			instance = new BrameNia();
		}
		return instance;
	}
	
	/**
	 * Precondition: request is non-null, else a NullPointerException is thrown before anything is
	 * sent. Statuses other than 200, 201 and 204 surface as an HttpStatusError carrying the
	 * request and the body text, and the body is read either way so the connection is released.
	 */
	public static final <T> T startRequest(HttpClientRequestable<T> request) 
		throws IOException, HttpResponseContentException, HttpStatusError, InvalidApiKeyException {
		HttpUriRequest httpRequest = null;
		HttpResponse rsp = null;
		HttpEntity httpEntity = null;
		InputStream is = null;
		T result = null;
		HttpStatusError error = null;
		if(request != null) {
			httpRequest = request.createHttpRequest();
		}
		else {
			throw new NullPointerException("request null");
		}
		// Failures here, such as network errors or an interceptor rejection, propagate directly
		// and skip the cleanup block below.
		rsp = getInstance().execute(httpRequest);
		try {
			// A bad status is held rather than thrown, so the error body can be read and attached
			// first.
			checkHttpStatus(rsp.getStatusLine());
		}
		catch (HttpStatusError e) {
			error = e;
			error.setRequest(request);
		}
		
		try {
			httpEntity = rsp.getEntity();
			if(httpEntity == null) {
				// a response without content, such as 204 No Content
				httpEntity = new ByteArrayEntity(new byte[0]);
			}
			// Buffering reads the whole body into memory first, so the processor works on a
			// complete in-memory copy.
			if(request.useBufferedEntity()) {
				httpEntity = new BufferedHttpEntity(httpEntity);
			}
			
			is = httpEntity.getContent();
			if(error == null) {
				result = request.processResponse(is);
			}
			else {
				error.readResponseContent(is);
			}
			
			// Closing the stream and consuming the entity release the connection before the method
			// returns or throws.
			is.close();
			httpEntity.consumeContent();
			httpEntity = null;
			
			if(error != null) {
				// HttpStatusError is neither an IOException nor a RuntimeException, so it skips
				// the catch below; its body was already released above.
				throw error;
			}
			
			return result;
		}
		catch(IOException | RuntimeException failure) {
			if (is != null) {
	            try {
	                is.close();
	            } 
	            catch (IOException ioe2) {
	                // The log tag is the first space-separated word of CLIENT_NAME.
	                Log.e(CLIENT_NAME.split(" ")[0],"Error: ",ioe2);
	            }
	        }
			if(httpEntity != null) {
				try {
					httpEntity.consumeContent();
				} 
				catch (IOException ioe3) {
					Log.e(CLIENT_NAME.split(" ")[0],"Error: ",ioe3);
	            }
			}
			if(httpRequest != null) {
				try {
					// Aborting drops the connection rather than reusing one whose body may be
					// partly unread.
					httpRequest.abort();
				}
				catch (UnsupportedOperationException e) {
					Log.e(CLIENT_NAME.split(" ")[0],"Error: ",e);
	            }
			}
			
			throw failure;
		}
	}
	
    /**
     * Accepts only 200, 201 and 204 and never returns false; any other code, such as 206 or 304,
     * becomes an HttpStatusError with the status line's code and reason phrase.
     */
    private static final boolean checkHttpStatus(StatusLine status) throws HttpStatusError {
    	final int code = status.getStatusCode();
    	switch(code) {
    	case HttpStatus.SC_OK:
    	case HttpStatus.SC_CREATED:
    	case HttpStatus.SC_NO_CONTENT:
    		return true;
  		default:
  			throw new HttpStatusError(status.getStatusCode(),status.getReasonPhrase());
    	}
   
    }
}
