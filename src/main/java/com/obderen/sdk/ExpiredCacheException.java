/*
 * Unchecked exception that signals expired cached content; each of the four constructors hands its
 * arguments straight to RuntimeException.
 */
package com.obderen.sdk;

public class ExpiredCacheException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExpiredCacheException() {
        super();
    }

    public ExpiredCacheException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ExpiredCacheException(String detailMessage) {
        super(detailMessage);
    }

    public ExpiredCacheException(Throwable throwable) {
        super(throwable);
    }

}
