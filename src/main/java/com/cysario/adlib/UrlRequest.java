/*
 * Builds an HTTP GET, POST or DELETE request from URL-encoded parameters and runs it on an
 * AsyncTask worker thread, retrying while the status is not 200. A 200 body is un-gzipped when
 * needed and then fed either to the requestor's SAX handler or to onParseResponse. The result is
 * reported through onSuccess or onError on the main thread. Callers set parameters, method and
 * retry count before execute. The fields responseCode, errorMessage and retryCount are written by
 * the worker and read afterwards in onPostExecute.
 */
package com.cysario.adlib;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to execute a URL request and give the result back to a requestor.
 * 
 * On a background thread.
 * The response is either parsed with the requestor's SAX handler or handed to onParseResponse.
 */
class UrlRequest {

    private static final String TAG = "UrlRequest"; 
    
    /**
     * Connection of the current attempt; each doRequest replaces it, and doRequest's finally block
     * disconnects it.
     */
    private HttpURLConnection con = null;
    
    /**
     * Holds the query string for GET and DELETE, or the body for POST; while null, no "?" is
     * appended and no body is written.
     */
    protected StringBuilder parms;
    
    protected boolean errorDetected = false;
    
    /**
     * Stays 0 until a server answers and is not reset between attempts; it drives both the retry
     * loop and the success check.
     */
    private int responseCode = 0;
    /**
     * Extra attempts after the first; the retry loop decrements it, so a value of 2 allows at most
     * three requests in total.
     */
    private int retryCount = 0;
    
    /**
     * Reset at the start of every attempt, so it only describes the last one.
     */
    private String errorMessage;
    
    public enum HttpMethod {
        GET,
        POST,
        DELETE
    }
    
    /**
     * Callback that receives the result of a request.
     */
    public static abstract class UrlRequestCallback<T extends UrlRequestResult> {
        
        /**
         * The method called when the result (which might be empty) is returned.
         * @param response
         */
        public abstract void ready(final T response);
    }
    
    public static class UrlRequestResult {

        public int response_code; //The HTTP response code, e.g. 200
        public boolean success;
        public boolean finalpage = false;  //true if this is the last page
    }

    protected HttpMethod method = HttpMethod.GET;
    protected String endPoint;
    protected UrlRequestor requestor;
    
    
    public UrlRequest(String url, UrlRequestor requestor) {  
        this.endPoint = url;
        this.requestor = requestor;
    }
    
    public void setRetryCount(int count) {
    	this.retryCount = count;
    }
    
    /**
     * Only the value is encoded, not the key, so addParam("q", "a b") followed by addParam("n", 5)
     * yields "q=a+b&n=5".
     */
    public void addParam(String key, String value) {
        if (parms == null) {
            parms = new StringBuilder();
        }
        
        if (parms.length() > 0) {
            parms.append("&");
        }
        
        try {
            parms.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } 
    }
    
    public void addParam(String key, int value) {
        if (parms == null) {
            parms = new StringBuilder();
        }
        
        if (parms.length() > 0) {
            parms.append("&");
        }
        
        // Decimal digits and a minus sign need no URL encoding, so the value is appended as it is.
        parms.append(key).append("=").append(value);
    }
    
    public void addParam(String key, long value) {
        if (parms == null) {
            parms = new StringBuilder();
        }
        
        if (parms.length() > 0) {
            parms.append("&");
        }
        
        parms.append(key).append("=").append(value);
    }
    
    //Just set post data directly instead of parms key=value&k2=v2
    public void setPostData(String data) {
        if (parms == null) {
            parms = new StringBuilder();
        }
        
        // No "&" is inserted, so this text is joined directly to any parameters already added.
        parms.append(data);
    }
    
    /**
     * Each call starts a new task that works on this object's shared fields, including the retry
     * count that earlier runs have consumed.
     */
    public void execute() {
        new RequestTask().execute();
    }
    
    public void setHttpMethod(HttpMethod method) {
        this.method = method;
    }
    
    /**
     * Provides a way to override the TAG that is used for debugging.
     * @return TAG if requestor is null, otherwise requestor.TAG
     */
    private String TAG() {
        return requestor != null ? requestor.TAG() : TAG;
    }

    class SaxBreakOutException extends RuntimeException {

		private static final long serialVersionUID = 1L;
    	
    }
    
