/*
 * Connects a chat service's callers to an XMPP connection and to a local chat repository. Each
 * public operation starts an AsyncTask. Its doInBackground does the repository or XmppManager work
 * off the main thread, and its onPostExecute reports to the current ChatListener, which is null
 * when no view is attached. The incoming and outgoing message Handlers go to
 * XmppManagerSingleton.getInstance at construction; incoming messages raise a notification and
 * tell the listener. Login stores the access token that DisconnectedTask reuses to reconnect after
 * an error close. The flags isLoggedIn, reconnecting and isLoggingOut are shared between the
 * connection callbacks and the tasks.
 */
package com.handmark.friendcaster.chat.binder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.handmark.friendcaster.chat.MainActivity;
import com.handmark.friendcaster.chat.R;
import com.handmark.friendcaster.chat.listener.ChatListener;
import com.handmark.friendcaster.chat.model.ChatMessage;
import com.handmark.friendcaster.chat.model.User;
import com.handmark.friendcaster.chat.repository.IChatRepository;
import com.handmark.friendcaster.chat.service.ChatService;
import com.handmark.friendcaster.chat.xmpp.XmppManager;
import com.handmark.friendcaster.chat.xmpp.XmppManagerSingleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class ChatBinder extends Binder {

	/**
	 * Set by logout and cleared by login; while true, showDisconnectNotification posts nothing, so
	 * a deliberate logout does not look like a failed reconnect.
	 */
	private boolean isLoggingOut = false;
	/**
	 * Last token given to login; DisconnectedTask only tries to reconnect when it holds at least
	 * one character.
	 */
	private String accessToken = "";
	/**
	 * True from DisconnectedTask.onPreExecute until its onPostExecute or onCancelled; presence
	 * changes seen during that time do not refresh the roster.
	 */
	private boolean reconnecting = false;
	/**
	 * Lets LoginTask skip init when the connection is already up; cleared on an error close, on a
	 * failed login and after logout.
	 */
	private boolean isLoggedIn = false;
	private IChatRepository chatRepo;
	private XmppManager manager;
	private Context context;
	/**
	 * Volatile because the tasks read it on background threads while the main thread may set or
	 * clear it.
	 */
	private volatile ChatListener listener;

	/**
	 * Registered through initOrUpdate by LoadRosterTask; of the four callbacks only presence
	 * changes do any work.
	 */
	private RosterListener rosterListener = new RosterListener() {

		@Override
		public void entriesAdded( Collection<String> entries ) {
		}

		@Override
		public void entriesDeleted( Collection<String> entries ) {
		}

		@Override
		public void entriesUpdated( Collection<String> entries ) {
		}

		@Override
		public void presenceChanged( Presence presence ) {
			if (!reconnecting){
				// update the roster when presence changed
				new UpdateRosterTask().execute(User.getId(presence.getFrom()));
			}
		}
	};

	/**
	 * Passed to manager.init by both LoginTask and DisconnectedTask; the reconnect logic only runs
	 * on connectionClosedOnError, and the other callbacks just log.
	 */
	private ConnectionListener connectionListener = new ConnectionListener() {

		@Override
		public void connectionClosed() {
			Log.e("Connection Closed", "Connection Closed");
		}

		@Override
		public void connectionClosedOnError( Exception e ) {
			Log.e("Connection Closed On Error", e.getMessage(), e);
			// Cleared before reconnecting so a later LoginTask will not take the already-logged-in
			// shortcut on a dead session.
			isLoggedIn = false;
			new DisconnectedTask().execute();
		}

		@Override
		public void reconnectingIn( int seconds ) {
			Log.e("Attempting To Reconnect", String.valueOf(seconds));
		}

		@Override
		public void reconnectionFailed( Exception e ) {
			Log.e("Reconnecting Failed", e.getMessage(), e);
		}

		@Override
		public void reconnectionSuccessful() {
			Log.e("Reconnection Success", "Reconnection Success");
		}
	};

	/**
	 * Expects a Bundle with HEADER, DETAIL and ID strings; a notification needs all three, but the
	 * listener is told the id even when some are missing.
	 */
	private Handler incomingMessage = new Handler() {

		@Override
		public void handleMessage( Message msg ) {
			if (msg != null && msg.getData() != null){
				Bundle data = msg.getData();
				String header = data.getString("HEADER");
				String detail = data.getString("DETAIL");
				String id = data.getString("ID");

				if (header != null && detail != null && id != null){
					displayNotification(header, detail, id);
				}

				if (listener != null) {
					listener.messageReceived(id);
				}
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Forwards the ID string of each outgoing message to the listener's messageSent; nothing
	 * happens when no view is attached.
	 */
	private Handler outgoingMessage = new Handler() {

		@Override
		public void handleMessage( Message msg ) {
			if (listener != null && msg != null && msg.getData() != null ){
				Bundle data = msg.getData();
				final String facebookId = data.getString("ID");
				listener.messageSent(facebookId);
			}
			super.handleMessage(msg);
		};
	};


	/**
	 * ACCESS_TOKEN_EXPIRED is chosen only when the XMPPException text matches the SASL
	 * not-authorized message in LoginTask.
	 */
	public enum LoginResult {
		SUCCESS, FAILED, ACCESS_TOKEN_EXPIRED
	}

	public ChatBinder(IChatRepository repo, Context context) {
		this.chatRepo = repo;
		this.context = context;
		// The two Handlers were made with the no-argument constructor, which binds them to the
		// Looper of the constructing thread, so messages from the manager are handled on that
		// thread.
		this.manager = XmppManagerSingleton.getInstance(incomingMessage, outgoingMessage, chatRepo);
	}

	public void loadRoster(){
		new LoadRosterTask().execute();
	}

	public void loadMessages(String id){
		new LoadMessagesTask().execute(id);
	}

	public void toggleBookmark(String id, boolean fav){
		if (fav){
			new InsertFavTask().execute(id);
		}else{
			new DeleteFavTask().execute(id);
		}
	}

	/**
	 * Unlike the other operations this runs synchronously on the calling thread, with no task.
	 */
	public void clearUser(){
		chatRepo.deleteAllFavorites();
		chatRepo.deleteAllMessages();
	}

	public void clearConversation(String id){
		new ClearConversationTask().execute(id);
	}

	public void sendMessage(String user, String message){
		// The recipient comes first here; SendMessageTask passes the text first and the recipient
		// second to manager.sendMessage.
		new SendMessageTask().execute(user, message);
	}

	public void markAsRead(String id){
		new MarkAsReadTask().execute(id);
	}

	public void login(String accessToken){
		// The token is kept before the task runs so DisconnectedTask can reuse it after a
		// connection drops.
		this.accessToken = accessToken;
		isLoggingOut = false;
		new LoginTask().execute(accessToken, context.getString(R.string.facebook_api_key));
	}

	public void logout(boolean stopService){
		// Set before the task starts, so an error close that happens during logout shows no
		// disconnect notification.
		isLoggingOut = true;
		new LogoutTask().execute(stopService);
	}

	public void disconnect(){
		// Tasks already running keep the listener they copied into a local variable; callbacks
		// that read the field see null from here on.
		manager.destroy();
		listener = null;
	}

	public void setListener(ChatListener listener){
		this.listener = listener;
	}

	public ChatListener getListener(){
		return listener;
	}

	public List<User> getOpenChats(){
		return manager.getOpenChats();
	}

	public void clearOpens(){
		manager.clearOpens();
	}

	public boolean isViewConnected(){
		return listener != null;
	}

	/**
	 * Skipped entirely when the "notificationsPref" preference is false (it defaults to true) or
	 * any argument is null. id.hashCode() is both the PendingIntent request code and the
	 * notification id, so each conversation has one notification. A newer message from the same id
	 * replaces it, and FLAG_UPDATE_CURRENT replaces the intent extras.
	 */
	public void displayNotification(CharSequence header, CharSequence detail, String id) {
		boolean notify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notificationsPref", true);

		if (notify && header != null && detail != null && id != null){
			if (listener != null){
				// The roster is refreshed only when a view is attached to show it.
				new UpdateRosterTask().execute(id);
			}
			NotificationManager mNM = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

            int icon = R.drawable.notify_chatnew;      

			CharSequence tickerText = header + ": " + detail;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);

			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("ID", id);
			// The timestamp makes each intent's extras differ from those of the last message.
			intent.putExtra("TIME_STAMP", System.currentTimeMillis());

			PendingIntent contentIntent = PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notification.setLatestEventInfo(context, header,
					detail, contentIntent);
			// Auto-cancel removes the notification once tapped, and the default sound plays on
			// each post.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			mNM.notify(id.hashCode(), notification);
			
	    }
	}

	/**
	 * Fires only when the connection dropped without a logout and the preference allows it;
	 * tapping opens MainActivity with no conversation id.
	 */
	private void showDisconnectNotification(){
		if (!isLoggingOut){
			boolean notify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notificationsPref", true);
			if (notify){
				NotificationManager mNM = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

	            int icon = R.drawable.mark;      

				CharSequence tickerText = "Chat could not reconnect...";
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText, when);

				Intent intent = new Intent(context, MainActivity.class);
				
				// The same constant serves as request code and notification id, so repeated
				// failures replace a single entry instead of stacking.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 1776, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				notification.setLatestEventInfo(context, "FriendCaster Chat",
						"Tap to reconnect", contentIntent);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				mNM.notify(1776, notification);
			}
		}
	}

	private class DisconnectedTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			reconnecting = true;
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			ChatListener listener = ChatBinder.this.listener; // disconnect() may clear it meanwhile

			// With no stored token the result stays false, which leads to the disconnect
			// notification and connectionLost.
			if (accessToken != null && accessToken.length() >= 1){
				try {
					// An already-open connection counts as reconnected without calling init.
					if(manager.isConnected()){
						if(listener != null){
							listener.setCurrentId(manager.currentId);
						}
						result = true;
					}else{
						manager.init(accessToken, context.getString(R.string.facebook_api_key), connectionListener);
						// Triggers the "Attempting to reconnect..." toast on the main thread; it
						// is sent after init returns.
						publishProgress();

						if(manager.isConnected()){
							manager.performLogin();

							if(listener != null){
								listener.setCurrentId(manager.currentId);
							}
						}

						// Success is reported whenever init and the optional login do not throw,
						// even if the connection is still down afterwards.
						result = true;
					}
				}catch (XMPPException e) {
					Log.e("Error Initing and Logging In", e.toString(), e);
				}catch (Exception e) {
					Log.e("Error Initing and Logging In", e.toString(), e);
				}
			}

			return result;
		}

		@Override
		protected void onCancelled() {
			reconnecting = false;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			reconnecting = false;

			if(manager != null){
				// Open chats are cleared after every reconnection attempt, whether it worked or
				// not.
				manager.clearOpens();
			}

			if (!result){
				showDisconnectNotification();

				if(listener != null){
					listener.connectionLost();
				}
			}else{
				if(listener != null){
					listener.showToast("Reconnected!");
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if(listener != null){
				listener.showToast("Attempting to reconnect...");
			}

			super.onProgressUpdate(values);
		}
	}

	/**
	 * On success the listener gets an empty list for the same id, which blanks the conversation
	 * view; a false or failed delete shows a toast instead.
	 */
	private class ClearConversationTask extends AsyncTask<String, Void, Boolean> {
		private String facebookId;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			try {
				this.facebookId = params[0];
				result = chatRepo.deleteMessages(this.facebookId);
			}
			catch (Exception e) {
				Log.e("Error Initing and Logging In", e.toString(), e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(listener != null) {
				if(result != null && result) {
					listener.getMessages(this.facebookId, new ArrayList<ChatMessage>());
				}
				else {
					listener.showToast("Unable to clear conversation");
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * A null list, from an exception in getMessages, is what produces the "Unable to load
	 * conversation" toast.
	 */
	private class LoadMessagesTask extends AsyncTask<String, Void, List<ChatMessage>> {
		private String facebookId;
		@Override
		protected List<ChatMessage> doInBackground(String... params) {
			List<ChatMessage> roster = null;
			try {
				this.facebookId = params[0];

				roster = chatRepo.getMessages(this.facebookId);
			}
			catch (Exception e) {
				Log.e("Error Initing and Logging In", e.toString(), e);
			}

			return roster;
		}

		@Override
		protected void onPostExecute(List<ChatMessage> result) {
			if(listener != null) {
				if(result != null) {
					listener.getMessages(this.facebookId, result);
				}
				else {
					listener.showToast("Unable to load conversation");
				}
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Refreshes one roster entry: initOrUpdate gets no roster listener, the id and true, and the
	 * listener receives the list with the update flag set.
	 */
	private class UpdateRosterTask extends AsyncTask<String, Void, List<User>> {
		@Override
		protected List<User> doInBackground(String... params) {
			List<User> roster = null;
			try {
				roster = manager.initOrUpdate(null, params[0], true);
			}
			catch (Exception e) {
				Log.e("Error Initing and Logging In", e.toString(), e);
			}

			return roster;
		}

		@Override
		protected void onPostExecute(List<User> result) {
			if(listener != null && result != null) {
				listener.getRoster(result, true);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Full load that registers rosterListener; initOrUpdate gets a null id and false.
	 */
	private class LoadRosterTask extends AsyncTask<Void, Void, List<User>> {
		@Override
		protected List<User> doInBackground(Void... params) {
			List<User> roster = null;
			try {
				roster = manager.initOrUpdate(rosterListener, null, false);
			}
			catch (Exception e) {
				Log.e("Error Initing and Logging In", e.toString(), e);
			}

			return roster;
		}

		@Override
		protected void onPostExecute(List<User> result) {
			if(listener != null){
				if (result != null){
					listener.getRoster(result, false);
				}else{
					// A null roster is still passed on, so the listener must handle null as a
					// failed load.
					listener.getRoster(null, false);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Marks the conversation read, then starts a roster update for the same id; it has no
	 * onPostExecute of its own.
	 */
	private class MarkAsReadTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				chatRepo.markAsRead(params[0]);
				new UpdateRosterTask().execute(params[0]);
			}
			catch (Exception e) {
				Log.e("Error Logging Out", e.toString(), e);
			}

			return null;
		}
	}

	/**
	 * Removes the favorite and refreshes that entry, then reloads the full roster if a view is
	 * attached.
	 */
	private class DeleteFavTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				chatRepo.deleteFav(params[0]);
				new UpdateRosterTask().execute(params[0]);
			}
			catch (Exception e) {
				Log.e("Error Logging Out", e.toString(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(listener != null){
				new LoadRosterTask().execute();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Mirrors DeleteFavTask with an insert: an entry refresh followed by a full roster reload when
	 * a view is attached.
	 */
	private class InsertFavTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				chatRepo.insertFav(params[0]);
				new UpdateRosterTask().execute(params[0]);
			}
			catch (Exception e) {
				Log.e("Error Logging Out", e.toString(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(listener != null){
				new LoadRosterTask().execute();
			}
			super.onPostExecute(result);
		}
	}

	private class LogoutTask extends AsyncTask<Boolean, Void, Void> {
		/**
		 * Defaults to true when no argument is given; logout() always passes one.
		 */
		private boolean stopService = true;
		@Override
		protected Void doInBackground(Boolean... params) {
			try {
				if (params != null && params.length > 0){
					stopService = params[0];
				}
				manager.logout();
			} catch (Exception e) {
				Log.e("Error Logging Out", e.toString(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(stopService){
				// Runs whether or not manager.logout threw, since that exception is only logged.
				context.stopService (new Intent(context, ChatService.class));
			}

			isLoggedIn = false;

			if(listener != null){
				listener.onLogout();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Expects the recipient address first and the text second; with fewer than two params the
	 * result is false and no callback happens.
	 */
	private class SendMessageTask extends AsyncTask<String, Integer, Boolean> {
		private String facebookId;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			if (params != null && params.length >= 2){
				try {
					// The id is worked out before sending so onPostExecute can report which
					// conversation got the message.
					this.facebookId = User.getId(params[0]);
					manager.sendMessage(params[1], params[0]);
					result = true;
				}catch (Exception e) {
					Log.e("Error Sending Message... attempting to reconnect", e.toString(), e);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A failed send is only logged; the listener is told nothing.
			if (result && listener != null){
				listener.messageSent(this.facebookId);
			}
			super.onPostExecute(result);
		}
	}

	private class LoginTask extends AsyncTask<String, Void, LoginResult> {
		@Override
		protected LoginResult doInBackground(String... params) {
			LoginResult result = LoginResult.FAILED;
			ChatListener listener = ChatBinder.this.listener; // disconnect() may clear it meanwhile
			if (params != null && params.length >= 2){
				try {
					// This shortcut needs both a live connection and a successful earlier login;
					// an error close clears isLoggedIn and forces a full init.
					if(manager.isConnected() && isLoggedIn){
						if(listener != null){
							listener.setCurrentId(manager.currentId);
						}
						result = LoginResult.SUCCESS;
					}else{
						try{
							manager.init(params[0], params[1], connectionListener);
						}catch(IllegalStateException e){
							// An "already logged in to server" IllegalStateException, matched
							// case-insensitively, is treated as harmless; any other is rethrown
							// and ends as FAILED in the outer catch.
							if (!e.getMessage().toLowerCase().contains("already logged in to server")){
								throw e;
							}
						}

						if(manager.isConnected()){
							try{
								manager.performLogin();
							}catch(IllegalStateException e){
								if (!e.getMessage().toLowerCase().contains("already logged in to server")){
									throw e;
								}
							}
							// Set only when the connection is up after init, although the result
							// below is SUCCESS either way.
							isLoggedIn = true;

							if(listener != null){
								listener.setCurrentId(manager.currentId);
							}
						}

						result = LoginResult.SUCCESS;
					}
					
				} catch (XMPPException e) {
					Log.e("Error Initing and Logging In", e.toString(), e);
					isLoggedIn = false;
					result = LoginResult.FAILED;
					// Any other XMPPException text leaves the result as FAILED.
					if ("SASL authentication X-FACEBOOK-PLATFORM failed: not-authorized".equalsIgnoreCase(e.getMessage())){
						result = LoginResult.ACCESS_TOKEN_EXPIRED;
					}
				} catch(java.lang.Exception e) {
					Log.e("Error Initing and Logging In", e.toString(), e);
					isLoggedIn = false;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(LoginResult result) {
			// Uses the listener field at delivery time, not the local copy taken in
			// doInBackground.
			if(listener != null && result != null){
				listener.login(result);
			}
			super.onPostExecute(result);
		}
	}

}
