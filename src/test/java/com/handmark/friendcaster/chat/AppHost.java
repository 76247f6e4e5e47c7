package com.handmark.friendcaster.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.LocationCache;
import com.belsanor.NetworkAdapterProvider;
import com.facebook.android.Facebook;
import com.handmark.friendcaster.chat.auth.SASLXFacebookPlatformMechanism;
import com.handmark.friendcaster.chat.binder.BinderSingleton;
import com.handmark.friendcaster.chat.binder.ChatBinder;
import com.handmark.friendcaster.chat.database.DatabaseHelperSingleton;
import com.handmark.friendcaster.chat.repository.DbChatRepository;
import com.handmark.friendcaster.chat.service.ChatService;
import com.handmark.friendcaster.chat.xmpp.ChatPacketListenerSingleton;
import com.handmark.friendcaster.chat.xmpp.XMPPConnectionSingleton;
import com.handmark.friendcaster.chat.xmpp.XmppManager;
import com.handmark.friendcaster.chat.xmpp.XmppManagerSingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.AdServer;
import standin.ChatServer;

/**
 * Does the host's part, as Android does it: ChatService created and bound, MainActivity started, the
 * app pointed at the chat and ad server stand-ins on loopback. The app's singletons outlive a test in
 * Robolectric, so each host begins with them cleared.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final String apiKey = app.getString(R.string.facebook_api_key);
	public final ChatServer server;
	public AdServer adServer;
	public ServiceController<ChatService> service;
	public ActivityController<MainActivity> activity;
	public ChatBinder binder;

	public AppHost() throws Exception {
		for (Class<?> c : new Class<?>[] { BinderSingleton.class, XmppManagerSingleton.class,
				XMPPConnectionSingleton.class, ChatPacketListenerSingleton.class, XmppManager.class,
				Class.forName("com.belsanor.AdServerManager"), NetworkAdapterProvider.class, LocationCache.class }) {
			Field f = c.getDeclaredField(c == XmppManager.class ? "chats" : "instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		OpenHelperManager.setHelper(null);
		server = new ChatServer("stubs/standin/users.txt", apiKey, 0);
		System.setProperty("friendcaster.chat.host", "localhost");
		System.setProperty("friendcaster.chat.port", String.valueOf(server.getPort()));
		serveAds(app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("com.sensenetworks.apikey"));
	}

	/** Starts the ad server stand-in, answering to the given api key, and points the app at it. */
	public AdServer serveAds(String adsApiKey) throws Exception {
		if (adServer != null) {
			adServer.close();
		}
		adServer = new AdServer("stubs/standin/ads.txt", adsApiKey, 0);
		System.setProperty("belsanor.server", adServer.getRoot());
		return adServer;
	}

	/** Starts the app, signing in with the given access token (none: the sign-in is cancelled). */
	public MainActivity start(String accessToken) {
		if (accessToken == null) {
			System.clearProperty(Facebook.ACCESS_TOKEN_PROPERTY);
		} else {
			System.setProperty(Facebook.ACCESS_TOKEN_PROPERTY, accessToken);
		}
		service = Robolectric.buildService(ChatService.class).create();
		binder = (ChatBinder) service.get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class), binder);
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		// the window manager's part: the app's window is shown
		activity.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		return activity.get();
	}

	public MainActivity main() {
		return activity.get();
	}

	public DbChatRepository repository() {
		return new DbChatRepository(DatabaseHelperSingleton.getInstance(app));
	}

	/** Another user of the chat server, signed in with Smack as another app would be. */
	public XMPPConnection buddy(String accessToken) throws Exception {
		SASLAuthentication.registerSASLMechanism(SASLXFacebookPlatformMechanism.NAME, SASLXFacebookPlatformMechanism.class);
		SASLAuthentication.supportSASLMechanism(SASLXFacebookPlatformMechanism.NAME, 0);
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("localhost", server.getPort()));
		connection.connect();
		connection.login(apiKey, accessToken, "Buddy");
		return connection;
	}

	/** The rows of the buddy list, as its screen shows them: "name presence" with the indicator's colour. */
	public String buddyRows() {
		ListView list = (ListView) main().findViewById(R.id.buddyList);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			int indicator = shadowOf(((android.widget.ImageView) row.findViewById(R.id.statusIndicator)).getDrawable())
					.getCreatedFromResId();
			rows.append(((TextView) row.findViewById(R.id.userName)).getText()).append(' ')
					.append(app.getResources().getResourceEntryName(indicator)).append('\n');
		}
		return rows.toString();
	}

	/** Signs the app out of the chat server, then stops the server. */
	public void close() throws Exception {
		if (binder != null) {
			binder.disconnect();
		}
		server.close();
		adServer.close();
	}

	/** Runs the main looper until the condition holds, as the app's background work ends. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
