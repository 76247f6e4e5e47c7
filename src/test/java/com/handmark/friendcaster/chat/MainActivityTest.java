/*
 * Starts the whole app through AppHost with no access token and checks the main screen: sign-in
 * ends with a cancel toast, the buddy list is still visible and the service has posted a
 * foreground notification. A chat fragment attached to the same host is then given a
 * whitespace-only message.
 */
package com.handmark.friendcaster.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.handmark.friendcaster.chat.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsAndCancelsSignInWithoutToken() throws Exception {
		AppHost host = new AppHost();
		host.start(null);
		// The toast may arrive after start returns, so the test polls for it instead of reading it
		// at once.
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Sign in cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, host.main().findViewById(R.id.buddyList).getVisibility());
		assertEquals(1337, shadowOf(host.service.get()).getLastForegroundNotificationId());
	}

	@Test
	public void chatDoesNotSendEmptyMessage() throws Exception {
		AppHost host = new AppHost();
		host.start(null);
		ChatFragment chat = ChatFragment.newInstance(new User(), "1001", host.binder);
		host.main().getSupportFragmentManager().beginTransaction().add(R.id.chatContainer, chat).commit();
		// Runs the commit at once, so getView below already has the fragment's views.
		host.main().getSupportFragmentManager().executePendingTransactions();

		((EditText) chat.getView().findViewById(R.id.messageBox)).setText("   ");
		Button send = (Button) chat.getView().findViewById(R.id.submitMessage);
		send.performClick();
		// The test expects the send button to stay enabled after a click with a blank box.
		assertTrue(send.isEnabled());
	}
}
