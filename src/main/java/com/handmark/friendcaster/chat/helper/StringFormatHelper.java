package com.handmark.friendcaster.chat.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringFormatHelper {

	/**
	 * @return the date a message was sent, as shown under it
	 */
	public static String FormatDateString(Date date) {
		return date == null ? "" : new SimpleDateFormat("MMM d, h:mm a").format(date);
	}
}
