/*
 * Implements a SASL login in which the server sends a query-string challenge and the client
 * answers it with an API key and an access token. authenticate stores the credentials and sends an
 * auth element with only the mechanism name. The server's reply reaches challengeReceived, which
 * builds the answer from the stored fields. authenticate must therefore run before the challenge
 * comes in.
 */
package com.handmark.friendcaster.chat.auth;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

/**
 * Facebook's X-FACEBOOK-PLATFORM SASL mechanism. XmppManager logs in with the
 * API key as user name and the URL-encoded access token as password.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {
	public static final String NAME = "X-FACEBOOK-PLATFORM";

	/**
	 * Both stay empty until authenticate sets them, and challengeReceived puts them into the
	 * answer exactly as they are held.
	 */
	private String apiKey = "";
	private String accessToken = "";

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return NAME;
	}

	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
		this.apiKey = apiKey;
		this.hostname = host;
		this.accessToken = accessToken;
		// The opening auth element carries no payload, because the credentials go only in the
		// response to the challenge.
		getSASLAuthentication().send(new AuthMechanism(NAME, ""));
	}

	/**
	 * Answers the server's challenge, a query string such as version=1&method=auth.xmpp_login&nonce=...
	 */
	@Override
	public void challengeReceived(String challenge) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		// The decoded challenge is split on '&', and each pair is split at its first '=':
		// "nonce=abc" gives key nonce and value abc. A pair with no '=', or with '=' first, is
		// skipped, a repeated key keeps its last value, and values are not URL-decoded.
		for (String pair : new String(Base64.decode(challenge), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		// method and nonce are echoed back from the challenge, and call_id is the current time in
		// milliseconds.
		String answer = "method=" + params.get("method") + "&nonce=" + params.get("nonce")
				+ "&access_token=" + accessToken + "&api_key=" + apiKey
				+ "&call_id=" + System.currentTimeMillis() + "&v=1.0";
		// Encoded without line breaks so that the whole answer is sent as a single Base64 string.
		getSASLAuthentication().send(new Response(Base64.encodeBytes(answer.getBytes("UTF-8"), Base64.DONT_BREAK_LINES)));
	}
}
