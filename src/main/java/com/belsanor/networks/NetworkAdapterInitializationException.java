/*
 * Checked exception for an adapter class that was found but could not be instantiated, carrying
 * the cause; isNetworkAdapterInstalled absorbs it.
 */
package com.belsanor.networks;

public final class NetworkAdapterInitializationException extends Exception {

	private static final long serialVersionUID = 842547438709121104L;
	
	public NetworkAdapterInitializationException() {super();}
	public NetworkAdapterInitializationException(String detailMsg) {super(detailMsg);}
	public NetworkAdapterInitializationException(String detailMsg, Throwable throwable) {super(detailMsg, throwable);}

}
