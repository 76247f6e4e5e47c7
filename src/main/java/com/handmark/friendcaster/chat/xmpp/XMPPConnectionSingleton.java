/*
 * Keeps one XMPPConnection for the process, built from the configuration given on the first
 * getInstance call. Configurations passed on later calls are ignored.
 */
package com.handmark.friendcaster.chat.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

public class XMPPConnectionSingleton {
	private static XMPPConnection instance = null;

	protected XMPPConnectionSingleton() {
		
	}
	
	public static XMPPConnection getInstance(ConnectionConfiguration connectionConfig) {
		if (instance == null) {
			instance = new XMPPConnection(connectionConfig);
		}
		return instance;
	}
}
