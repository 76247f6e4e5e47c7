/*
 * Wraps a roster entry together with the presence type, status text, unread count and flags that
 * the chat screens show. The id and the name are read through the entry, so setEntry must be
 * called before getId or getName.
 */
package com.handmark.friendcaster.chat.model;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A buddy of the roster with its presence, unread count and favourite flag.
 */
public class User {
	private RosterEntry entry;
	private String presenceType;
	private String status;
	private int unreadMessages;
	private boolean inChat;
	private boolean favorite;

	/**
	 * Returns the Facebook id in a chat JID, such as 1001 in -1001@chat.facebook.com/Resource.
	 */
	public static String getId(String jid) {
		String name = StringUtils.parseName(jid);
		return name.startsWith("-") ? name.substring(1) : name;
	}

	public String getId() {
		return getId(entry.getUser());
	}

	public String getName() {
		return entry.getName();
	}

	public boolean isUnavailable() {
		// The check ignores case, and a null presence type counts as unavailable, because
		// equalsIgnoreCase(null) is false.
		return !ChatConstants.AVAILABLE_STATUS.equalsIgnoreCase(presenceType);
	}

	public RosterEntry getEntry() {
		return entry;
	}

	public void setEntry(RosterEntry entry) {
		this.entry = entry;
	}

	public String getPresenceType() {
		return presenceType;
	}

	public void setPresenceType(String presenceType) {
		this.presenceType = presenceType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getUnreadMessages() {
		return unreadMessages;
	}

	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
	}

	public boolean isInChat() {
		return inChat;
	}

	public void setInChat(boolean inChat) {
		this.inChat = inChat;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
