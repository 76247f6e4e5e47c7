/*
 * Drives the chat session. init builds the configuration, registers the SASL mechanism, connects
 * and attaches the shared packet listener, and performLogin then authenticates. sendMessage reuses
 * or opens a Chat, stores the sent text as read and notifies the outgoing Handler. initOrUpdate
 * builds or refreshes usersMap, the contacts worth showing, from presence, repository unread
 * counts, open chats and favorites. The static chats list is shared by sending, roster building
 * and getOpenChats. Calls must run in this order: init, then performLogin, then initOrUpdate with
 * update false before any call with update true.
 */
package com.handmark.friendcaster.chat.xmpp;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.handmark.friendcaster.chat.auth.SASLXFacebookPlatformMechanism;
import com.handmark.friendcaster.chat.helper.StatusHelper;
import com.handmark.friendcaster.chat.model.ChatMessage;
import com.handmark.friendcaster.chat.model.Fav;
import com.handmark.friendcaster.chat.model.User;
import com.handmark.friendcaster.chat.repository.IChatRepository;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;

public class XmppManager {
	/**
	 * Host and port can be overridden through system properties; otherwise the defaults shown are
	 * used.
	 */
	private final String server = System.getProperty("friendcaster.chat.host", "chat.facebook.com");
	private final int port = Integer.getInteger("friendcaster.chat.port", 5222);

	/**
	 * Reply timeout in milliseconds, applied in init through the process-wide SmackConfiguration.
	 */
	private static final int packetReplyTimeout = 15000;

	private ConnectionConfiguration config;
	private XMPPConnection connection;

	private ChatManager chatManager;
	/**
	 * Static, so open chats are shared by every XmppManager. Null means no chat has been opened
	 * since the last clear.
	 */
	private static List<Chat> chats;
	private PacketListener packetListener;

	private Roster roster;
	/**
	 * Keyed by User.getId. Entries persist across refreshes until the visibility test in
	 * initRoster or updateRoster removes them.
	 */
	private HashMap<String, User> usersMap;

	ConnectionListener connectionListener;

	public String currentId;
	private String apiKey = "";
	private String accessToken = "";
	private boolean firstRun = true;

	private Handler incomingMessage;
	private Handler outgoingMessage;

	private IChatRepository chatRepo;

	public XmppManager(Handler incomingMessageHandler, Handler outgoingMessageHandler, IChatRepository repository) {
		this.incomingMessage = incomingMessageHandler;
		this.outgoingMessage = outgoingMessageHandler;
		this.chatRepo = repository;
	}

	/**
	 * The timeout and the keep-alive of 300000 ms (five minutes) are global Smack settings and
	 * affect every connection in the process. If connect throws, the connection listener and
	 * packet listener are never attached.
	 */
	public void init(String accToken, String apiK, ConnectionListener connListener) throws XMPPException {
		this.accessToken = accToken;
		this.apiKey = apiK;
		this.connectionListener = connListener;

		SmackConfiguration.setPacketReplyTimeout(packetReplyTimeout);
		SmackConfiguration.setKeepAliveInterval(300000);

		config = new ConnectionConfiguration(server, port);
		config.setSASLAuthenticationEnabled(true);
		config.setReconnectionAllowed(true);
		config.setRosterLoadedAtLogin(true);
		config.setKeystoreType("bks");

		// From API 14 on, the system CA store is used, so no path or password is set. Older
		// versions read a BKS file named by javax.net.ssl.trustStore, or else
		// <java.home>/etc/security/cacerts.bks.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			config.setTruststoreType("AndroidCAStore");
			config.setTruststorePassword(null);
			config.setTruststorePath(null);
		} else {
			config.setTruststoreType("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null) {
				path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security"
						+ File.separator + "cacerts.bks";
			}
			config.setTruststorePath(path);
		}

		// Registers the custom mechanism and places it at index 0 so it is tried first.
		SASLAuthentication.registerSASLMechanism(SASLXFacebookPlatformMechanism.NAME, SASLXFacebookPlatformMechanism.class);
		SASLAuthentication.supportSASLMechanism(SASLXFacebookPlatformMechanism.NAME, 0);

		// The connection comes from the process-wide singleton, so a second init reuses the first
		// connection object and its original configuration.
		connection = XMPPConnectionSingleton.getInstance(config);

		connection.connect();

		connection.addConnectionListener(connectionListener);

		chatManager = connection.getChatManager();

		packetListener = ChatPacketListenerSingleton.getInstance(incomingMessage, chatRepo);

