package com.handmark.friendcaster.chat.model;

public class ChatConstants {
	/** Presence type of a buddy who is online */
	public static final String AVAILABLE_STATUS = "available";
	/** Status of a buddy who is online but away */
	public static final String IDLE_STATUS = "idle";
}
