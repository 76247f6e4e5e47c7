package com.handmark.friendcaster.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.handmark.friendcaster.chat.binder.BinderSingleton;
import com.handmark.friendcaster.chat.service.ChatService;
import com.handmark.friendcaster.chat.xmpp.ChatPacketListenerSingleton;
import com.handmark.friendcaster.chat.xmpp.XMPPConnectionSingleton;
import com.handmark.friendcaster.chat.xmpp.XmppManager;
import com.handmark.friendcaster.chat.xmpp.XmppManagerSingleton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part, as Android does it: ChatService created and bound, MainActivity started.
 * The app's singletons outlive a test in Robolectric, so each start begins with them cleared.
 */
public class AppHost {
	public final ServiceController<ChatService> service;
	public final ActivityController<MainActivity> activity;

	public AppHost() throws Exception {
		for (Class<?> c : new Class<?>[] { BinderSingleton.class, XmppManagerSingleton.class,
				XMPPConnectionSingleton.class, ChatPacketListenerSingleton.class, XmppManager.class }) {
			Field f = c.getDeclaredField(c == XmppManager.class ? "chats" : "instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		OpenHelperManager.setHelper(null);
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(ChatService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
				service.get().onBind(new Intent()));
		activity = Robolectric.buildActivity(MainActivity.class).setup();
	}

	public MainActivity main() {
		return activity.get();
	}

	/** Runs the main looper until the condition holds, as the app's background work ends. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
