/*
 * Opens the app's SQLite database through ORMLite and builds the MESSAGES and FAVS tables from the
 * annotations on ChatMessage and Fav. The open helper calls onCreate the first time the database
 * is opened, and calls onUpgrade when DATABASE_VERSION is higher than the stored version. The DAO
 * getters create their DAO on first use and then return the same one.
 */
package com.handmark.friendcaster.chat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.handmark.friendcaster.chat.model.ChatMessage;
import com.handmark.friendcaster.chat.model.Fav;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database holding the chat messages and the favourites.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "friendcaster_chat.db";
	/**
	 * Raising this makes the next open run onUpgrade, which drops and recreates both tables, so
	 * every stored message and favourite is lost.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<ChatMessage, String> messageDao;
	private Dao<Fav, String> favDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, ChatMessage.class);
			TableUtils.createTable(connectionSource, Fav.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getSimpleName(), "Unable to create the tables", e);
			// Rethrown unchecked because onCreate cannot throw SQLException, so opening the
			// database fails instead of going on without its tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true argument ignores errors, so a table that does not exist does not stop the
			// upgrade.
			TableUtils.dropTable(connectionSource, ChatMessage.class, true);
			TableUtils.dropTable(connectionSource, Fav.class, true);
			// Recreates both tables, empty, with the current schema.
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getSimpleName(), "Unable to upgrade the tables", e);
			throw new RuntimeException(e);
		}
	}

	public Dao<ChatMessage, String> getMessageDao() {
		// On SQLException the error is only logged and null is returned. The field stays null, so
		// the next call tries again.
		if (messageDao == null) {
			try {
				messageDao = getDao(ChatMessage.class);
			} catch (SQLException e) {
				Log.e(DatabaseHelper.class.getSimpleName(), "Unable to get the message dao", e);
			}
		}
		return messageDao;
	}

	public Dao<Fav, String> getFavDao() {
		if (favDao == null) {
			try {
				favDao = getDao(Fav.class);
			} catch (SQLException e) {
				Log.e(DatabaseHelper.class.getSimpleName(), "Unable to get the fav dao", e);
			}
		}
		return favDao;
	}
}
