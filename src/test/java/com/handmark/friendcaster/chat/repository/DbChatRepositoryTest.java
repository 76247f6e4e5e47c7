package com.handmark.friendcaster.chat.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.handmark.friendcaster.chat.database.DatabaseHelper;
import com.handmark.friendcaster.chat.model.ChatMessage;

import java.sql.SQLException;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbChatRepositoryTest {
	private final DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
	private final DbChatRepository repo = new DbChatRepository(helper);

	/**
	 * Inserts a message between two ids whose text names both ends.
	 */
	private void insert(String from, String to, boolean read) {
		ChatMessage m = new ChatMessage();
		m.setFromFacebookId(from);
		m.setToFacebookId(to);
		m.setMessageText(from + " to " + to);
		m.setDateMessaged(new Date());
		m.setRead(read);
		assertTrue(repo.insertMessage(m));
	}

	@Test
	public void keepsConversationsApartAndCountsUnread() throws Exception {
		insert("1001", "2002", true);
		insert("2002", "1001", false);
		insert("2002", "1001", false);
		insert("3003", "1001", false);

		// A conversation is found by the other party's id in both directions: 3 with 2002, leaving
		// out 3003's.
		assertEquals(3, repo.getMessages("2002").size());
		// Only the two unread messages from 2002 count; the one sent to 2002 is read.
		assertEquals(2, repo.getUnreadCounts("2002"));

		// Marking as read touches only this conversation, so 3003 keeps its one unread.
		repo.markAsRead("2002");
		assertEquals(0, repo.getUnreadCounts("2002"));
		assertEquals(1, repo.getUnreadCounts("3003"));
		assertEquals("3003", repo.getUnreadMessages().get(0).getFromFacebookId());
		assertEquals(1, repo.getUnreadMessages().size());

		// Deleting one conversation leaves the others.
		assertTrue(repo.deleteMessages("2002"));
		assertEquals(0, repo.getMessages("2002").size());
		assertEquals(1, repo.getMessages("3003").size());

		assertTrue(repo.deleteAllMessages());
		assertEquals(0, repo.getUnreadMessages().size());
	}

	@Test
	public void addsAndRemovesFavourites() throws Exception {
		assertTrue(repo.insertFav("2002"));
		assertTrue(repo.insertFav("3003"));
		assertEquals("2002", repo.getFav("2002").get(0).getFacebookId());

		assertTrue(repo.deleteFav("2002"));
		assertEquals(0, repo.getFav("2002").size());
		assertEquals(1, repo.getAllFavs().size());

		assertTrue(repo.deleteAllFavorites());
		assertEquals(0, repo.getAllFavs().size());
	}

	@Test
	public void failingDatabaseIsReported() throws Exception {
		// With both tables gone, every query fails. Inserting reports false, while the favourite
		// reads throw SQLException.
		helper.getMessageDao().executeRaw("DROP TABLE MESSAGES");
		helper.getFavDao().executeRaw("DROP TABLE FAVS");

		ChatMessage m = new ChatMessage();
		m.setMessageText("lost");
		assertFalse(repo.insertMessage(m));
		assertThrows(SQLException.class, () -> repo.getAllFavs());
		assertThrows(SQLException.class, () -> repo.getFav("2002"));
	}
}
