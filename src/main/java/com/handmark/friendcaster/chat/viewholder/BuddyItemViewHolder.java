/*
 * Caches the child views of one buddy list row. Each getter finds its view by id inside the row
 * view on the first call, stores it, and returns the stored reference on later calls. Several
 * getters can therefore bind a reused row without searching the layout again.
 */
package com.handmark.friendcaster.chat.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.friendcaster.chat.R;

import uk.co.senab.blueNotify.views.TouchWebImageView;

/**
 * View Holder for Buddy List entries
 * 
 *
 */
public class BuddyItemViewHolder
{
	/**
	 * Row view passed to the constructor; every lookup searches only inside it.
	 */
	private View currentView;
	
	private TouchWebImageView profilePic;
	private ImageView statusIndicator;
	private TextView userName;
	private LinearLayout profilePicLayout;
	private TextView unreadCount;
	
	public BuddyItemViewHolder(View view)
	{
		currentView = view;
	}

	public TouchWebImageView getProfilePic()
	{
		// The rounded-corner settings run only when the picture is first found, so later calls
		// return it unchanged.
		if(profilePic == null)
		{
			profilePic = (TouchWebImageView)currentView.findViewById(R.id.profilePic);
			profilePic.setRoundedCorners(true);
			profilePic.setRadiusOfRounded(1);
		}
		return profilePic;
	}

	public ImageView getStatusIndicator() 
	{
		// If the id is missing from the row layout, findViewById returns null, the field stays
		// null and the next call searches again.
		if(statusIndicator == null)
			statusIndicator = (ImageView)currentView.findViewById(R.id.statusIndicator);
		
		return statusIndicator;
	}

	public TextView getUserName() 
	{
		if(userName == null)
			userName = (TextView)currentView.findViewById(R.id.userName);
		return userName;
	}

	public TextView getUnreadCount() 
	{
		if(unreadCount == null)
			unreadCount = (TextView)currentView.findViewById(R.id.unreadCount);
		return unreadCount;
	}
	
	public LinearLayout getProfilePicLayout(){
		if(profilePicLayout == null)
			profilePicLayout = (LinearLayout)currentView.findViewById(R.id.profilePicLayout);
		return profilePicLayout;
	}
}
