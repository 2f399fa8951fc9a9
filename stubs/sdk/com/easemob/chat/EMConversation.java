// Stand-in of the easemob chat SDK: the messages exchanged with one user, kept in memory.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String username;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unreadMsgCount;

	EMConversation(String username) {
		this.username = username;
	}

	public String getUserName() {
		return username;
	}

	/** A message already held (same id) is not added twice; a received one counts as unread. */
	public void addMessage(EMMessage msg) {
		if (getMessage(msg.getMsgId()) != null)
			return;
		messages.add(msg);
		if (msg.direct == EMMessage.Direct.RECEIVE)
			unreadMsgCount++;
	}

	public EMMessage getMessage(String msgId) {
		for (EMMessage msg : messages)
			if (msg.getMsgId().equals(msgId))
				return msg;
		return null;
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public int getMsgCount() {
		return messages.size();
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void resetUnreadMsgCount() {
		unreadMsgCount = 0;
	}
}
