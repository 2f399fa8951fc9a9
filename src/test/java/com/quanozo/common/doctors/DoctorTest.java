/*
 * Robolectric tests for the doctors feature. They cover adding a doctor by typed code, by QR scan
 * or from a doctor's detail screen, and the contacts tab. They also cover the detail screen's
 * like, chat, follow-up, share and comment actions, and choosing a doctor for an urgent call or a
 * follow-up. The package-level helpers openAdd, typeCode, addDoctor, contacts and openFromContacts
 * are shared with ChatTest. Adds and loads finish asynchronously, so tests wait on
 * HaoyishengApplication's contact list or on view text before asserting.
 */
package com.quanozo.common.doctors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.TextMessageBody;
import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityAddComment;
import com.quanozo.common.activity.ActivityChooseDoctor;
import com.quanozo.common.activity.ActivityDoctorDetail;
import com.quanozo.common.activity.ActivityFollowUpBrief;
import com.quanozo.common.activity.ActivityFollowUpList;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityUrgentCall;
import com.quanozo.common.activity.AddContactActivity;
import com.quanozo.common.activity.ChatActivity;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.User;
import com.quanozo.masses.R;
import com.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DoctorTest extends AppTest {

	@Before
	public void noConversations() {
		EMChatManager.getInstance().logout();
	}

	static AddContactActivity openAdd(ActivityMain main) {
		// The home screen's left header button opens the add-contact screen.
		click(main, R.id.ll_left);
		return next(main, AddContactActivity.class);
	}

	static void typeCode(AddContactActivity add, String code) {
		((EditText) add.findViewById(R.id.edit_note)).setText(code);
		// The search button submits whatever is in the field, including an empty code.
		click(add, R.id.search);
	}

	/** Adds a doctor by code from the home screen; the contact list is rebuilt afterwards. */
	static ActivityDoctorDetail addDoctor(ActivityMain main, int id) {
		AddContactActivity add = openAdd(main);
		typeCode(add, String.valueOf(id));
		// The helper waits for both conditions: the add screen has finished and the contact list
		// holds the new id. The screen that the add screen then started is the doctor's detail.
		assertTrue(waitFor(() -> add.isFinishing() && HaoyishengApplication.ifInContactListById("" + id)));
		return next(add, ActivityDoctorDetail.class);
	}

	/** Opens the contacts tab and returns its list. */
	static ListView contacts(ActivityMain main) {
		click(main, R.id.myConnact);
		// The tab's list may not exist until the tab has loaded, hence the wait; the result of
		// waitFor is not asserted here.
		waitFor(() -> main.findViewById(R.id.list) != null);
		return (ListView) main.findViewById(R.id.list);
	}

	static ActivityDoctorDetail openFromContacts(ActivityMain main, int position) {
		ListView list = contacts(main);
		list.performItemClick(null, position, 0);
		ActivityDoctorDetail detail = next(main, ActivityDoctorDetail.class);
		// The button reads 直接对话 once the detail has loaded the doctor as a contact.
		waitFor(() -> text(detail, R.id.btn_add_doctor).equals("直接对话"));
		return detail;
	}

	@Test
	public void addDoctorByCode() throws Exception {
		ActivityMain main = login();
		AddContactActivity add = openAdd(main);
		typeCode(add, "801");
		assertTrue(waitFor(add::isFinishing));
		assertEquals("添加医生成功", ShadowToast.getTextOfLatestToast());
		ActivityDoctorDetail detail = next(add, ActivityDoctorDetail.class);
		assertTrue(waitFor(() -> HaoyishengApplication.ifInContactListById("801")));
		// Adding a doctor puts a text into that doctor's conversation naming the patient uid and
		// the doctor id, e.g. 患者<uid>添加了医生801的账号.
		assertEquals("患者" + HaoyishengApplication.getInstance().getUid() + "添加了医生801的账号",
				((TextMessageBody) EMChatManager.getInstance().getConversation("801").getLastMessage().getBody()).getMessage());
		// The profile loads after the detail opens, so the hospital text is waited for.
		assertTrue(waitFor(() -> text(detail, R.id.tv_doctor_hospital).equals("北京协和医院")));
	}

	@Test
	public void addByCodeErrors() throws Exception {
		ActivityMain main = login();
		addDoctor(main, 801);
		AddContactActivity add = openAdd(main);
		typeCode(add, "");
		// An empty code and an existing contact are both reported through the msg extra of a
		// started screen, not through a toast.
		assertEquals("请输入医生账号", shadowOf(add).getNextStartedActivity().getStringExtra("msg"));
		typeCode(add, "801");
		assertEquals("该医生已在联系人中", shadowOf(add).getNextStartedActivity().getStringExtra("msg"));
		typeCode(add, "999");
		// When the backend rejects a code, its reason appears in the toast.
		assertTrue(toastShown("添加医生失败，原因是：该编号不是医生"));
		backend.stop();
		typeCode(add, "802");
		// With the backend stopped the toast reads wrong2, the screen stays open and the doctor is
		// not added.
		assertTrue(toastShown("wrong2"));
		assertFalse(add.isFinishing());
		assertFalse(HaoyishengApplication.ifInContactListById("802"));
	}

	@Test
	public void addDoctorByScan() throws Exception {
		AddContactActivity add = openAdd(login());
		// Three scans run in turn: bad content, empty content, then a valid code. Only the last
		// one adds a doctor and finishes the screen.
		for (String code : new String[] { "abc", "", "802" }) {
			click(add, R.id.rl_code);
			// The for-result request is read before the capture screen opens, so its result can be
			// delivered back against that request.
			Intent scan = shadowOf(add).peekNextStartedActivityForResult().intent;
			CaptureActivity capture = next(add, CaptureActivity.class);
			// The capture screen's form is the first child of the content root, with an EditText
			// at index 0 and the submit button at index 1.
			ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
			((EditText) form.getChildAt(0)).setText(code);
			form.getChildAt(1).performClick();
			assertTrue(capture.isFinishing());
			// The capture screen's own result code and intent are passed back to the add screen.
			shadowOf(add).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		}
		assertTrue(waitFor(add::isFinishing));
		ActivityDoctorDetail detail = next(add, ActivityDoctorDetail.class);
		assertTrue(waitFor(() -> text(detail, R.id.tv_doctor_id).equals("账号：802")));
		assertTrue(waitFor(() -> HaoyishengApplication.ifInContactListById("802")));
		// Each of the three scans left its own toast.
		assertTrue(ShadowToast.showedToast("二维码中包含信息不对！"));
		assertTrue(ShadowToast.showedToast("二维码不能成功扫描到所需要的信息！"));
		assertTrue(ShadowToast.showedToast("正在添加该好友"));
	}

	@Test
	public void contactsTabListsDoctorsAndHelper() throws Exception {
		ActivityMain main = login();
		addDoctor(main, 802);
		addDoctor(main, 801);
		ListView list = contacts(main);
		// The list holds the two doctors plus the helper, which comes first; 801 is listed before
		// 802 even though 802 was added first.
		assertEquals(3, list.getCount());
		String[] nicks = { "健康助手", "张明", "李华" };
		for (int i = 0; i < 3; i++)
			assertEquals(nicks[i], ((User) list.getItemAtPosition(i)).getNick());
		list.performItemClick(null, 0, 0);
		// The helper row starts a screen for id 100001 rather than a doctor detail.
		assertEquals("100001", shadowOf(main).getNextStartedActivity().getStringExtra("id"));
		list.performItemClick(null, 2, 0);
		ActivityDoctorDetail detail = next(main, ActivityDoctorDetail.class);
		assertTrue(waitFor(() -> text(detail, R.id.tv_doctor_level).equals("副主任医师")));
	}

	@Test
	public void doctorDetailProfileLikeChatAndFollowUp() throws Exception {
		ActivityMain main = login();
		addDoctor(main, 801);
		ActivityDoctorDetail detail = openFromContacts(main, 1);
		assertEquals("心内科", text(detail, R.id.tv_doctor_department));
		assertEquals("周一、周三上午门诊", text(detail, R.id.tv_doctor_time));
		assertEquals("心内科医生，从业十余年。", text(detail, R.id.tv_doctor_good_at));
		assertEquals("张明", text(detail, R.id.tv_left));
		// The like count starts at 0. Each tap on the like icon toggles it, first to 1 with the
		// like toast, then back to 0 with the cancel toast.
		assertEquals("被赞次数：0", text(detail, R.id.tv_goodCount));
		click(detail, R.id.iv_good);
		assertTrue(toastShown("对该医生赞操作成功"));
		assertEquals("被赞次数：1", text(detail, R.id.tv_goodCount));
		click(detail, R.id.iv_good);
		assertTrue(toastShown("对该医生取消赞操作成功"));
		assertEquals("被赞次数：0", text(detail, R.id.tv_goodCount));
		// For a doctor already in the contacts, the main button starts ChatActivity with the
		// doctor's id.
		click(detail, R.id.btn_add_doctor);
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("801", chat.getStringExtra("id"));
		click(detail, R.id.btn_add_follow_up);
		Intent home = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), home.getComponent().getClassName());
		// The follow-up button returns to ActivityMain with CLEAR_TOP set; the mask checks only
		// that one flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void addFromDetailAndRefusalRearmsTheButton() throws Exception {
		ActivityMain main = login();
		// Two detail screens for doctor 803 are opened before either adds the doctor, so the
		// second one is stale once the first has added it.
		ActivityDoctorDetail.launch(main, 803, "王芳", "doctor803", "", false);
		ActivityDoctorDetail first = next(main, ActivityDoctorDetail.class);
		ActivityDoctorDetail.launch(main, 803, "王芳", "doctor803", "", false);
		ActivityDoctorDetail stale = next(main, ActivityDoctorDetail.class);
		assertTrue(waitFor(() -> text(stale, R.id.tv_doctor_id).equals("账号：803")));
		assertEquals("添加医生", text(first, R.id.btn_add_doctor));
		// Adding from the detail finishes it and starts a chat with 803, and the conversation then
		// holds only the add message.
		click(first, R.id.btn_add_doctor);
		assertTrue(waitFor(first::isFinishing));
		assertEquals("803", shadowOf(first).getNextStartedActivity().getStringExtra("id"));
		assertTrue(waitFor(() -> HaoyishengApplication.ifInContactListById("803")));
		assertEquals(1, EMChatManager.getInstance().getConversation("803").getMsgCount());
		// The backend refuses the stale screen twice, which shows the button works again after a
		// refusal.
		for (int i = 0; i < 2; i++) {
			assertTrue(toastAfter(() -> click(stale, R.id.btn_add_doctor), "添加医生失败，原因是：该医生已是您的主治医生"));
		}
	}

	/** Opens the share popup of the detail and taps one of its choices. */
	private static void share(ActivityDoctorDetail detail, int choice) {
		click(detail, R.id.ll_right);
		// The choice is looked up in the latest popup the application showed.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
	}

	@Test
	public void shareByWechatOrSms() throws Exception {
		ActivityMain main = login();
		addDoctor(main, 801);
		ActivityDoctorDetail detail = openFromContacts(main, 1);
		share(detail, R.id.iv_wechat);
		// The WeChat share is checked through the WXAPI log tag; the first entry must contain the
		// doctor's account.
		assertTrue(ShadowLog.getLogsForTag("WXAPI").get(0).msg.contains("添加这位医生的账号801"));
		share(detail, R.id.iv_sms);
		// Without the telephony feature, SMS sharing is refused with this toast.
		assertEquals("该手机暂不支持短信功能", ShadowToast.getTextOfLatestToast());
		shadowOf(detail.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		share(detail, R.id.iv_sms);
		// Even with telephony present, SMS sharing is refused with a different toast, and the
		// popup is then dismissed.
		assertEquals("最新安卓系统暂不支持短信分享", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void commentShowsInDetail() throws Exception {
		ActivityMain main = login();
		addDoctor(main, 801);
		ActivityDoctorDetail detail = openFromContacts(main, 1);
		click(detail, R.id.addCommentBtn);
		ActivityAddComment comment = next(detail, ActivityAddComment.class);
		click(comment, R.id.ll_right);
		// An empty comment is refused with a toast, and the comment screen stays open.
		assertEquals("评论信息不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) comment.findViewById(R.id.comment_text)).setText("医术高明");
		click(comment, R.id.ll_right);
		assertTrue(waitFor(comment::isFinishing));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// Pausing and resuming the detail makes it reload its comments.
		new Instrumentation().callActivityOnPause(detail);
		new Instrumentation().callActivityOnResume(detail);
		ListView list = (ListView) detail.findViewById(R.id.list);
		assertTrue(waitFor(() -> list.getCount() == 2));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("医术高明", ((TextView) row.findViewById(R.id.descTv)).getText().toString());
		// The new comment's name field shows the MOBILE value.
		assertEquals(MOBILE, ((TextView) row.findViewById(R.id.nameTv)).getText().toString());
	}

	/** Answers a form's ActivityChooseDoctor with the doctor at this position of its list. */
	private static User choose(Activity form, int position) {
		// The request is taken before next() opens the chooser, so the result can be delivered
		// back to that same request.
		ShadowActivity.IntentForResult request = shadowOf(form).peekNextStartedActivityForResult();
		ActivityChooseDoctor choose = next(form, ActivityChooseDoctor.class);
		ListView list = (ListView) choose.findViewById(R.id.list);
		// The chooser lists the two doctors the calling test added.
		assertEquals(2, list.getCount());
		list.performItemClick(null, position, 0);
		assertTrue(choose.isFinishing());
		shadowOf(form).receiveResult(request.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		// The chosen doctor comes back as the user extra of the result intent.
		return (User) shadowOf(choose).getResultIntent().getSerializableExtra("user");
	}

	@Test
	public void chooseDoctorForUrgentCallAndFollowUp() throws Exception {
		ActivityMain main = login();
		addDoctor(main, 801);
		addDoctor(main, 802);
		click(main, R.id.button5);
		ActivityUrgentCall urgent = next(main, ActivityUrgentCall.class);
		click(urgent, R.id.rl_add_doctor);
		// Position 0 is doctor 801, whose name 张明 appears on the urgent-call form, and the price
		// text is checked.
		assertEquals("801", choose(urgent, 0).getUid());
		assertEquals("张明", text(urgent, R.id.tv_add_doctor_choose));
		assertEquals("需要花朵5朵，（价值50元）", text(urgent, R.id.price_view));
		click(main, R.id.button1);
		ActivityFollowUpList list = next(main, ActivityFollowUpList.class);
		// The list's create button is waited for before it is tapped.
		waitFor(() -> list.findViewById(R.id.createBtn) != null);
		click(list, R.id.createBtn);
		ActivityFollowUpBrief brief = next(list, ActivityFollowUpBrief.class);
		click(brief, R.id.rl_add_doctor);
		// Position 1 is doctor 802, and the follow-up brief shows its own price text.
		assertEquals("802", choose(brief, 1).getUid());
		assertEquals("李华", text(brief, R.id.tv_add_doctor_choose));
		assertEquals("每份报告需要花朵1朵（价值15元）", text(brief, R.id.price_view));
	}
}
