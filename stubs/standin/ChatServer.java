/*
 * Stand-in for Facebook's chat server (chat.facebook.com:5222), which can't be reached here; not part of the app.
 * A small XMPP server on loopback. Its users come from a data file (id, access token and name, tab-separated,
 * one a line), and every user has all the others on the roster. It offers the X-FACEBOOK-PLATFORM SASL mechanism
 * and checks the answer's nonce, method, API key and access token; then resource bind, session, roster,
 * presence to the other connected users, and chat messages routed to their connected recipient.
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class ChatServer {
	public static final String DOMAIN = "chat.facebook.com";
	private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";

	private final ServerSocket serverSocket;
	private final String apiKey;
	private final List<String[]> users = new ArrayList<String[]>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();

	/**
	 * Starts listening on loopback.
	 * @param usersFile the users data file
	 * @param apiKey the API key that the app signs in with
	 * @param port the port, 0 for any free one
	 */
	public ChatServer(String usersFile, String apiKey, int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				users.add(line.split("\t"));
			}
		}
		this.apiKey = apiKey;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread("ChatServer") {
			@Override
			public void run() {
				try {
					while (true) {
						Session session = new Session(serverSocket.accept());
						sessions.add(session);
						new Thread(session, "ChatServer session").start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The user (id, token, name) with the given access token, or null. */
	private String[] userWithToken(String token) {
		for (String[] user : users) {
			if (user[1].equals(token)) {
				return user;
			}
		}
		return null;
	}

	/** Closes every connection at once, as a network failure would. */
	public void dropConnections() {
		for (Session session : sessions) {
			session.close();
		}
	}

	public void close() throws IOException {
		serverSocket.close();
		dropConnections();
	}

	private static String bareJid(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	private class Session implements Runnable {
		final Socket socket;
		final Writer out;
		String[] user;
		String jid;
		String nonce;
		Element presence;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		private XmlPullParser newParser() throws Exception {
			XmlPullParser parser = new MXParser();
			parser.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			return parser;
		}

		@Override
		public void run() {
			try {
				XmlPullParser parser = newParser();
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.END_TAG && parser.getName().equals("stream:stream")) {
						send("</stream:stream>");
						break;
					} else if (event != XmlPullParser.START_TAG) {
						continue;
					} else if (parser.getName().equals("stream:stream")) {
						openStream();
					} else if (handle(Element.read(parser))) {
						// the client restarts the stream after authenticating
						parser = newParser();
					}
				}
			} catch (Exception e) {
				// the connection is gone
			} finally {
				close();
			}
		}

		private void openStream() throws IOException {
			// No STARTTLS feature is offered, so the whole stream, access token included, stays
			// plain text, unlike RFC 6120, which makes TLS support mandatory for servers.
			send("<stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" from=\""
					+ DOMAIN + "\" id=\"" + UUID.randomUUID() + "\" version=\"1.0\"><stream:features>"
					+ (user == null ? "<mechanisms xmlns=\"" + SASL_NS + "\"><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>"
							: "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>")
					+ "</stream:features>");
		}

		/** @return true when the stream restarts */
		private boolean handle(Element stanza) throws Exception {
			if (stanza.name.equals("auth")) {
				nonce = UUID.randomUUID().toString().replace("-", "");
				String challenge = "version=1&method=auth.xmpp_login&nonce=" + nonce;
				send("<challenge xmlns=\"" + SASL_NS + "\">"
						+ Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8)) + "</challenge>");
			} else if (stanza.name.equals("response")) {
				Map<String, String> answer = new HashMap<String, String>();
				for (String pair : new String(Base64.getMimeDecoder().decode(stanza.text.toString()), StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					answer.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
				String[] known = userWithToken(answer.get("access_token"));
				if (known != null && nonce != null && nonce.equals(answer.get("nonce"))
						&& "auth.xmpp_login".equals(answer.get("method")) && apiKey.equals(answer.get("api_key"))) {
					user = known;
					send("<success xmlns=\"" + SASL_NS + "\"/>");
					return true;
				}
				send("<failure xmlns=\"" + SASL_NS + "\"><not-authorized/></failure>");
			} else if (stanza.name.equals("iq")) {
				handleIq(stanza);
			} else if (stanza.name.equals("presence") && jid != null) {
				handlePresence(stanza);
			} else if (stanza.name.equals("message") && jid != null) {
				stanza.attributes.put("from", jid);
				// A message whose recipient has no connected session is dropped without any reply,
				// whereas RFC 6121 has a server either store a chat message offline or return a
				// service-unavailable error.
				for (Session session : sessions) {
					if (session.jid != null && bareJid(session.jid).equals(bareJid(stanza.attributes.get("to")))) {
						session.send(stanza.toXml());
					}
				}
			}
			return false;
		}

		private void handleIq(Element iq) throws IOException {
			String result = "<iq type=\"result\" id=\"" + iq.attributes.get("id") + "\">";
			Element bind = iq.child("bind");
			Element query = iq.child("query");
			if (bind != null && user != null) {
				Element resource = bind.child("resource");
				// With no resource requested, this binds the fixed resource shown, so two such
				// logins by one user get the same full JID, whereas RFC 6120 has the server
				// generate a unique resource.
				jid = "-" + user[0] + "@" + DOMAIN + "/" + (resource == null ? "FriendCaster" : resource.text);
				send(result + "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + jid + "</jid></bind></iq>");
			} else if (iq.child("session") != null) {
				send(result + "</iq>");
			} else if (query != null && "jabber:iq:roster".equals(query.attributes.get("xmlns")) && jid != null) {
				StringBuilder items = new StringBuilder();
				for (String[] other : users) {
					if (other != user) {
						items.append("<item jid=\"-").append(other[0]).append('@').append(DOMAIN).append("\" name=\"")
								.append(Element.escape(other[2])).append("\" subscription=\"both\"/>");
					}
				}
				send(result + "<query xmlns=\"jabber:iq:roster\">" + items + "</query></iq>");
			} else if (!"result".equals(iq.attributes.get("type")) && !"error".equals(iq.attributes.get("type"))) {
				send("<iq type=\"error\" id=\"" + iq.attributes.get("id") + "\"><error type=\"cancel\">"
						+ "<service-unavailable xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
			}
		}

		private void handlePresence(Element stanza) throws IOException {
			String type = stanza.attributes.get("type");
			if (type != null && !type.equals("unavailable")) {
				return; // everyone is subscribed to everyone already
			}
			stanza.attributes.put("from", jid);
			stanza.attributes.remove("to");
			if (presence == null && type == null) {
				// a user coming online learns who else is
				for (Session session : sessions) {
					if (session != this && session.presence != null) {
						send(session.presence.toXml());
					}
				}
			}
			presence = type == null ? stanza : null;
			broadcast(stanza.toXml());
		}

		private void broadcast(String xml) {
			for (Session session : sessions) {
				// Presence is never sent back to the sender or to the user's other resources,
				// whereas RFC 6121 has a server also broadcast a user's presence to all of that
				// user's available resources.
				if (session != this && session.jid != null && !bareJid(session.jid).equals(bareJid(jid))) {
					try {
						session.send(xml);
					} catch (IOException e) {
						session.close();
					}
				}
			}
		}

		synchronized void send(String xml) throws IOException {
			out.write(xml);
			out.flush();
		}

		void close() {
			if (sessions.remove(this) && presence != null) {
				broadcast("<presence type=\"unavailable\" from=\"" + jid + "\"/>");
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** An XML element as read from the stream, written back unchanged but for its attributes. */
	static class Element {
		final String name;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final StringBuilder text = new StringBuilder();
		final List<Element> children = new ArrayList<Element>();

		Element(String name) {
			this.name = name;
		}

		/** Reads the element whose start tag the parser is on. */
		static Element read(XmlPullParser parser) throws Exception {
			Element element = new Element(parser.getName());
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					element.children.add(read(parser));
				} else if (event == XmlPullParser.TEXT) {
					element.text.append(parser.getText());
				}
			}
			return element;
		}

		Element child(String childName) {
			for (Element child : children) {
				if (child.name.equals(childName)) {
					return child;
				}
			}
			return null;
		}

		static String escape(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		String toXml() {
			StringBuilder xml = new StringBuilder("<").append(name);
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
			}
			xml.append('>').append(escape(text.toString()));
			for (Element child : children) {
				xml.append(child.toXml());
			}
			return xml.append("</").append(name).append('>').toString();
		}
	}
}
