package com.handmark.friendcaster.chat.repository;

import com.handmark.friendcaster.chat.model.ChatMessage;
import com.handmark.friendcaster.chat.model.Fav;

import java.sql.SQLException;
import java.util.List;

/**
 * Interface showing functions that may be used to store chat info
 * 
 *
 */
public interface IChatRepository 
{
	/**
	 * Returns false if the store rejects the row or inserts other than one row.
	 */
	public boolean insertMessage(ChatMessage message);

	/**
	 * Delete all messages in the db for a given facebookId
	 * @param facebookId - facebookId of the user to whom the all send and received messages should be deleted
	 * @return true if deleted successfully, false otherwise
	 */
	public boolean deleteMessages(String facebookId);
	
	/**
	 * Delete all messages currently stored in the database
	 * @return true if deleted successfully, false otherwise
	 */
	public boolean deleteAllMessages();
	
	
	/**
	 * 
	 * @param facebookId
	 * @return list of messages sent to and received by a specific user
	 * @throws SQLException
	 */
	public List<ChatMessage> getMessages(String facebookId) throws SQLException;
	
	/**
	 * Number of unread messages in both directions with this user. It is negative when no store is
	 * available.
	 */
	public int getUnreadCounts(String facebookId) throws SQLException;
	
	/**
	 * Unread messages across all conversations.
	 */
	public List<ChatMessage> getUnreadMessages() throws SQLException;
	
	/**
	 * Marks every message to or from this user as read.
	 */
	public void markAsRead(String facebookId) throws SQLException;
	
	public boolean insertFav(String facebookId);
	
	public boolean deleteFav(String facebookId);
	
	/**
	 * Empty when the user is not a favorite.
	 */
	public List<Fav> getFav(String facebookId) throws SQLException;
	
	public List<Fav> getAllFavs() throws SQLException;

	public boolean deleteAllFavorites();
}
