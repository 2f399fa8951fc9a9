/*
 * Robolectric tests for chat through EMChatManager: messaging an added doctor, the conversations
 * tab, the unread badge on the home screen, and the contacts tab refreshing. Incoming messages are
 * injected with receive. Both receive and resume idle the main looper so that queued UI updates
 * land before the assertions. DoctorTest's helpers add the doctors, and each add leaves one
 * message in that doctor's conversation.
 */
package com.quanozo.common.doctors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityDoctorDetail;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ChatActivity;
import com.quanozo.masses.R;

import org.junit.Before;
import org.junit.Test;

public class ChatTest extends AppTest {

	@Before
	public void noConversations() {
		// The counts these tests assert (one conversation after one added doctor) are taken after
		// this logout has run.
		EMChatManager.getInstance().logout();
	}

	/** The activity goes to the background and comes back, as when the screen above it closes. */
	private static void resume(Activity activity) {
		// Pausing and then resuming makes the activity run its resume work again; the badge test
		// relies on this to clear the badge.
		new Instrumentation().callActivityOnPause(activity);
		new Instrumentation().callActivityOnResume(activity);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView conversations(ActivityMain main) {
		click(main, R.id.myNews);
		waitFor(() -> main.findViewById(R.id.lv_conversation_history) != null);
		return (ListView) main.findViewById(R.id.lv_conversation_history);
	}

	private static String rowText(ListView list, int position, int id) {
		// A new row is built with no recycled view, so it reflects the adapter's current data.
		View row = list.getAdapter().getView(position, null, list);
		TextView view = (TextView) row.findViewById(id);
		// Hidden text reads as empty, so a hidden unread count compares equal to "".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static void receive(String from, String text) {
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.setFrom(from);
		message.addBody(new TextMessageBody(text));
		// The message is delivered through the manager's receive path, as an arriving message
		// would be.
		EMChatManager.getInstance().receiveMessage(app(), message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chatWithContactAndConversationsTab() throws Exception {
		ActivityMain main = login();
		DoctorTest.addDoctor(main, 801);
		ActivityDoctorDetail detail = DoctorTest.openFromContacts(main, 1);
		click(detail, R.id.btn_add_doctor);
		ChatActivity chat = next(detail, ChatActivity.class);
		ListView messages = (ListView) chat.findViewById(R.id.lv_chat_messages);
		// The one message already present is the one left when the doctor was added.
		assertEquals(1, messages.getCount());
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("医生您好");
		click(chat, R.id.btn_send);
		assertEquals(2, messages.getCount());
		assertEquals("医生您好", ((TextView) messages.getAdapter().getView(1, null, messages)).getText().toString());
		// Sending a message clears the input field.
		assertEquals("", text(chat, R.id.et_sendmessage));
		ListView list = conversations(main);
		assertEquals(1, list.getCount());
		assertEquals("张明", rowText(list, 0, R.id.tv_chat_nick));
		assertEquals("医生您好", rowText(list, 0, R.id.tv_chat_last));
		list.performItemClick(null, 0, 0);
		assertEquals(2, ((ListView) next(main, ChatActivity.class).findViewById(R.id.lv_chat_messages)).getCount());
	}

	@Test
	public void arrivingMessageRaisesBadgeAndOpeningChatClearsIt() throws Exception {
		ActivityMain main = login();
		DoctorTest.addDoctor(main, 801);
		ListView list = conversations(main);
		assertEquals(1, list.getCount());
		receive("802", "您好");
		// A message from an unknown sender opens a second conversation, which is listed first.
		assertEquals(2, list.getCount());
		assertEquals("802", rowText(list, 0, R.id.tv_chat_nick));
		assertEquals("您好", rowText(list, 0, R.id.tv_chat_last));
		assertEquals("1", rowText(list, 0, R.id.unread_msg_number));
		assertEquals("1", text(main, R.id.tv_dot_message));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_dot_message).getVisibility());
		list.performItemClick(null, 0, 0);
		ChatActivity chat = next(main, ChatActivity.class);
		// Opening the chat and then returning to the home screen clears both the home badge and
		// the row's unread count.
		resume(main);
		assertEquals(View.GONE, main.findViewById(R.id.tv_dot_message).getVisibility());
		assertEquals("", rowText(list, 0, R.id.unread_msg_number));
		receive("802", "请按时服药");
		// While the chat with 802 is open, its new messages raise no badge and appear in the chat
		// instead.
		assertEquals(View.GONE, main.findViewById(R.id.tv_dot_message).getVisibility());
		assertEquals(2, ((ListView) chat.findViewById(R.id.lv_chat_messages)).getCount());
		receive("801", "明天复查");
		// A message from another conversation raises the badge again.
		assertEquals("1", text(main, R.id.tv_dot_message));
	}

	@Test
	public void contactsTabRefreshesWhenADoctorIsAdded() throws Exception {
		ActivityMain main = login();
		ListView list = DoctorTest.contacts(main);
		assertTrue(waitFor(() -> list.getCount() == 1));
		DoctorTest.addDoctor(main, 802);
		assertTrue(waitFor(() -> list.getCount() == 2));
		// The same ListView stays in place; only its contents are refreshed.
		assertEquals(main.findViewById(R.id.list), list);
	}
}
