package com.handmark.friendcaster.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.android.Facebook;
import com.handmark.friendcaster.chat.binder.ChatBinder;
import com.handmark.friendcaster.chat.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsAndCancelsSignInWithoutToken() throws Exception {
		System.clearProperty(Facebook.ACCESS_TOKEN_PROPERTY);
		AppHost host = new AppHost();
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Sign in cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, host.main().findViewById(R.id.buddyList).getVisibility());
		assertEquals(1337, shadowOf(host.service.get()).getLastForegroundNotificationId());
	}

	@Test
	public void chatDoesNotSendEmptyMessage() throws Exception {
		AppHost host = new AppHost();
		ChatBinder binder = (ChatBinder) host.service.get().onBind(new Intent());
		ChatFragment chat = ChatFragment.newInstance(new User(), "1001", binder);
		host.main().getSupportFragmentManager().beginTransaction().add(R.id.chatContainer, chat).commit();
		host.main().getSupportFragmentManager().executePendingTransactions();

		((EditText) chat.getView().findViewById(R.id.messageBox)).setText("   ");
		Button send = (Button) chat.getView().findViewById(R.id.submitMessage);
		send.performClick();
		assertTrue(send.isEnabled());
	}
}
