package com.handmark.friendcaster.chat.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UserTest {

	@Test
	public void takesFacebookIdFromChatJid() {
		// The id is the jid's local part without its leading dash; any resource is dropped.
		assertEquals("1001", User.getId("-1001@chat.facebook.com/Application"));
		assertEquals("1001", User.getId("-1001@chat.facebook.com"));
	}
}
