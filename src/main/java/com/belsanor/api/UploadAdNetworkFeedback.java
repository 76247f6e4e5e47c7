package com.belsanor.api;

import com.belsanor.parameter.HttpRequestParameters;
import com.bramenia.HttpClientRequestable;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/** Upload the ad network metric data to the server. **/
class UploadAdNetworkFeedback implements HttpClientRequestable<Object>{

    /**
     * The rootUrl of the request
     */
    private final String rootUrl = System.getProperty("belsanor.server", "http://www.adserver.example") + "/d";

    /** The url to reach. */
    private final String url;

    /** Key for the parameter event. */
    public static final String PARAM_EVENT = "act";
    /** Key for the parameter network. */
    public static final String PARAM_NETWORK = "network";
    /** Key for the parameter duration. */
    public static final String PARAM_DURATION = "durtn";

    /**
     * The URL is fixed at construction. All feedback travels in the query string added by
     * httpParams, with keys such as PARAM_EVENT, PARAM_NETWORK and PARAM_DURATION.
     */
    protected UploadAdNetworkFeedback(HttpRequestParameters httpParams) {
        url = httpParams.appendRequestParameter(rootUrl);
    }

    /* (non-Javadoc)
     * @see com.bramenia.HttpClientRequestable#createHttpRequest()
     */
    @Override
    public final HttpUriRequest createHttpRequest() {
        // This is a plain GET with no body, and its response is ignored.
        return new HttpGet(url);
    }

    /* (non-Javadoc)
     * @see com.bramenia.HttpClientRequestable#getRequestUrl()
     */
    @Override
    public final String getRequestUrl() {
        return url;
    }

    /**
     * @see com.bramenia.HttpClientRequestable#processResponse(java.io.InputStream)
     */
    @Override public final Object processResponse(InputStream responseStream) {
        /* The response is never used! */
        return null;
    }

    /* (non-Javadoc)
     * @see com.bramenia.HttpClientRequestable#useBufferedEntity()
     */
    @Override
    public final boolean useBufferedEntity() {
        // We will just do a GET request and do not save the data
        return false;
    }
}
