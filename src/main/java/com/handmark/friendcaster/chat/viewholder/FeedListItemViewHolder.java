/*
 * Caches the picture, status indicator and name views of one feed list row. Each getter finds its
 * view by id on the first request and reuses it on later calls.
 */
package com.handmark.friendcaster.chat.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.friendcaster.chat.R;

import uk.co.senab.blueNotify.views.TouchWebImageView;

public class FeedListItemViewHolder 
{
	private View currentView;
	
	private TouchWebImageView profilePic;
	private ImageView statusIndicator;
	private TextView userName;
	
	public FeedListItemViewHolder(View view)
	{
		currentView = view;
	}

	public TouchWebImageView getProfilePic()
	{
		// Rounded corners are turned on only when the picture is first found, so later calls skip
		// the setup.
		if(profilePic == null)
		{
			profilePic = (TouchWebImageView)currentView.findViewById(R.id.profilePic);
			profilePic.setRoundedCorners(true);
		}
		return profilePic;
	}

	public ImageView getStatusIndicator() 
	{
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

}
