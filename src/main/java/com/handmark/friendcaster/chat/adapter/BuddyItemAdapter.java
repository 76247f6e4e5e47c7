/*
 * Fills a list of chat buddies, one row per User, reusing row views through a BuddyItemViewHolder
 * kept in each view's tag. Each row gets the user's square Graph API picture, an unread badge, the
 * name in the theme text colour, a green, yellow or red presence dot and a background picked by
 * favourite flag and theme. The theme colour starts at 2 and can be changed with setColor.
 */
package com.handmark.friendcaster.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.handmark.friendcaster.chat.R;
import com.handmark.friendcaster.chat.model.ChatConstants;
import com.handmark.friendcaster.chat.model.ThemeConstants;
import com.handmark.friendcaster.chat.model.User;
import com.handmark.friendcaster.chat.viewholder.BuddyItemViewHolder;

import java.util.List;

import uk.co.senab.blueNotify.views.TouchWebImageView;

public class BuddyItemAdapter extends ArrayAdapter<User> {

	private int resourceId;
	private Context context;
	private Facebook facebook;
	private int color;

	/**
	 * Keeps the Facebook session so its access token is sent with each profile-picture request.
	 */
	public BuddyItemAdapter(Context context, int resourceId,
			List<User> objects, Facebook fb) {
		super(context, resourceId, objects);
		this.context = context;
		this.resourceId = resourceId;
		this.facebook = fb;
		this.setColor(2);
	}

	/**
	 * Only stores the value; rows already on screen keep their old colours until getView runs for
	 * them again.
	 */
	public void setColor(int pref) {
		this.color = pref;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BuddyItemViewHolder buddyItemViewHolder;
		// A new row is inflated and gets its holder once; recycled rows reuse the holder from the
		// tag, so child views are not looked up again.
		if (convertView == null) {
			convertView = View.inflate(this.context, resourceId, null);
			buddyItemViewHolder = new BuddyItemViewHolder(convertView);
			convertView.setTag(buddyItemViewHolder);
		} else {
			buddyItemViewHolder = (BuddyItemViewHolder) convertView.getTag();
		}
		User thisUser = getItem(position);		
		
		TouchWebImageView profilePic = buddyItemViewHolder.getProfilePic();
		TextView userName = buddyItemViewHolder.getUserName();
		TextView unread = buddyItemViewHolder.getUnreadCount();
		ImageView statusIndicator = buddyItemViewHolder.getStatusIndicator();
		LinearLayout profilePicLayout = buddyItemViewHolder.getProfilePicLayout();

		if (thisUser.getId() != null) {
			profilePic.setUrl("https://graph.facebook.com/"
					+ thisUser.getId() + "/picture?type=square",
					this.facebook.getAccessToken());
			profilePic.setVisibility(View.VISIBLE);
		}
		
		// A zero or negative count hides the badge with INVISIBLE, which keeps its space so the
		// row layout does not shift.
		if (thisUser.getUnreadMessages() > 0) {
			unread.setVisibility(View.VISIBLE);
			unread.setText(String.valueOf(thisUser.getUnreadMessages()));
		} else {
			unread.setVisibility(View.INVISIBLE);
		}
		
		userName.setText(thisUser.getName());
		userName.setTextColor(ThemeConstants.getTextColor(this.color));

		// Green needs an empty status and AVAILABLE presence; a status equal to IDLE gives yellow;
		// anything else, including an empty status with another presence, gives red. getStatus
		// must not return null.
		if (thisUser.getStatus().equalsIgnoreCase("")
				&& thisUser.getPresenceType().equalsIgnoreCase(
						ChatConstants.AVAILABLE_STATUS)) {
			statusIndicator.setImageResource(R.drawable.green);
		} else if (thisUser.getStatus().equalsIgnoreCase(ChatConstants.IDLE_STATUS)) {
			statusIndicator.setImageResource(R.drawable.yellow);
		} else {
			statusIndicator.setImageResource(R.drawable.red);
		}

		if (thisUser.isFavorite() != true) {
			profilePicLayout
					.setBackgroundResource(ThemeConstants.getUserBg(this.color));
		} else {
			profilePicLayout
					.setBackgroundResource(ThemeConstants.getUserFavBg(this.color));
		}

		return convertView;
	}

}
