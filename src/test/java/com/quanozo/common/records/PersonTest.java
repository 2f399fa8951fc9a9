/*
 * Drives the family member screens in Robolectric and then reads the backend to confirm what was
 * stored. Members are added after registering and from the members list, and the tests check the
 * limits of the form. They also open a member's detail with its records, edit the member, and
 * check how avatars are sized. One activity serves several modes, which the finish button's label
 * tells apart: entering the app after registering, adding from the list, and saving an edit.
 * Results between activities are handed over by hand with receiveResult.
 */
package com.quanozo.common.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.quanozo.common.activity.ActivityAccount;
import com.quanozo.common.activity.ActivityChoosePatient;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityPersonDetail;
import com.quanozo.common.activity.ActivityPersonInfo;
import com.quanozo.common.model.Person;
import com.quanozo.common.model.Record;
import com.quanozo.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PersonTest extends RecordsBase {

	/** Types a member into the form: name, female, age and the second allergy of the list. */
	private static void fill(ActivityPersonInfo info, String name, String age) {
		((EditText) info.findViewById(R.id.et_num)).setText(name);
		// The female button is what makes the backend store sex "female" in the first test.
		click(info, R.id.btn_female);
		((EditText) info.findViewById(R.id.et_age)).setText(age);
		// Clicking the allergies row opens a dialog whose list is lv_pop. Picking item 1, the
		// second entry, fills et_allergies with the text that the first test expects.
		click(info, R.id.ll_allergies);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_pop);
		shadowOf(list).performItemClick(1);
	}

	@Test
	public void addAfterRegisteringThenHome() throws Exception {
		ActivityPersonInfo info = register();
		// After registering, the finish button carries the label for entering the app. On the
		// members list it shows a shorter label, and when editing it shows the save label.
		assertEquals("完成，进入应用", text(info, R.id.tv_finish));

		fill(info, "张小明", "35");
		assertEquals("花粉过敏", text(info, R.id.et_allergies));
		// A 400 by 300 picture comes back from the backend 128 wide, as the last assertion checks.
		addPicture(info, R.id.iv_headview, false, 400, 300);
		// Waiting for an image URL makes sure the upload has ended before finishing, so the stored
		// member gets its avatar_url.
		assertTrue(waitFor(() -> avatar(info) != null));
		click(info, R.id.tv_finish);
		assertTrue(waitFor(() -> info.isFinishing()));
		next(info, ActivityMain.class);

		JSONArray persons = api("GET", "api/persons", null).getJSONArray("persons");
		// The freshly registered account starts with no members, so the only one is the member
		// just added.
		assertEquals(1, persons.length());
		JSONObject p = persons.getJSONObject(0);
		assertEquals("张小明", p.getString("name"));
		assertEquals("female", p.getString("sex"));
		assertEquals(35, p.getInt("age"));
		assertEquals("花粉过敏", p.getString("allergies"));
		assertEquals(128, imageSize(p.getString("avatar_url"))[0]);
	}

	/**
	 * Gives null until a picture has been set, which is why the tests poll it with waitFor.
	 */
	private static String avatar(ActivityPersonInfo info) {
		return ((NetworkImageView) info.findViewById(R.id.iv_headview)).getImageURL();
	}

	/** The members list as the account page opens it. */
	private ActivityChoosePatient membersFromAccount(ActivityMain main) throws Exception {
		// On the main screen ll_right leads to the account page.
		click(main, R.id.ll_right);
		ActivityAccount account = next(main, ActivityAccount.class);
		click(account, R.id.rl_info);
		return next(account, ActivityChoosePatient.class);
	}

	/**
	 * Joins the member names in adapter order with single spaces; an empty list gives "". The
	 * tests use this to compare both the content and the order.
	 */
	private static String names(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(((Person) list.getAdapter().getItem(i)).name).append(' ');
		return b.toString().trim();
	}

	@Test
	public void addFromMembersListAndContinueAdding() throws Exception {
		ActivityChoosePatient choose = membersFromAccount(login());
		ListView list = (ListView) choose.findViewById(R.id.base_list);
		click(choose, R.id.ll_right);
		ActivityPersonInfo info = next(choose, ActivityPersonInfo.class);
		assertEquals("完成", text(info, R.id.tv_finish));

		fill(info, "李一", "8");
		addPicture(info, R.id.ll_changeheadview, false, 300, 300);
		assertTrue(waitFor(() -> avatar(info) != null));
		// Continue adding saves this member, shows the success toast and clears the form, so a
		// second member can be typed into the same activity.
		click(info, R.id.tv_goon_add);
		assertTrue(toastShown("个人信息添加成功"));
		assertEquals("", text(info, R.id.et_num));
		fill(info, "李二", "6");
		click(info, R.id.tv_finish);
		assertTrue(waitFor(() -> info.isFinishing()));
		// Robolectric does not pass results between activities by itself. Handing the request
		// intent and info's result code to choose lets the list reload.
		shadowOf(choose).receiveResult(shadowOf(choose).getNextStartedActivityForResult().intent,
				shadowOf(info).getResultCode(), null);
		assertTrue(waitFor(() -> names(list).equals("李一 李二")));

		JSONArray persons = api("GET", "api/persons", null).getJSONArray("persons");
		// The URL on the image view is the stored avatar URL with "@128w_128h.jpg" appended, so
		// removing that suffix must give the first member's stored value.
		assertEquals(avatar(info).replace("@128w_128h.jpg", ""), persons.getJSONObject(0).getString("avatar_url"));
		// The second member got no picture, and its avatar_url is stored as an empty string.
		assertEquals("", persons.getJSONObject(1).getString("avatar_url"));
	}

	@Test
	public void formChecksSendNothing() throws Exception {
		// Built directly without logging in, because the checks are expected to fail before any
		// request.
		ActivityPersonInfo info = Robolectric.buildActivity(ActivityPersonInfo.class).setup().get();
		String[][] cases = { { "王五", "", "年龄不能为空" }, { "", "30", "姓名不能为空" }, { "王五", "0", "请填写真实年龄" },
				{ "王五", "100", "请填写真实年龄" } };
		for (String[] c : cases) {
			((EditText) info.findViewById(R.id.et_num)).setText(c[0]);
			((EditText) info.findViewById(R.id.et_age)).setText(c[1]);
			// Resetting the toasts makes the latest toast the one from this click alone. Ages 0
			// and 100 are both refused as not real.
			ShadowToast.reset();
			click(info, R.id.tv_finish);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// No dialog appeared through all four refused saves.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void detailWithRecordsThenEdit() throws Exception {
		ActivityMain main = login();
		// Two members made through the backend; the records are then interleaved so that 赵六 gets
		// two and 赵七 one.
		int a = person("赵六", "male", 40), b = person("赵七", "female", 12);
		record(a, "孙医生");
		record(b, "钱医生");
		record(a, "周医生");
		ActivityChoosePatient choose = membersFromAccount(main);
		ListView list = (ListView) choose.findViewById(R.id.base_list);
		assertTrue(waitFor(() -> names(list).equals("赵六 赵七")));

		// Builds the first row and clicks it, which opens the detail of 赵六.
		list.getAdapter().getView(0, null, list).performClick();
		ActivityPersonDetail detail = next(choose, ActivityPersonDetail.class);
		ListView records = (ListView) detail.findViewById(R.id.base_list);
		// The adapter counts one row more than the records: 2 records plus 1 gives 3. The records
		// sit at positions 1 and 2 in the order they were created.
		assertTrue(waitFor(() -> records.getAdapter().getCount() == 3));
		assertEquals("姓名：赵六", text(detail, R.id.tv_person_detail_name));
		assertEquals("年龄：40岁", text(detail, R.id.tv_person_detail_age));
		assertEquals("孙医生", ((Record) records.getAdapter().getItem(1)).doctorName);
		assertEquals("周医生", ((Record) records.getAdapter().getItem(2)).doctorName);

		click(detail, R.id.ll_right);
		ActivityPersonInfo edit = next(detail, ActivityPersonInfo.class);
		// In edit mode the form is prefilled and continue adding is hidden (INVISIBLE), so only
		// save remains.
		assertEquals("保存", text(edit, R.id.tv_finish));
		assertEquals("赵六", text(edit, R.id.et_num));
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.tv_goon_add).getVisibility());
		((EditText) edit.findViewById(R.id.et_num)).setText("赵六一");
		((EditText) edit.findViewById(R.id.et_age)).setText("41");
		click(edit, R.id.tv_finish);
		assertTrue(waitFor(() -> edit.isFinishing()));
		assertEquals("信息修改成功", ShadowToast.getTextOfLatestToast());
		// Handing the result to detail makes it reload; the members list under it is also expected
		// to show the new name.
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
				shadowOf(edit).getResultCode(), null);
		assertTrue(waitFor(() -> text(detail, R.id.tv_person_detail_name).equals("姓名：赵六一")));
		assertEquals("年龄：41岁", text(detail, R.id.tv_person_detail_age));
		assertTrue(waitFor(() -> names(list).equals("赵六一 赵七")));
		// From here on, loading the member's detail must end in the network error toast instead of
		// the detail.
		errorPages();
		list.getAdapter().getView(0, null, list).performClick();
		assertTrue(toastAfter(() -> next(choose, ActivityPersonDetail.class), "网络异常"));
	}

	@Test
	public void smallPictureAvatarIsKeptWhole() throws Exception {
		ActivityMain main = login();
		ActivityPersonInfo.launch(main);
		ActivityPersonInfo info = next(main, ActivityPersonInfo.class);
		// A 100 by 60 picture is smaller than the 128 width that the first test's 400 by 300
		// picture was brought down to, and it must come back unchanged.
		addPicture(info, R.id.iv_headview, true, 100, 60);
		assertTrue(waitFor(() -> avatar(info) != null));
		int[] size = imageSize(avatar(info));
		assertEquals(100, size[0]);
		assertEquals(60, size[1]);
	}
}
