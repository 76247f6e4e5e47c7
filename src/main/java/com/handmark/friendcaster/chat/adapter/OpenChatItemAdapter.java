/*
 * Fills a list of users with open chats, showing each one's name and square Graph API profile
 * picture, loaded with the session's access token.
 */
package com.handmark.friendcaster.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.handmark.friendcaster.chat.R;
import com.handmark.friendcaster.chat.model.User;

import java.util.List;

import uk.co.senab.blueNotify.views.TouchWebImageView;

public class OpenChatItemAdapter extends ArrayAdapter<User> {
	private Context context;
	private Facebook facebook;
	private int resourceId;
	private List<User> users;

	public OpenChatItemAdapter(Context context, int resourceId, List<User> data, Facebook fb) {
		super(context, resourceId, data);
		this.context = context;
		this.users = data;
		this.resourceId = resourceId;
		this.facebook = fb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No holder is kept here, so the picture and name views are looked up with findViewById on
		// every call.
		if (convertView == null) {
			convertView = View.inflate(this.context, resourceId, null);
		}
		// Reads the list given to the constructor, the same one passed to the ArrayAdapter.
		User u = users.get(position);
		TouchWebImageView userPic = (TouchWebImageView) convertView.findViewById(R.id.userPic);
		TextView name = (TextView) convertView.findViewById(R.id.nameText);

		if (u != null) {
			userPic.setUrl("https://graph.facebook.com/" + u.getId() + "/picture?type=square",
					this.facebook.getAccessToken());
			name.setText(u.getName());
		}

		return convertView;
	}
}
