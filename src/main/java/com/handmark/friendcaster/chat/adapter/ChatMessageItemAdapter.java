/*
 * Builds the rows of a chat conversation from ChatMessage objects, placing messages sent by the
 * local user in one layout block and messages from anyone else in another. Rows are recycled
 * through a ChatMessageViewHolder in the view tag, so each call first hides and clears both blocks
 * before filling the one that applies. Text size comes from a stored percentage preference, and
 * the colour from setColor drives date text colours and picture corners.
 */
package com.handmark.friendcaster.chat.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.handmark.friendcaster.chat.helper.StringFormatHelper;
import com.handmark.friendcaster.chat.model.ChatMessage;
import com.handmark.friendcaster.chat.model.ThemeConstants;
import com.handmark.friendcaster.chat.viewholder.ChatMessageViewHolder;

import java.util.List;

import uk.co.senab.blueNotify.views.TouchWebImageView;

public class ChatMessageItemAdapter extends ArrayAdapter<ChatMessage> {

	private int resourceId;
	private Context context;
	private List<ChatMessage> messages;
	/**
	 * Id of the local user; a sender id equal to it, ignoring case, marks a message as one's own.
	 */
	private String facebookId;
	/**
	 * Not set by the constructor, so it stays 0 until setColor is called.
	 */
	private int color;
	private float textSize = 14;
	private Facebook facebook;

	public ChatMessageItemAdapter(Context context, int resourceId, List<ChatMessage> objects, Facebook fb, String fbId, SharedPreferences prefs) {
		super(context, resourceId, objects);
		this.context = context;
		this.messages = objects;
		this.resourceId = resourceId;
		this.facebook = fb;
		this.facebookId = fbId;
		// Scales the 14-point base by the textSizePref percentage, defaulting to 100; for example
		// 150 gives 150/100 * 14 = 21. The float cast keeps the division from truncating, so 125
		// gives 17.5 rather than 14.
		this.textSize = (((float)prefs.getInt("textSizePref", 100)/100)) * textSize;
	}
	
	/**
	 * Replaces the scaled size outright, so the preference factor is not applied to this value.
	 */
	public void setTextSize(float size) {
		this.textSize = size; 
	}

	public void setColor(int pref) {
		this.color = pref;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessageViewHolder messageItemViewHolder;
		if (convertView == null) {
			convertView = View.inflate(context, resourceId, null);
			messageItemViewHolder = new ChatMessageViewHolder(convertView);
			convertView.setTag(messageItemViewHolder);
		} else {
			messageItemViewHolder = (ChatMessageViewHolder) convertView.getTag();
		}
		
		ChatMessage thisChatMessage = messages.get(position);
		
		TouchWebImageView myPic = messageItemViewHolder.getMyPic();
		TouchWebImageView theirPic = messageItemViewHolder.getTheirPic();
		TextView message1 = messageItemViewHolder.getMessage1();
			message1.setTextSize(textSize);
		TextView message2 = messageItemViewHolder.getMessage2();
			message2.setTextSize(textSize);
		LinearLayout topContent1 = messageItemViewHolder.getTopContent1();
		RelativeLayout topContent2 = messageItemViewHolder.getTopContent2();
		TextView meSentDate = messageItemViewHolder.getMeSentDate();
		TextView themSentDate = messageItemViewHolder.getThemSentDate();
		
		// A recycled row still shows the last message it held, so pictures, dates, texts and both
		// blocks are reset before this message is drawn.
		theirPic.setVisibility(View.GONE);
		myPic.setVisibility(View.GONE);
		meSentDate.setVisibility(View.GONE);
			meSentDate.setTextColor(ThemeConstants.getTextColor(this.color));
			meSentDate.setShadowLayer(0.1f, 1.0f, 1.0f, ThemeConstants.getTextShadowColor(this.color));
		themSentDate.setVisibility(View.GONE);
			themSentDate.setTextColor(ThemeConstants.getTextColor(this.color));
			themSentDate.setShadowLayer(0.1f, 1.0f, 1.0f, ThemeConstants.getTextShadowColor(this.color));
		message1.setText("");
		message2.setText("");
		topContent1.setVisibility(View.GONE);
		topContent2.setVisibility(View.GONE);
		
		// Colour themes 6 and 21 show square profile pictures
		if(this.color == 6 || this.color == 21) {
			myPic.setRoundedCorners(false);
			theirPic.setRoundedCorners(false);
		} else {
			myPic.setRoundedCorners(true);
			theirPic.setRoundedCorners(true);
		}
		
		// A null message, or one with a null sender id, leaves the row blank after the reset.
		if (thisChatMessage != null) {
			
			if(thisChatMessage.getFromFacebookId() != null && thisChatMessage.getFromFacebookId().equalsIgnoreCase(facebookId)) {
				topContent1.setVisibility(View.VISIBLE);
				myPic.setUrl("https://graph.facebook.com/" + thisChatMessage.getFromFacebookId() + "/picture?type=square", facebook.getAccessToken());
				myPic.setVisibility(View.VISIBLE);
				meSentDate.setVisibility(View.VISIBLE);
				meSentDate.setText(StringFormatHelper.FormatDateString(thisChatMessage.getDateMessaged()));
				// Html.fromHtml renders markup in the message text instead of showing the tags.
				message1.setText(Html.fromHtml(thisChatMessage.getMessageText()));
			}
			// Any other non-null sender is the other party and goes to the second block.
			if(thisChatMessage.getFromFacebookId() != null && !thisChatMessage.getFromFacebookId().equalsIgnoreCase(facebookId)) {
				topContent2.setVisibility(View.VISIBLE);
				theirPic.setUrl("https://graph.facebook.com/" + thisChatMessage.getFromFacebookId() + "/picture?type=square", facebook.getAccessToken());
				theirPic.setVisibility(View.VISIBLE);
				themSentDate.setVisibility(View.VISIBLE);
				themSentDate.setText(StringFormatHelper.FormatDateString(thisChatMessage.getDateMessaged()));
				message2.setText(Html.fromHtml(thisChatMessage.getMessageText()));
			}
		}

		return convertView;
	}

}
