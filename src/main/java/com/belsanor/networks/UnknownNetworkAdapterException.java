/*
 * Unchecked exception for a network ID with no known adapter or name; the message carries the ID.
 */
package com.belsanor.networks;

public final class UnknownNetworkAdapterException extends RuntimeException {

	private static final long serialVersionUID = 1179838944485847227L;
	
	public UnknownNetworkAdapterException() {super();}
	public UnknownNetworkAdapterException(String detailMsg) {super(detailMsg);}
	public UnknownNetworkAdapterException(String detailMsg, Throwable throwable) {super(detailMsg, throwable);}

}
