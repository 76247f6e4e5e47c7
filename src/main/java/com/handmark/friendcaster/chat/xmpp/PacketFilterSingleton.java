/*
 * Lazily builds one shared filter that passes only messages of type chat, and returns it on every
 * call.
 */
package com.handmark.friendcaster.chat.xmpp;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;

public class PacketFilterSingleton {
	private static PacketFilter instance = null;

	public static PacketFilter getInstance() {
		if (instance == null) {
			instance = new MessageTypeFilter(Message.Type.chat);
		}
		return instance;
	}

}
