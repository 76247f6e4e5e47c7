package com.belsanor.api;

/**
 * Thrown when the ad server refuses the api key.
 */
public final class InvalidApiKeyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidApiKeyException(String detailMsg) {super(detailMsg);}

}
