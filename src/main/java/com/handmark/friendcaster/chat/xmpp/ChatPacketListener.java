/*
 * Turns each incoming chat packet that has a body into a stored, unread ChatMessage. Only when the
 * repository accepts the message does it post a notice to the incoming-message Handler. The
 * notice's Bundle carries HEADER (the sender's roster name, or empty), DETAIL (the text) and ID
 * (the sender id from User.getId). setRoster must be called before any packet with a body arrives,
 * because the roster is read for every stored message.
 */
package com.handmark.friendcaster.chat.xmpp;

import android.os.Bundle;
import android.os.Handler;

import com.handmark.friendcaster.chat.model.ChatMessage;
import com.handmark.friendcaster.chat.model.User;
import com.handmark.friendcaster.chat.repository.IChatRepository;

import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class ChatPacketListener implements PacketListener {
	private Handler incomingMessage;
	private IChatRepository chatRepo;

	private Roster roster;

	public ChatPacketListener(Handler handler, IChatRepository repository) {
		this.incomingMessage = handler;
		this.chatRepo = repository;
	}

	public void setRoster(Roster roster) {
		this.roster = roster;
	}

	@Override
	public void processPacket(Packet packet) {
		// The cast depends on the listener being registered with a filter that lets only Message
		// packets through.
		Message message = (Message) packet;
		// Packets without a body are dropped: nothing is stored and nothing is posted.
		if (message.getBody() != null) {
			ChatMessage cm = new ChatMessage();
			cm.setCurrentFacebookId(User.getId(message.getTo()));
			cm.setFromChatId(message.getFrom());
			cm.setFromFacebookId(User.getId(message.getFrom()));
			cm.setToChatId(message.getTo());
			cm.setToFacebookId(User.getId(message.getTo()));
			cm.setRead(false);
			cm.setMessageText(message.getBody());
			cm.setDateMessaged(new Date());
			if (chatRepo.insertMessage(cm)) {
				android.os.Message msg = incomingMessage.obtainMessage();
				Bundle data = new Bundle();
				data.putString("HEADER", "");
				// The sender's full address is cut to its bare form before the compare, so
				// "a@host/res" matches the entry "a@host". If several entries match, the last one
				// gives the name.
				for (RosterEntry r : roster.getEntries()) {
					if (r.getUser().equalsIgnoreCase(StringUtils.parseBareAddress(cm.getFromChatId()))) {
						data.putString("HEADER", r.getName());
					}

				}
				data.putString("DETAIL", cm.getMessageText());
				data.putString("ID", cm.getFromFacebookId());
				msg.setData(data);
				incomingMessage.sendMessage(msg);
			}
		}
	}
}
