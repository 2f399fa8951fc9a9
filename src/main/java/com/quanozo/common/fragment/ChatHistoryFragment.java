/*
 * Lists chat conversations in a tab. refresh rebuilds the conversations list from Easemob, keeping
 * only conversations that hold messages and sorting them by the time of their last message. The
 * adapter is backed by that same list, so notifying it is enough to redraw. Tapping a row opens
 * ChatActivity with the conversation's user name and the nick found in the application's contact
 * map.
 */
package com.quanozo.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.TextMessageBody;
import com.quanozo.common.activity.ChatActivity;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.User;
import com.quanozo.masses.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Tab 消息: the conversations that hold messages, newest first, with the last text and unread count.
 */
public class ChatHistoryFragment extends FragmentBase {
	/**
	 * Shared with the adapter, which reads it directly, so it is cleared and refilled in place and
	 * never replaced.
	 */
	private final List<EMConversation> conversations = new ArrayList<EMConversation>();
	private ConversationAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = (ListView) inflater.inflate(R.layout.fragment_conversation_history,
				container, false);
		adapter = new ConversationAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List and rows line up by position because the adapter is backed by this same
				// list.
				String username = conversations.get(position).getUserName();
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("id", username);
				// Falls back to the user name when the contact is unknown or has no nick.
				intent.putExtra("nickName", nickOf(username));
				startActivity(intent);
			}
		});
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	/** Reloads the conversations; before the view exists only the list is rebuilt. */
	public void refresh() {
		conversations.clear();
		// Only conversations with at least one message are kept; the comparator and the rows rely
		// on this when they call getLastMessage.
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values())
			if (conversation.getMsgCount() > 0)
				conversations.add(conversation);
		Collections.sort(conversations, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation lhs, EMConversation rhs) {
				// The arguments are swapped for descending order, so a last message at time 2000
				// sorts before one at 1000.
				return Long.compare(rhs.getLastMessage().getMsgTime(), lhs.getLastMessage().getMsgTime());
			}
		});
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private String nickOf(String username) {
		User user = HaoyishengApplication.getInstance().getContactList().get(username);
		// Looks up a chat user name in a map keyed by uid; the two match because the chat user
		// name is the uid (see HaoyishengApplication.getUserName).
		return user == null || TextUtils.isEmpty(user.getNick()) ? username : user.getNick();
	}

	private class ConversationAdapter extends ArrayAdapter<EMConversation> {
		ConversationAdapter(Context context) {
			// Resource 0 because getView inflates its own row; passing conversations makes the
			// adapter read the fragment's list.
			super(context, 0, conversations);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_chat_history, parent, false);
			// As in ChatActivity, the last message body is cast to TextMessageBody, so
			// conversations must hold only text messages.
			EMConversation conversation = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_chat_nick)).setText(nickOf(conversation.getUserName()));
			((TextView) convertView.findViewById(R.id.tv_chat_last)).setText(
					((TextMessageBody) conversation.getLastMessage().getBody()).getMessage());
			TextView unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
			int count = conversation.getUnreadMsgCount();
			unread.setText(String.valueOf(count));
			// The badge is hidden at zero, so read conversations show no number.
			unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
