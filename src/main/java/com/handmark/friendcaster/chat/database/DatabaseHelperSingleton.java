package com.handmark.friendcaster.chat.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DatabaseHelperSingleton {

	protected DatabaseHelperSingleton() {
	}

	/**
	 * @return the one database helper of the app, the same that OrmLiteBaseService uses
	 */
	public static DatabaseHelper getInstance(Context context) {
		return OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}
}
