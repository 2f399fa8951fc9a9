/*
 * Shows and sends the text messages of one Easemob conversation. onCreate looks up the
 * conversation by the "id" extra and backs an ArrayAdapter with the list getAllMessages returns;
 * after a send or a receipt the code only calls notifyDataSetChanged. While the screen is resumed,
 * a receiver for the new-message broadcast marks this conversation read and redraws, and onPause
 * unregisters it, so registration in onResume and unregistration in onPause must stay paired.
 */
package com.quanozo.common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.quanozo.masses.R;

/**
 * Text chat with one contact: extra "id" is the contact's chat user name (uid), "nickName" the title.
 */
public class ChatActivity extends ActivityBase {
	private EMConversation conversation;
	private ArrayAdapter<EMMessage> adapter;
	private EditText et_sendmessage;

	// Ordered before ActivityMain's receiver (priority 3), so its badge already sees this chat read.
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about other senders are ignored; the conversation's user name came from
			// the "id" extra.
			if (conversation.getUserName().equals(intent.getStringExtra("from"))) {
				// The user is looking at this chat, so its new message counts as read at once.
				conversation.resetUnreadMsgCount();
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		String id = getIntent().getStringExtra("id");
		String nickName = getIntent().getStringExtra("nickName");
		// Falls back to the raw id when nickName is null or empty.
		setTitle(TextUtils.isEmpty(nickName) ? id : nickName);
		conversation = EMChatManager.getInstance().getConversation(id);
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		adapter = new ArrayAdapter<EMMessage>(this, android.R.layout.simple_list_item_1,
				conversation.getAllMessages()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				EMMessage message = getItem(position);
				// Assumes each message holds a TextMessageBody, the only kind sendText creates.
				view.setText(((TextMessageBody) message.getBody()).getMessage());
				// Outgoing messages align right and received ones left, each centred vertically.
				view.setGravity(Gravity.CENTER_VERTICAL | (message.direct == EMMessage.Direct.SEND
						? Gravity.RIGHT : Gravity.LEFT));
				return view;
			}
		};
		((ListView) findViewById(R.id.lv_chat_messages)).setAdapter(adapter);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
	}

	private void sendText() {
		// Trimmed first, so input made only of whitespace counts as empty and sends nothing.
		String text = et_sendmessage.getText().toString().trim();
		if (TextUtils.isEmpty(text))
			return;
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		// Addresses the message to this conversation's user name.
		message.setReceipt(conversation.getUserName());
		try {
			EMChatManager.getInstance().sendMessage(message);
		} catch (EaseMobException e) {
			// On failure the input keeps its text so the user can try again, and the list is not
			// redrawn.
			Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// Reached only after a successful send: clears the input and redraws the list.
		et_sendmessage.setText("");
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Messages that arrived while the screen was paused are marked read on return.
		conversation.resetUnreadMsgCount();
		adapter.notifyDataSetChanged();
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Priority orders receivers only for an ordered broadcast, and a higher value runs first.
		filter.setPriority(5);
		registerReceiver(msgReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(msgReceiver);
	}
}
