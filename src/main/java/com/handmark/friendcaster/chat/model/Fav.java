/*
 * A row of the FAVS table recording whether a buddy is a favourite. The Facebook id is the primary
 * key and is supplied by the caller rather than generated, so each buddy has at most one row.
 */
package com.handmark.friendcaster.chat.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A buddy that the current user marked as a favourite.
 */
@DatabaseTable(tableName = "FAVS")
public class Fav {
	@DatabaseField(id = true, columnName = "FACEBOOK_ID")
	private String facebookId;
	@DatabaseField(columnName = "FAV")
	private boolean fav;

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public void setFav(boolean fav) {
		this.fav = fav;
	}
}
