// Stand-in of the easemob chat SDK: the chat manager; conversations and messages are kept in memory.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final Map<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private final List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	private String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	/** Refuses empty credentials; another user than the last one starts with no conversations. */
	public void login(String username, String password, EMCallBack callback) {
		// Any non-empty password is accepted and the callback runs at once on the calling thread.
		// The real SDK instead checks the credentials with its server before answering.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			callback.onError(-1, "用户名或密码为空");
			return;
		}
		if (!username.equals(currentUser))
			conversations.clear();
		currentUser = username;
		for (ConnectionListener listener : listeners)
			listener.onConnected();
		callback.onSuccess();
	}

	public void logout() {
		currentUser = null;
		conversations.clear();
	}

	public void addConnectionListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	/** Stores the message in the conversation with its receiver. */
	public void sendMessage(EMMessage msg) throws EaseMobException {
		msg.setFrom(currentUser);
		getConversation(msg.getTo()).addMessage(msg);
	}

	/** Stores a message that arrived from its sender and sends the new-message broadcast. */
	public void receiveMessage(Context context, EMMessage msg) {
		getConversation(msg.getFrom()).addMessage(msg);
		Intent intent = new Intent(getNewMessageBroadcastAction());
		intent.putExtra("msgid", msg.getMsgId());
		intent.putExtra("from", msg.getFrom());
		context.sendOrderedBroadcast(intent, null);
	}

	public EMConversation getConversation(String username) {
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation(username);
			conversations.put(username, conversation);
		}
		return conversation;
	}

	public Map<String, EMConversation> getAllConversations() {
		return conversations;
	}

	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : conversations.values()) {
			EMMessage msg = conversation.getMessage(msgId);
			if (msg != null)
				return msg;
		}
		return null;
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : conversations.values())
			count += conversation.getUnreadMsgCount();
		return count;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg";
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg";
	}
}
