package com.handmark.friendcaster.chat.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.handmark.friendcaster.chat.MainActivity;
import com.handmark.friendcaster.chat.R;
import com.handmark.friendcaster.chat.binder.BinderSingleton;
import com.handmark.friendcaster.chat.binder.ChatBinder;
import com.handmark.friendcaster.chat.database.DatabaseHelper;
import com.handmark.friendcaster.chat.database.DatabaseHelperSingleton;
import com.handmark.friendcaster.chat.repository.DbChatRepository;
import com.handmark.friendcaster.chat.repository.IChatRepository;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;

/**
 * Service containing the chat binder and a reference to the chat repository
 * 
 *
 */
public class ChatService extends OrmLiteBaseService<DatabaseHelper> implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Shared binder from BinderSingleton, wrapping the repository built in onCreate.
	 */
	private ChatBinder binder;
	private boolean isStartedInForeground = false;
	private DatabaseHelper dbHelp;
	private SharedPreferences prefs;
	private boolean runInBackground = false;
	
	@Override
	public void onCreate() 
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Read before any bind so that onBind and the listener start from the saved choice.
		runInBackground = prefs.getBoolean("runInBackgroundPref", false);
		
		dbHelp = DatabaseHelperSingleton.getInstance(this);
		IChatRepository chatRepo = new DbChatRepository(dbHelp);
		binder = BinderSingleton.getInstance(chatRepo, getApplicationContext());
		
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Re-read on each bind because the preference can change while the service is alive.
		runInBackground = prefs.getBoolean("runInBackgroundPref", false);
		
		// The flag stops repeated binds from posting the foreground notification again.
		if(!isStartedInForeground && !runInBackground)
			startForeground();

		return binder;
	}
	
	@Override
	public void onDestroy() 
	{
		// Disconnect before the listener is removed and the service goes away.
		binder.disconnect();
		
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
		System.gc();
		
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// The key may be null when preferences are cleared, so test it before comparing.
		if(key != null && key.equals("runInBackgroundPref"))
		{
			runInBackground = prefs.getBoolean("runInBackgroundPref", false);
			
			if(runInBackground)
				stopForeground();
			else
				startForeground();
		}
	}
	
	//starts the service in foreground state & notification area
	private void startForeground()
	{
		@SuppressWarnings("deprecation")
		Notification note = new Notification(R.drawable.mark, 
				getString(R.string.app_name), System.currentTimeMillis());
		//The intent to launch when the user clicks the expanded notification
        Intent intent = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the front and clears activities above it, instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        //Set the info for the views that show in the notification panel.
		note.setLatestEventInfo(this, getString(R.string.app_name), "Tap To Start Chatting!", pendIntent);  
		// The notification cannot be swiped away while the service is in the foreground.
		note.flags |= Notification.FLAG_NO_CLEAR;
		
		//Make this service run in the foreground, supplying the ongoing notification to be shown 
		//to the user while in this state
		startForeground(1337, note);
		
		isStartedInForeground = true;
	}
	
	private void stopForeground()
	{
		// Passing true also removes the ongoing notification.
		stopForeground(true);
    	isStartedInForeground = false;
	}
}
