package com.handmark.friendcaster.chat.listener;

import com.handmark.friendcaster.chat.binder.ChatBinder;
import com.handmark.friendcaster.chat.model.ChatMessage;
import com.handmark.friendcaster.chat.model.User;

import java.util.List;

/**
 * The screen that the chat binder reports to.
 */
public interface ChatListener {
	public void login(ChatBinder.LoginResult result);

	/** May be called from a background thread. */
	public void setCurrentId(String id);

	public void getRoster(List<User> users, boolean update);

	public void getMessages(String facebookId, List<ChatMessage> messages);

	public void messageReceived(String facebookId);

	public void messageSent(String facebookId);

	public void connectionLost();

	public void showToast(String message);

	public void onLogout();
}
