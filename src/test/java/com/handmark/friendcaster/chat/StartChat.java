package com.handmark.friendcaster.chat;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program here (see README): the chat server stand-in with the sample users, Bob online and
 * Carol away, and MainActivity in Robolectric signed in as Alice (or the token in -Dfacebook.accessToken),
 * printing the buddy list that its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChat {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		XMPPConnection bob = host.buddy("token-bob");
		XMPPConnection carol = host.buddy("token-carol");
		// Carol's away presence goes out before Alice signs in, so Alice's list starts with Carol
		// away.
		carol.sendPacket(new Presence(Presence.Type.available, null, 0, Presence.Mode.away));
		host.start(System.getProperty("facebook.accessToken", "token-alice"));
		// The list is ready once it has one row each for Bob and Carol.
		AppHost.waitFor(() -> host.buddyRows().split("\n").length == 2);
		System.out.println("FriendCaster Chat, buddy list:\n" + host.buddyRows());
		bob.disconnect();
		carol.disconnect();
		host.close();
	}
}
