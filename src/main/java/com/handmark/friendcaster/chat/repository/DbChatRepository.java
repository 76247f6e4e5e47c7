package com.handmark.friendcaster.chat.repository;

import android.util.Log;

import com.handmark.friendcaster.chat.database.DatabaseHelper;
import com.handmark.friendcaster.chat.model.ChatMessage;
import com.handmark.friendcaster.chat.model.Fav;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Concrete data service class which uses DatabaseHelper
 * 
 *
 */
public class DbChatRepository implements IChatRepository 
{

	/**
	 * Methods that check this for null report failure as false, null or -1 instead of throwing.
	 */
	DatabaseHelper dbHelp;
	
	public DbChatRepository(DatabaseHelper dbHelp)
	{
		this.dbHelp = dbHelp;
	}
	
	@Override
	public boolean insertMessage(ChatMessage message)
	{
		boolean result = true;
		
		Dao<ChatMessage, String> dao = dbHelp.getMessageDao();
		
		if(dao != null)
		{
			try 
			{
				int created = dao.create(message);
				
				// create returns the number of rows inserted, so anything other than exactly one
				// is reported as failure.
				if(created != 1)
				{
					result = false;
				}
				
			} 
			catch (SQLException e) 
			{
				result = false;
				Log.e(DbChatRepository.class.getSimpleName(), e.getMessage(), e);
			}
		}
		
		return result;
	}
	
	@Override
	public boolean deleteMessages(String facebookId) 
	{
		boolean result = false;
		
		if(dbHelp == null)
		{
			result = false;
		}
		else
		{
			Dao<ChatMessage, String> dao = dbHelp.getMessageDao();
			DeleteBuilder<ChatMessage, String> deleteBuilder = dao.deleteBuilder();
			
			result = true;
			try 
			{
				// Matches both directions, so the sent and received messages of a conversation are
				// removed together.
				deleteBuilder.where() 
				.eq("FROM_FACEBOOK_ID", facebookId).or()
				.eq("TO_FACEBOOK_ID", facebookId); 
				
				dao.delete(deleteBuilder.prepare());
			} 
			catch (SQLException e) 
			{
				result = false;
				Log.e("ERROR DELETEING CONVERSATION", e.getMessage(), e);
			}
		}
		
		return result;
	}

	@Override
	public boolean deleteAllMessages() 
	{
		boolean result = false;
		
		if(dbHelp != null)
		{
			Dao<ChatMessage, String> dao = dbHelp.getMessageDao();
		
			result = true;
			try 
			{
				// Raw SQL bypasses the ORM mapping, so this table name must match the table
				// ChatMessage is stored in.
				dao.executeRaw("DELETE FROM MESSAGES");
			} 
			catch (SQLException e) 
			{
				result = false;
				Log.e("ERROR DELETEING MESSAGES", e.getMessage(), e);
			}
		}
		
		return result;
	}

	@Override
	public boolean deleteAllFavorites() 
	{
		boolean result = false;
		
		if(dbHelp != null)
		{
			Dao<Fav, String> dao = dbHelp.getFavDao();
		
			result = true;
			try 
			{
				// Raw SQL here too, so FAVS must match the table Fav is stored in.
				dao.executeRaw("DELETE FROM FAVS");
			} 
			catch (SQLException e) 
			{
				result = false;
				Log.e("ERROR DELETEING FAVS", e.getMessage(), e);
			}
		}
		
		return result;
	}
	
	@Override
	public List<ChatMessage> getMessages(String facebookId) throws SQLException 
	{
		List<ChatMessage> conversation;
		
		// Null here means there is no store, which is different from an empty list when the user
		// has no messages.
		if(dbHelp == null)
		{
			return null;
		}
		
		Dao<ChatMessage, String> dao = dbHelp.getMessageDao();

		QueryBuilder<ChatMessage, String> qb = dao.queryBuilder();

		qb.where()
		.eq("FROM_FACEBOOK_ID", facebookId).or()
		.eq("TO_FACEBOOK_ID", facebookId);

		conversation = dao.query(qb.prepare());
		
		return conversation;
	}
	
	@Override
	public int getUnreadCounts(String facebookId) throws SQLException 
	{
		int result = 0;
		
		// -1 means there is no store. Zero means either nothing is unread or there are no messages
		// at all.
		if(dbHelp == null)
		{
			return -1;
		}
		
		Dao<ChatMessage, String> dao = dbHelp.getMessageDao();

		QueryBuilder<ChatMessage, String> qb = dao.queryBuilder();

		qb.where()
		.eq("FROM_FACEBOOK_ID", facebookId).or()
		.eq("TO_FACEBOOK_ID", facebookId);

		// Counting is done in memory over the whole conversation, so the cost grows with its
		// length.
		List<ChatMessage> conversation = dao.query(qb.prepare());
		
		if(conversation != null)
		{	
			for(ChatMessage m : conversation)
			{
				if(!m.isRead())
				++result;
			}
		}
		
		return result;
	}
	
	@Override
	public List<ChatMessage> getUnreadMessages() throws SQLException 
	{
		List<ChatMessage> unreadMessages;

		if(dbHelp == null)
			return null;
		
		Dao<ChatMessage, String> dao = dbHelp.getMessageDao();

		QueryBuilder<ChatMessage, String> qb = dao.queryBuilder();
		qb.where().eq("IS_READ", false);
		
		unreadMessages = dao.query(qb.prepare());

		return unreadMessages;
	}

	@Override
	public void markAsRead(String facebookId) throws SQLException 
	{
		Dao<ChatMessage, String> dao = dbHelp.getMessageDao();

		UpdateBuilder<ChatMessage, String> updateBuilder = dao.updateBuilder();

		updateBuilder.updateColumnValue("IS_READ", true);
		// Marks both sent and received messages in the conversation, not just incoming ones.
		updateBuilder.where().eq("FROM_FACEBOOK_ID", facebookId).or()
		.eq("TO_FACEBOOK_ID", facebookId);

		dao.update(updateBuilder.prepare());	
	}

	@Override
	public boolean insertFav(String facebookId) 
	{
		boolean result = true;
		
		Dao<Fav, String> dao = dbHelp.getFavDao();
		
		Fav newFav = new Fav();
		newFav.setFacebookId(facebookId);
		newFav.setFav(true);
		
		try {
			// Only an exception counts as failure; the inserted row count is not checked.
			dao.create(newFav);
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	@Override
	public boolean deleteFav(String facebookId) 
	{
		boolean result = true;

		Dao<Fav, String> dao = dbHelp.getFavDao();

		try {
			DeleteBuilder<Fav, String> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("FACEBOOK_ID", facebookId);
			// Returns true even when no favorite matched, because the deleted row count is
			// ignored.
			dao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public List<Fav> getFav(String facebookId) throws SQLException 
	{
		List<Fav> result = null;
		
		Dao<Fav, String> dao = dbHelp.getFavDao();
		
		QueryBuilder<Fav, String> qb = dao.queryBuilder();
		qb.where()
		.eq("FACEBOOK_ID", facebookId);
		// An empty list means this id is not a favorite.
		result = dao.query(qb.prepare());
		
		return result;
	}

	@Override
	public List<Fav> getAllFavs() throws SQLException 
	{
		List<Fav> result = null;
		Dao<Fav, String> dao = dbHelp.getFavDao();
		
		QueryBuilder<Fav, String> qb = dao.queryBuilder();
		result = dao.query(qb.prepare());
		
		return result;
	}
	
}
