/*
 * Caches the child views of one chat message row: two picture views, two content containers, two
 * message texts and two sent-date texts. Each getter searches the row view by id on its first call
 * and returns the stored reference afterwards. The holder exposes both sets and does not itself
 * show or hide either one.
 */
package com.handmark.friendcaster.chat.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.friendcaster.chat.R;

import uk.co.senab.blueNotify.views.TouchWebImageView;

/**
 * View Holder for Chat message list entries
 * 
 *
 */
public class ChatMessageViewHolder
{
	/**
	 * Row view passed to the constructor; every getter searches only inside it.
	 */
	private View currentView;
	
	private TouchWebImageView myPic;
	private TouchWebImageView theirPic;
	private LinearLayout topContent1;
	private RelativeLayout topContent2;
	private TextView message1;
	private TextView message2;
	private TextView meSentDate;
	private TextView themSentDate;
	
	
	public ChatMessageViewHolder(View view)
	{
		currentView = view;
	}

	public TouchWebImageView getMyPic() 
	{
		// The cast assumes the view under R.id.myPic is a TouchWebImageView; any other type throws
		// ClassCastException here.
		if(myPic == null)
		{
			myPic = (TouchWebImageView)currentView.findViewById(R.id.myPic);
			myPic.setRoundedCorners(true);
		}
		return myPic;
	}

	public LinearLayout getTopContent1() 
	{
		if(topContent1 == null)
			topContent1 = (LinearLayout)currentView.findViewById(R.id.topContent1);
		return topContent1;
	}

	public RelativeLayout getTopContent2() 
	{
		if(topContent2 == null)
			topContent2 = (RelativeLayout)currentView.findViewById(R.id.topContent2);
		return topContent2;
	}

	public TouchWebImageView getTheirPic() {
		// As with myPic, rounded corners are set once at first lookup. No radius call is made
		// here, unlike the buddy list picture.
		if(theirPic == null)
		{
			theirPic = (TouchWebImageView)currentView.findViewById(R.id.theirPic);
			theirPic.setRoundedCorners(true);
		}
		return theirPic;
	}

	public TextView getMessage1() 
	{
		if(message1 == null)
			message1 = (TextView)currentView.findViewById(R.id.messageText1);
		return message1;
	}

	public TextView getMessage2() 
	{
		if(message2 == null)
			message2 = (TextView)currentView.findViewById(R.id.messageText2);
		return message2;
	}

	public TextView getMeSentDate() 
	{
		if(meSentDate == null)
			meSentDate = (TextView)currentView.findViewById(R.id.meSentDate);
		
		return meSentDate;
	}

	public TextView getThemSentDate() 
	{
		if(themSentDate == null)
			themSentDate = (TextView)currentView.findViewById(R.id.themSentDate);
		
		return themSentDate;
	}
}
