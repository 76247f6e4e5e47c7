package com.handmark.friendcaster.chat.helper;

import com.handmark.friendcaster.chat.model.ChatConstants;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class StatusHelper {

	/**
	 * @return the presence type of the buddy, ChatConstants.AVAILABLE_STATUS when online
	 */
	public static String getPresence(Roster roster, RosterEntry entry) {
		return roster.getPresence(entry.getUser()).getType().toString();
	}

	/**
	 * @return ChatConstants.IDLE_STATUS when the buddy is away, else the buddy's status text ("" when none)
	 */
	public static String getStatus(Roster roster, RosterEntry entry) {
		Presence presence = roster.getPresence(entry.getUser());
		if (presence.getMode() == Presence.Mode.away || presence.getMode() == Presence.Mode.xa) {
			return ChatConstants.IDLE_STATUS;
		}
		return presence.getStatus() == null ? "" : presence.getStatus();
	}
}