		PacketFilter filter = PacketFilterSingleton.getInstance();
		connection.addPacketListener(packetListener, filter);
	}

	public void performLogin() throws XMPPException {
		// connect() logs in again by itself after a lost connection
		if (connection != null && connection.isConnected() && !connection.isAuthenticated()) {
			// The apiKey is the user name, the URL-encoded token is the password and the resource
			// is "Application". currentId is then derived from the address the connection reports
			// for this user.
			connection.login(apiKey, Uri.encode(accessToken), "Application");
			currentId = User.getId(connection.getUser());
		}
	}

	/**
	 * Does nothing unless connected, so open chats are kept in that case; clearOpens drops them
	 * whatever the connection state.
	 */
	public void destroy() {
		if (connection != null && connection.isConnected()) {
			this.logout();
			if (chats != null) {
				chats.clear();
			}
			chats = null;
			System.gc();
		}
	}

	/**
	 * Before init has assigned the connection, this reports false and also discards any open
	 * chats.
	 */
	public boolean isConnected() {
		if (connection == null) {
			if (chats != null) {
				chats.clear();
			}
			chats = null;
			System.gc();

			return false;
		}
		return connection.isConnected();
	}

	/**
	 * The participant is compared with `to` ignoring case, and the last matching chat is used. A
	 * new chat is appended and then sent through the last list element. If sending throws, nothing
	 * is stored or posted. The stored copy is marked read, and the outgoing notice carries only
	 * ID.
	 */
	public void sendMessage(String body, String to) throws XMPPException {
		if (chats == null) {
			chats = new ArrayList<Chat>();
		}

		Chat curChat = null;
		for (Chat c : chats) {
			if (c.getParticipant().equalsIgnoreCase(to)) {
				curChat = c;
			}
		}

		if (curChat != null) {
			curChat.sendMessage(body);
		} else {
			chats.add(chatManager.createChat(to, new ChatMessageListener()));
			chats.get(chats.size() - 1).sendMessage(body);
		}

		ChatMessage cm = new ChatMessage();
		cm.setCurrentFacebookId(currentId);
		cm.setFromChatId(connection.getUser());
		cm.setFromFacebookId(currentId);
		cm.setToChatId(to);
		cm.setToFacebookId(User.getId(to));
		cm.setRead(true);
		cm.setMessageText(body);
		cm.setDateMessaged(new Date());
		if (chatRepo.insertMessage(cm)) {
			Message msg = outgoingMessage.obtainMessage();
			Bundle data = new Bundle();
			data.putString("ID", User.getId(to));
			msg.setData(data);
			outgoingMessage.sendMessage(msg);
		}
	}

	/**
	 * initOrUpdate, initRoster and updateRoster all lock the same object, so roster builds run one
	 * at a time.
	 */
	public synchronized List<User> initOrUpdate(RosterListener rosListener, String changedAddress, boolean update) throws SQLException {
		try {
			return update ? updateRoster(changedAddress) : initRoster(rosListener);
		} finally {
			firstRun = false; // else a failed init would hold every later update
		}
	}

	private synchronized List<User> initRoster(RosterListener rosListener) throws SQLException {
		// firstRun is true when the check below runs, so the subscription mode and roster listener
		// are set on each initRoster call.
		firstRun = true;

		if (usersMap == null) {
			usersMap = new HashMap<String, User>();
		}

		List<User> users = null;
		// If not both connected and authenticated, returns null without touching the roster or
		// usersMap.
		if (connection.isConnected() && connection.isAuthenticated()) {
			roster = connection.getRoster();
			// The listener receives the roster before the null check, so it also receives null
			// when the roster is null.
			ChatPacketListenerSingleton.setRosterOfInstance(roster);

			if (roster == null) {
				return null;
			}

			if (firstRun) {
				// accept_all makes the roster approve every incoming subscription request
				// automatically.
				roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				roster.addRosterListener(rosListener);
			}

			List<ChatMessage> chatMessages = chatRepo.getUnreadMessages();

			List<Fav> favorites = chatRepo.getAllFavs();
			User u = null;
			Collection<RosterEntry> rosterEntries = roster.getEntries();
			for (RosterEntry r : rosterEntries) {
				u = new User();
				u.setEntry(r);
				u.setPresenceType(StatusHelper.getPresence(roster, r));
				u.setStatus(StatusHelper.getStatus(roster, r));

				String userId = u.getId();
				int unRead = 0;
				// A message counts for a contact when the contact is its sender or recipient and
				// it is unread; for example, 2 unread from the contact plus 1 unread to them gives
				// 3.
				if (chatMessages != null) {
					for (ChatMessage message : chatMessages) {
						if ((userId.equals(message.getFromFacebookId()) || userId.equals(message.getToFacebookId()))
								&& !message.isRead()) {
							++unRead;
						}
					}
				}
				u.setUnreadMessages(unRead);

				boolean isInChat = false;
				if (chats != null) {
					for (Chat c : chats) {
						if (c.getParticipant().equalsIgnoreCase(r.getUser())) {
							isInChat = true;
						}
					}
				}
				u.setInChat(isInChat);

				boolean foundFav = false;
				if (favorites != null) {
					for (Fav fav : favorites) {
						if (userId.equals(fav.getFacebookId())) {
							foundFav = true;
							break;
						}
					}
				}
				u.setFavorite(foundFav);

				// A contact is kept if available, has at least one unread message, has an open
				// chat, or is a favorite. Otherwise it is removed, so an offline contact with none
				// of these drops out, while an offline favorite stays.
				if (!u.isUnavailable() || unRead >= 1 || u.isInChat() || u.isFavorite()) {
					usersMap.put(userId, u);
				} else {
					usersMap.remove(userId);
				}
			}

			// Returns a fresh copy of the map's values, in HashMap order rather than roster order.
			users = new ArrayList<User>(usersMap.values());
		}

		return users;
	}

	private synchronized List<User> updateRoster(String changedAddress) throws SQLException {
		while (firstRun)
			;

		// Runs the same per-contact pass as initRoster, but on the stored roster and with no
		// connection checks. The roster and usersMap therefore must already have been set by
		// initRoster.
		List<ChatMessage> chatMessages = chatRepo.getUnreadMessages();

		List<Fav> favorites = chatRepo.getAllFavs();
		User u = null;
		Collection<RosterEntry> rosterEntries = roster.getEntries();
		for (RosterEntry r : rosterEntries) {
			u = new User();
			u.setEntry(r);
			u.setPresenceType(StatusHelper.getPresence(roster, r));
			u.setStatus(StatusHelper.getStatus(roster, r));
			String userId = u.getId();
			int unRead = 0;
			if (chatMessages != null) {
				for (ChatMessage message : chatMessages) {
					if ((userId.equals(message.getFromFacebookId()) || userId.equals(message.getToFacebookId()))
							&& !message.isRead()) {
						++unRead;
					}
				}
			}
			u.setUnreadMessages(unRead);

			boolean isInChat = false;
			if (chats != null) {
				for (Chat c : chats) {
					if (c.getParticipant().equalsIgnoreCase(r.getUser())) {
						isInChat = true;
					}
				}
			}
			u.setInChat(isInChat);

			boolean foundFav = false;
			if (favorites != null) {
				for (Fav fav : favorites) {
					if (userId.equals(fav.getFacebookId())) {
						foundFav = true;
						break;
					}
				}
			}
			u.setFavorite(foundFav);

			if (!u.isUnavailable() || unRead >= 1 || u.isInChat() || u.isFavorite()) {
				usersMap.put(userId, u);
			} else {
				usersMap.remove(userId);
			}
		}

		List<User> users = new ArrayList<User>(usersMap.values());

		return users;
	}

	/**
	 * A contact that matches two open chats appears twice in the result. Returns null, not an
	 * empty list, when there are no chats or no roster yet.
	 */
	public List<User> getOpenChats() {
		if (chats != null && usersMap != null) {
			List<User> openUsers = new ArrayList<User>();
			for (User u : usersMap.values()) {
				for (Chat c : chats) {
					if (c.getParticipant().equalsIgnoreCase(u.getEntry().getUser())) {
						openUsers.add(u);
					}
				}
			}
			return openUsers;
		}
		return null;
	}

	/**
	 * Once cleared, the next sendMessage opens new Chat objects.
	 */
	public void clearOpens() {
		if (chats != null) {
			chats.clear();
			chats = null;
			System.gc();
		}
	}

	/**
	 * Attached to each Chat opened by sendMessage. Incoming chat-type messages are stored and
	 * reported by the connection-level packet listener added in init.
	 */
	private class ChatMessageListener implements MessageListener {
		@Override
		public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
			if (message.getBody() == null) {
			}
		}
	}

	/**
	 * Requires init to have set the connection, since it is used here without a null check.
	 */
	public void logout() {
		connection.disconnect();
	}
}
