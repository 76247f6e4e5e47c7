/*
 * Holds one ChatPacketListener for the whole process. The Handler and repository passed on the
 * first getInstance call are kept, and arguments on later calls are ignored.
 */
package com.handmark.friendcaster.chat.xmpp;

import android.os.Handler;

import com.handmark.friendcaster.chat.repository.IChatRepository;

import org.jivesoftware.smack.Roster;

public class ChatPacketListenerSingleton {
	private static ChatPacketListener instance = null;

	public static ChatPacketListener getInstance(Handler incomingMessage, IChatRepository chatRepo) {
		if (instance == null) {
			instance = new ChatPacketListener(incomingMessage, chatRepo);
		}
		return instance;
	}
	
	/**
	 * The roster is passed on only once an instance exists; before that the call does nothing.
	 */
	public static void setRosterOfInstance(Roster roster){
		if(instance != null){
			instance.setRoster(roster);
		}
	}
}
