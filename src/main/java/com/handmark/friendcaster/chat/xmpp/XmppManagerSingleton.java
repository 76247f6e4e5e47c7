/*
 * Lazily creates one shared XmppManager. Only the Handlers and repository from the first
 * getInstance call are used, and later arguments are ignored.
 */
package com.handmark.friendcaster.chat.xmpp;

import android.os.Handler;

import com.handmark.friendcaster.chat.repository.IChatRepository;

public class XmppManagerSingleton {
	private static XmppManager instance = null;
		
	protected XmppManagerSingleton(){
			
	}
		
	public static XmppManager getInstance(Handler incomingMessage, Handler outgoingMessage, IChatRepository chatRepo){
		if(instance == null){
			instance = new XmppManager(incomingMessage, outgoingMessage, chatRepo);
		}
		return instance;
	}
}
