/*
 * Fragment that shows one conversation with a message list, a text box and a send button.
 * newInstance stores the current user's id, the chatted user and the chat binder before the
 * fragment is attached. onCreate then fetches the application object and default preferences, and
 * onCreateView finds the views. getMessages builds the list adapter on its first call and refills
 * it after that. onClick passes typed text to the binder and disables the button until messageSent
 * clears the box and enables it again, while initTheme and initPrefs restyle whichever views and
 * adapter already exist.
 */
package com.handmark.friendcaster.chat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.friendcaster.chat.adapter.ChatMessageItemAdapter;
import com.handmark.friendcaster.chat.binder.ChatBinder;
import com.handmark.friendcaster.chat.model.ChatMessage;
import com.handmark.friendcaster.chat.model.ThemeConstants;
import com.handmark.friendcaster.chat.model.User;

import java.util.List;

/**
 * Chat Fragment.
 */
public class ChatFragment extends SherlockFragment implements View.OnClickListener {
	private ChatBinder chatSvc = null;
	private RelativeLayout chatLayout;
	private ListView messageList;
	private EditText messageTxt;
	private Button sendMessage;
	private User curUser;
	private ChatMessageItemAdapter chatAdapter;
	private SharedPreferences chatPrefs;
	/**
	 * -1 means no theme yet; initTheme stores the value so that views and an adapter created later
	 * can still apply it.
	 */
	private int color = -1;
	private String me;
	private FriendCasterChat app;
	
	/**
	 * Returns an instance of this fragment.
	 * @param chattingUser - the user being chatted with
	 * @param myId - the id of the current user
	 * @param chatSvc - the chat binder
	 * @return the new fragment
	 */
	public static ChatFragment newInstance(final User chattingUser, final String myId, final ChatBinder chatSvc) {
		ChatFragment chat = new ChatFragment();
		
		// save the important chat state objects
		chat.setMyId(myId);
		chat.setCurChattingUser(chattingUser);
		chat.setChatBinder(chatSvc);
		
		return chat;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FriendCasterChat) getActivity().getApplication();
		chatPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chat, container, false);
		
		// save off the chat view
		chatLayout = (RelativeLayout) v.findViewById(R.id.chat);
		
		// save off the listview
		messageList = (ListView) v.findViewById(R.id.messageList);
		
		// save off the edit box
		messageTxt = (EditText) v.findViewById(R.id.messageBox);
		
		// save off the button
		sendMessage = (Button) v.findViewById(R.id.submitMessage);
		sendMessage.setOnClickListener(this);
		
		// Applies a theme that initTheme recorded before the views were inflated.
		if (color != -1)
			initTheme(color);
		
		return v;
	}

	/**
	 * Sets the chat service
	 */
	
	public void setChatBinder(final ChatBinder chatSvc) {
		this.chatSvc = chatSvc;
	}
	
	public void setCurChattingUser(final User chatInfo) {
		this.curUser = chatInfo;
	}
	
	/**
	 * Invoked when the theme changes.
	 * @param color
	 */
	public void initTheme(final int color) {
		this.color = color;
		// Each target may still be null when this runs before onCreateView or before the first
		// getMessages; the stored color reaches them when they are created.
		if (chatLayout != null) {
			chatLayout.setBackgroundResource(ThemeConstants.getBackground(color));
		}
		if (sendMessage != null) {
			sendMessage.setBackgroundResource(ThemeConstants.getButton(color));
			sendMessage.invalidate();
		}
		if (chatAdapter != null) {
			chatAdapter.setColor(color);
		}
	}

	public void initPrefs() {
		// Does nothing until the first getMessages has created the adapter.
		if (chatAdapter != null) {
			// The preference is a percentage of a 14-point base, so 150 gives 1.5 * 14 = 21.
			float textSize = (chatPrefs.getInt("textSizePref", 100)/100f)*14f;
			chatAdapter.setTextSize(textSize);
			messageList.invalidateViews();
		}
	}
	
	public void getMessages(final List<ChatMessage> result) {
        // populate messages
        if (result != null) {
            // Later loads clear and refill the same adapter, so the list keeps one adapter; the
            // first load creates it from result with the stored color and user id.
            if (chatAdapter != null) {
                chatAdapter.clear();
                for (final ChatMessage m : result) {
                    chatAdapter.add(m);
                }
                
                chatAdapter.notifyDataSetChanged();
            }
            else {
            	chatAdapter = new ChatMessageItemAdapter(getActivity(), R.layout.chat_item, result, app.getFacebook(), me, chatPrefs);
            	chatAdapter.setColor(color);
            	messageList.setAdapter(chatAdapter);
            	// Always-scroll transcript mode keeps the newest messages in view when the data
            	// changes.
            	messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
            System.gc();
        }
        
	}

	public void messageSent() {
    	messageTxt.setText("");
		sendMessage.setEnabled(true);
	}
	
	public void setMyId(final String currentId) {
		this.me = currentId;
	}

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.submitMessage:
                final String message = messageTxt.getText().toString();
                // Empty or whitespace-only text is not sent; the button stays disabled until
                // messageSent enables it again.
                if (!message.trim().equalsIgnoreCase("")) {
                	sendMessage.setEnabled(false);
                	chatSvc.sendMessage(curUser.getEntry().getUser(), message);
                }
                break;
            default:
            	break;
        }
    }

	/**
	 * Throws NullPointerException if no chatting user was set.
	 */
	public String getFragmentTitle() {
		return curUser.getName();
	}

	public User getChattingUser() {
		return curUser;
	}

	public void requestEditTextFocus() {
		if (messageTxt != null) {
			messageTxt.requestFocus();
		}
	}
}
