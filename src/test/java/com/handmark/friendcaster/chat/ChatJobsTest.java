package com.handmark.friendcaster.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.friendcaster.chat.database.DatabaseHelperSingleton;
import com.handmark.friendcaster.chat.model.ChatMessage;
import com.handmark.friendcaster.chat.repository.DbChatRepository;
import com.handmark.friendcaster.chat.service.ChatService;
import com.handmark.friendcaster.chat.xmpp.XmppManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The chat jobs end to end: MainActivity, ChatService and ChatBinder against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	private static final String ALICE = "token-alice";

	private AppHost host;
	private final List<XMPPConnection> buddies = new ArrayList<XMPPConnection>();

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		for (XMPPConnection buddy : buddies) {
			buddy.disconnect();
		}
		host.close();
	}

	private XMPPConnection bobOnline() throws Exception {
		XMPPConnection bob = host.buddy("token-bob");
		buddies.add(bob);
		return bob;
	}

	private MainActivity signInWithBob() throws Exception {
		host.start(ALICE);
		AppHost.waitFor(() -> host.buddyRows().contains("Bob Baker"));
		return host.main();
	}

	private ListView buddyList() {
		return (ListView) host.main().findViewById(R.id.buddyList);
	}

	private int bobsRow() {
		String[] rows = host.buddyRows().split("\n");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].startsWith("Bob Baker")) {
				return i;
			}
		}
		throw new AssertionError("Bob is not listed");
	}

	private ChatFragment openChatWithBob() {
		buddyList().performItemClick(null, bobsRow(), 0);
		return (ChatFragment) host.main().getSupportFragmentManager().findFragmentById(R.id.chatContainer);
	}

	private int shownMessages(ChatFragment chat) {
		ListView messages = (ListView) chat.getView().findViewById(R.id.messageList);
		return messages.getAdapter() == null ? 0 : messages.getAdapter().getCount();
	}

	private void send(ChatFragment chat, String text) {
		((EditText) chat.getView().findViewById(R.id.messageBox)).setText(text);
		chat.getView().findViewById(R.id.submitMessage).performClick();
	}

	private void toAlice(XMPPConnection from, String text) {
		Message message = new Message("-1001@chat.facebook.com", Message.Type.chat);
		message.setBody(text);
		from.sendPacket(message);
	}

	private void storeUnreadFromBob(String text) {
		ChatMessage unread = new ChatMessage();
		unread.setFromFacebookId("2002");
		unread.setToFacebookId("1001");
		unread.setMessageText(text);
		unread.setDateMessaged(new Date());
		host.repository().insertMessage(unread);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void signInWithGoodTokenSucceeds() throws Exception {
		bobOnline();
		MainActivity main = signInWithBob();
		assertEquals("1001", org.robolectric.util.ReflectionHelpers.getField(main, "myId"));
	}

	@Test
	public void signInWithWrongTokenExpiresSession() throws Exception {
		host.start("token-mallory");
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Your Facebook session has expired, please sign in again", ShadowToast.getTextOfLatestToast());
		assertFalse(((FriendCasterChat) host.app).getFacebook().isSessionValid());
	}

	@Test
	public void buddyListShowsPresenceAndFollowsIt() throws Exception {
		storeUnreadFromBob("Are you there?");
		XMPPConnection bob = bobOnline();

		signInWithBob();
		assertEquals("Bob Baker green\n", host.buddyRows());

		bob.sendPacket(new Presence(Presence.Type.available, null, 0, Presence.Mode.away));
		AppHost.waitFor(() -> host.buddyRows().equals("Bob Baker yellow\n"));

		// offline, but with an unread message: still listed
		bob.disconnect();
		AppHost.waitFor(() -> host.buddyRows().equals("Bob Baker red\n"));
	}

	@Test
	public void sentMessageIsStoredDeliveredAndShown() throws Exception {
		PacketCollector bobsInbox = bobOnline().createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		signInWithBob();
		ChatFragment chat = openChatWithBob();

		send(chat, "Hello Bob");
		Message received = (Message) bobsInbox.nextResult(10000);
		assertEquals("Hello Bob", received.getBody());
		AppHost.waitFor(() -> shownMessages(chat) == 1);

		ChatMessage stored = host.repository().getMessages("2002").get(0);
		assertEquals("1001", stored.getFromFacebookId());
		assertTrue(stored.isRead());
		assertEquals("", ((EditText) chat.getView().findViewById(R.id.messageBox)).getText().toString());
	}

	@Test
	public void receivedMessageNotifiesAndOpensItsChat() throws Exception {
		XMPPConnection bob = bobOnline();
		signInWithBob();
		DbChatRepository repository = host.repository();

		toAlice(bob, "Hi Alice");
		AppHost.waitFor(() -> notifications().getNotification("2002".hashCode()) != null);
		assertEquals(1, repository.getUnreadCounts("2002"));
		Notification notification = notifications().getNotification("2002".hashCode());
		assertEquals("Bob Baker", shadowOf(notification).getContentTitle());

		// a later notice from another buddy leaves Bob's notice on Bob's chat
		XMPPConnection carol = host.buddy("token-carol");
		buddies.add(carol);
		toAlice(carol, "Hi from Carol");
		AppHost.waitFor(() -> notifications().getNotification("3003".hashCode()) != null);
		assertEquals("2002", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("ID"));

		// a tap on the notification opens the chat and marks it read
		host.activity.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		ChatFragment chat = (ChatFragment) host.main().getSupportFragmentManager().findFragmentById(R.id.chatContainer);
		AppHost.waitFor(() -> shownMessages(chat) == 1 && repository.getUnreadCounts("2002") == 0);

		toAlice(bob, "Still there?");
		AppHost.waitFor(() -> shownMessages(chat) == 2);
	}

	@Test
	public void textSizePreferenceIsAppliedOnResume() throws Exception {
		storeUnreadFromBob("Hi Alice");
		bobOnline();
		signInWithBob();
		ChatFragment chat = openChatWithBob();
		AppHost.waitFor(() -> shownMessages(chat) == 1);

		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("textSizePref", 150).commit();
		host.activity.pause().resume();
		ListView messages = (ListView) chat.getView().findViewById(R.id.messageList);
		TextView text = (TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.messageText2);
		assertEquals(21f, text.getTextSize(), 0.01f);
	}

	@Test
	public void favouriteIsToggledAndKeepsOfflineBuddyListed() throws Exception {
		XMPPConnection bob = bobOnline();
		signInWithBob();
		DbChatRepository repository = host.repository();

		buddyList().getOnItemLongClickListener().onItemLongClick(buddyList(), null, bobsRow(), 0);
		AppHost.waitFor(() -> repository.getFav("2002").size() == 1);
		bob.disconnect();
		AppHost.waitFor(() -> host.buddyRows().equals("Bob Baker red\n"));

		buddyList().getOnItemLongClickListener().onItemLongClick(buddyList(), null, bobsRow(), 0);
		AppHost.waitFor(() -> host.buddyRows().isEmpty());
		assertEquals(0, repository.getFav("2002").size());
	}

	@Test
	public void openChatsAndClearConversation() throws Exception {
		PacketCollector bobsInbox = bobOnline().createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		signInWithBob();
		ChatFragment chat = openChatWithBob();
		send(chat, "Hello Bob");
		bobsInbox.nextResult(10000);
		AppHost.waitFor(() -> shownMessages(chat) == 1);

		shadowOf(host.main()).clickMenuItem(R.id.menu_open_chats);
		ListView openChats = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(1, openChats.getAdapter().getCount());

		shadowOf(host.main()).clickMenuItem(R.id.menu_clear_conversation);
		AppHost.waitFor(() -> shownMessages(chat) == 0);
		assertEquals(0, host.repository().getMessages("2002").size());
	}

	@Test
	public void chosenThemeIsAppliedToOpenChat() throws Exception {
		bobOnline();
		MainActivity main = signInWithBob();
		ChatFragment chat = openChatWithBob();

		shadowOf(main).clickMenuItem(R.id.menu_theme);
		Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
		ChooseThemeActivity chooser = Robolectric.buildActivity(ChooseThemeActivity.class, choose).setup().get();
		((RadioButton) chooser.findViewById(R.id.radio_button_purple_theme)).performClick();
		chooser.findViewById(R.id.ok_button).performClick();
		shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		assertEquals(R.drawable.bg_purple,
				shadowOf(chat.getView().findViewById(R.id.chat).getBackground()).getCreatedFromResId());
	}

	@Test
	public void lostConnectionReconnectsOrAsksToTap() throws Exception {
		bobOnline();
		signInWithBob();
		// logged out with the service kept, then signed in again
		host.binder.logout(false);
		AppHost.waitFor(() -> host.main().isFinishing());
		host.binder.login(ALICE);
		AppHost.waitFor(() -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(host.binder, "isLoggedIn"));

		host.server.dropConnections();
		AppHost.waitFor(() -> "Reconnected!".equals(ShadowToast.getTextOfLatestToast()));

		host.server.close();
		AppHost.waitFor(() -> notifications().getNotification(1776) != null);
		assertEquals("Tap to reconnect", shadowOf(notifications().getNotification(1776)).getContentText());
		assertEquals("Chat connection lost", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failingDatabaseIsReported() throws Exception {
		bobOnline();
		signInWithBob();
		DatabaseHelperSingleton.getInstance(host.app).getMessageDao().executeRaw("DROP TABLE MESSAGES");

		openChatWithBob();
		AppHost.waitFor(() -> "Unable to load conversation".equals(ShadowToast.getTextOfLatestToast()));
		XmppManager manager = org.robolectric.util.ReflectionHelpers.getField(host.binder, "manager");
		assertThrows(SQLException.class, () -> manager.initOrUpdate(null, "2002", true));
	}

	@Test
	public void serviceForegroundFollowsPreferenceAndStopsOnLogout() throws Exception {
		bobOnline();
		MainActivity main = signInWithBob();
		ChatService service = host.service.get();
		assertFalse(shadowOf(service).isForegroundStopped());

		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("runInBackgroundPref", true).commit();
		assertTrue(shadowOf(service).isForegroundStopped());
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("runInBackgroundPref", false).commit();
		assertFalse(shadowOf(service).isForegroundStopped());

		host.repository().insertFav("2002");
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		AppHost.waitFor(() -> main.isFinishing());
		assertEquals(ChatService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, host.repository().getAllFavs().size());
	}
}
