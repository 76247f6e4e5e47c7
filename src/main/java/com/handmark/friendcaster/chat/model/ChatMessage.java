/*
 * A row of the MESSAGES table, mapped by ORMLite. Each columnName, not the Java field name, fixes
 * the column. Renaming a field therefore leaves the schema alone, but changing a columnName only
 * reaches existing databases when DatabaseHelper.onUpgrade rebuilds the tables.
 */
package com.handmark.friendcaster.chat.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A chat message sent or received by the current user.
 */
@DatabaseTable(tableName = "MESSAGES")
public class ChatMessage {
	/**
	 * Generated by the database on insert, so a new object holds 0 until it is created through the
	 * DAO.
	 */
	@DatabaseField(generatedId = true, columnName = "ID")
	private int id;
	@DatabaseField(columnName = "CURRENT_FACEBOOK_ID")
	private String currentFacebookId;
	/**
	 * Each side of the message is stored twice, as a chat id and as a Facebook id. User.getId
	 * shows how a Facebook id is derived from a chat JID.
	 */
	@DatabaseField(columnName = "FROM_CHAT_ID")
	private String fromChatId;
	@DatabaseField(columnName = "FROM_FACEBOOK_ID")
	private String fromFacebookId;
	@DatabaseField(columnName = "TO_CHAT_ID")
	private String toChatId;
	@DatabaseField(columnName = "TO_FACEBOOK_ID")
	private String toFacebookId;
	@DatabaseField(columnName = "MESSAGE_TEXT")
	private String messageText;
	/**
	 * StringFormatHelper.FormatDateString turns this into the text shown under the message, and
	 * gives "" when it is null.
	 */
	@DatabaseField(columnName = "DATE_MESSAGED")
	private Date dateMessaged;
	/**
	 * Stored in the IS_READ column, and false for a newly built message until setRead changes it.
	 */
	@DatabaseField(columnName = "IS_READ")
	private boolean read;

	public void setCurrentFacebookId(String currentFacebookId) {
		this.currentFacebookId = currentFacebookId;
	}

	public String getFromChatId() {
		return fromChatId;
	}

	public void setFromChatId(String fromChatId) {
		this.fromChatId = fromChatId;
	}

	public String getFromFacebookId() {
		return fromFacebookId;
	}

	public void setFromFacebookId(String fromFacebookId) {
		this.fromFacebookId = fromFacebookId;
	}

	public void setToChatId(String toChatId) {
		this.toChatId = toChatId;
	}

	public String getToFacebookId() {
		return toFacebookId;
	}

	public void setToFacebookId(String toFacebookId) {
		this.toFacebookId = toFacebookId;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public Date getDateMessaged() {
		return dateMessaged;
	}

	public void setDateMessaged(Date dateMessaged) {
		this.dateMessaged = dateMessaged;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