    // Aborts a running SAX parse; doRequest swallows the exception.
    public void terminateParsing() {
    	// Thrown from inside a handler callback, it unwinds out of xr.parse into doRequest's
    	// catch. Since responseCode is already 200 and errorMessage is null there, the request is
    	// still reported as a success.
    	throw new SaxBreakOutException();
    }
    
    
    public Void doRequest() {
        
        errorMessage = null; // a retry starts clean
        try {            
                        
            URL url;
            
            // POST keeps parameters out of the URL; they are written as the body below.
            if (method == HttpMethod.POST) {
                url = new URL(endPoint);
            }
            else {
                if (parms != null) {
                    url = new URL(endPoint + "?" + parms.toString());    
                }
                else { 
                    url = new URL(endPoint);
                }               
            }
            
            Diagnostics.v(TAG(), url.toExternalForm());
            con = (HttpURLConnection) url.openConnection();
            // With gzip requested explicitly, HttpURLConnection returns the raw compressed bytes,
            // so the Content-Encoding check further down wraps the stream itself.
            con.setRequestProperty("Accept-Encoding", "gzip");
            // Connecting and reading each get their own 30-second limit.
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setUseCaches(false);
            
            if (requestor != null) {
                // Runs before the request method is set, so headers added here are sent, but any
                // method set here is overwritten below.
                requestor.addCustomConnectionInfo(con);
            }
            
            /* If the method type is not set, we assume GET */
            if (method == HttpMethod.GET) {
                con.setDoOutput(false);
                con.setRequestMethod("GET");
            }
            else if (method == HttpMethod.POST) {
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                
                if (parms != null) {
                	Diagnostics.v(TAG(), "posted: " + parms.toString());
                    // The body uses the platform default charset and must be written before
                    // getResponseCode, which sends the request.
                    con.getOutputStream().write(parms.toString().getBytes());
                }
            }
            else if (method == HttpMethod.DELETE) {
                con.setDoOutput(false);
                con.setRequestMethod("DELETE");
            }
            
            // Only exactly 200 counts as success; a 204, for example, takes the error branch and
            // is retried.
            responseCode = con.getResponseCode();
            if (responseCode == 200)
            {
                
                boolean responseGzipped = "gzip".equalsIgnoreCase(con.getContentEncoding());
                boolean useSax = false;
                int bufferSize = 8*1024;
                BufferedInputStream in = null;

                if (requestor != null) {
                    //Have a simple header processor
                    requestor.processResponseHeaders(con.getHeaderFields());
                }

                try {
                    Diagnostics.d(TAG(), "response zipped? " + responseGzipped + " contentLength="+con.getContentLength());
                    in = new BufferedInputStream(responseGzipped ?
                        new GZIPInputStream(con.getInputStream()) :
                        con.getInputStream(), bufferSize);

                    // A non-null handler selects the SAX path; a null one falls through to
                    // onParseResponse.
                    DefaultHandler parser = requestor.getParser();
                    if (parser != null) {
                        useSax = true;
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        SAXParser sp;
                        sp = spf.newSAXParser();
                        XMLReader xr = sp.getXMLReader();
                        // Do not resolve external entities from the response
                        try {
                            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (SAXException e) {
                            // feature not supported by this parser
                        }
                        xr.setContentHandler(parser);
                        xr.parse(new InputSource(in));
                    }

                    if (!useSax) {
                        onParseResponse(in);
                    }
                }
                finally {
                    // The stream is closed before the connection is disconnected; the outer
                    // finally block covers the paths that never reach here.
                    if (in != null) {
                        in.close();
                    }

                    con.disconnect();
                }
            }
            else {
            	Diagnostics.v(TAG(), "ResponseCode: " + responseCode);
            	  
            	// For a non-200 reply, the server's reason phrase becomes the message passed to
            	// onError.
            	errorMessage = con.getResponseMessage();
            }


        }
        catch (SaxBreakOutException sboe) {
        	// parsing was ended early on purpose
        } 
        catch (Throwable t) {
            // An exception after a 200 leaves responseCode at 200, so the retry loop stops and the
            // outcome depends on errorMessage.
            if (requestor != null) {
                Diagnostics.e(requestor.TAG(), t);
                errorMessage = t.getMessage();
            }
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }
        
        return null;
    }
    
    /**
     * Hook for subclasses that read the body themselves; the stream is closed and the connection
     * dropped as soon as it returns, so all reading must happen inside it.
     */
    protected void onParseResponse(BufferedInputStream in) throws IOException {
    }
    
    class RequestTask extends AsyncTask<Void, Void, Void> {
        
        @Override
        protected Void doInBackground(Void... args) {
            
        	if (requestor != null) {
                // With retryCount 1 and two failures, the first pass decrements it to 0 and the
                // second pass breaks; a 200 on any pass ends the loop.
                while (responseCode != 200) {
                    doRequest();
                    if (retryCount > 0) {
                        --retryCount;
                    }
                    else { 
                    	break;
                    }
                }
            }
        	
        	return null;
        }
        
        @Override
        public void onPostExecute (Void result) {
            
            if (requestor != null) {
                // Success needs both a 200 and no recorded exception or reason phrase from the
                // last attempt.
                if (responseCode == 200 && errorMessage == null) {
                    requestor.onSuccess();
                }
                else {
                    requestor.onError(responseCode, errorMessage);
                }                
            }
        }
    }
    
    /**
     * Receives the request's callbacks. addCustomConnectionInfo runs before sending.
     * processResponseHeaders and getParser run only for a 200. onSuccess or onError runs once on
     * the main thread after all attempts. TAG names the log source.
     */
    public static interface UrlRequestor {

        public void onSuccess();
        public void onError(int responseCode, String responseMessage);
        public void addCustomConnectionInfo(HttpURLConnection con);
        public void processResponseHeaders(Map<String, List<String>> headers);
        public DefaultHandler getParser();
        public String TAG();
    }
    
}
