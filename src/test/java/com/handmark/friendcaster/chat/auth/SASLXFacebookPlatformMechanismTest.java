/*
 * Drives the X-FACEBOOK-PLATFORM SASL mechanism over a connection whose sendPacket only records
 * packets, so nothing reaches a network. It checks the opening auth element and the Base64 answer
 * built from the server's challenge.
 */
package com.handmark.friendcaster.chat.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.Base64;
import org.junit.Test;

public class SASLXFacebookPlatformMechanismTest {

	@Test
	public void answersChallengeWithTokenAndApiKey() throws Exception {
		final List<Packet> sent = new ArrayList<Packet>();
		XMPPConnection connection = new XMPPConnection("chat.facebook.com") {
			@Override
			public void sendPacket(Packet packet) {
				sent.add(packet);
			}
		};
		SASLXFacebookPlatformMechanism mechanism = new SASLXFacebookPlatformMechanism(connection.getSASLAuthentication());

		// Arguments are api key, host and access token; the token is already percent-encoded and
		// must appear unchanged in the answer.
		mechanism.authenticate("KEY", "chat.facebook.com", "AAA%7C1");
		assertEquals("<auth mechanism=\"X-FACEBOOK-PLATFORM\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"></auth>",
				sent.get(0).toXML());

		mechanism.challengeReceived(Base64.encodeBytes("version=1&method=auth.xmpp_login&nonce=N0NCE".getBytes()));
		// Strips the response element's tags to leave its Base64 body, then decodes it; the answer
		// must echo method and nonce, then add token, key, a numeric call_id and v=1.0 in that
		// order.
		String answer = new String(Base64.decode(sent.get(1).toXML().replaceAll("<[^>]*>", "")));
		assertTrue(answer, answer.matches(
				"method=auth\\.xmpp_login&nonce=N0NCE&access_token=AAA%7C1&api_key=KEY&call_id=\\d+&v=1\\.0"));
	}
}
