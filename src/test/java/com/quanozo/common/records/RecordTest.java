/*
 * Drives the medical record screens in Robolectric against the backend. It covers the records tab
 * on the main screen and switching members through its title popup. It also covers adding a member
 * from that popup and the add record form with its date picker and up to eight photos. Further
 * tests open a record's detail and edit it with a photo removed, use the record chooser with the
 * form's required fields, and check the network error toasts. The lists carry extra rows besides
 * their data, so the counts and positions in the tests are offset by them.
 */
package com.quanozo.common.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quanozo.common.activity.ActivityAddMedicalRecord;
import com.quanozo.common.activity.ActivityChoosePatient;
import com.quanozo.common.activity.ActivityChooseRecord;
import com.quanozo.common.activity.ActivityDemoRecord;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityPersonInfo;
import com.quanozo.common.activity.ActivityRecordDetail;
import com.quanozo.common.activity.ShowBigImageCommon;
import com.quanozo.common.model.Person;
import com.quanozo.common.model.Record;
import com.quanozo.masses.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RecordTest extends RecordsBase {

	/** Opens the records tab and waits until it shows this member and this many records. */
	private static ListView recordsTab(ActivityMain main, String member, int count) {
		// myList is the records tab of the main screen.
		click(main, R.id.myList);
		// Row 0 of the records list is an entry for adding a record, since clicking it opens the
		// add form. So a member with count records shows count + 1 rows, and the records start at
		// position 1.
		assertTrue(waitFor(() -> main.findViewById(R.id.base_list) != null && text(main, R.id.cb_mid).equals(member)
				&& ((ListView) main.findViewById(R.id.base_list)).getAdapter().getCount() == count + 1));
		return (ListView) main.findViewById(R.id.base_list);
	}

	/** A text of the list row at this position, as the row shows it. */
	private static String row(ListView list, int position, int id) {
		// Builds a fresh row for the position without a recycled view, so the text is read even
		// when the list has not laid the row out.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The member popup of the records tab, opened from the title. */
	private static ListView memberPopup(ActivityMain main) {
		((CheckBox) main.findViewById(R.id.cb_mid)).setChecked(true);
		// Checking the title checkbox is what opens the popup, so the popup is looked up as the
		// application's latest one.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return (ListView) pop.getContentView().findViewById(R.id.base_list);
	}

	/**
	 * The month is zero based, as in DatePicker, so (2015, 2, 5) shows as 2015-03-05.
	 */
	private static void pickDate(ActivityAddMedicalRecord form, int year, int month, int day) {
		click(form, R.id.et_medical_record_time);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main thread work so that the date set listener has filled the field
		// before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The footer button of the record chooser. */
	private static View sure(ListView list) {
		// The sure button sits in the chooser's last row. With row 0 for adding and two records,
		// the list counts 4 and the footer is position 3.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.tv_choose_record_sure);
	}

	private static ViewGroup photos(Activity form) {
		// The photo container holds two children besides the photos. One photo gives 3 children,
		// two give 4, and eight give 10.
		return (ViewGroup) form.findViewById(R.id.lbl_add_medical_add_image);
	}

	@Test
	public void recordsTabSwitchMemberAndAddOne() throws Exception {
		ActivityMain main = login();
		// 陈一 gets one record and 陈二 two, so switching members changes the record count from 1 to
		// 2.
		int a = person("陈一", "male", 30), b = person("陈二", "female", 5);
		record(a, "孙医生");
		record(b, "钱医生");
		record(b, "周医生");
		ListView list = recordsTab(main, "陈一", 1);
		assertEquals("医生: 孙医生", row(list, 1, R.id.tv_record_doctor));

		ListView members = memberPopup(main);
		// Popup item 1 is the second member, 陈二.
		members.getAdapter().getView(1, null, members).performClick();
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
		assertEquals("陈二", text(main, R.id.cb_mid));
		assertEquals("医生: 钱医生", row(list, 1, R.id.tv_record_doctor));
		assertEquals("医生: 周医生", row(list, 2, R.id.tv_record_doctor));

		members = memberPopup(main);
		// The popup's last item opens the add member form instead of picking a member.
		members.getAdapter().getView(members.getAdapter().getCount() - 1, null, members).performClick();
		ActivityPersonInfo info = next(main, ActivityPersonInfo.class);
		type(info, R.id.et_num, "陈三");
		type(info, R.id.et_age, "60");
		click(info, R.id.tv_finish);
		assertTrue(waitFor(() -> info.isFinishing()));
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(info).getResultCode(), null);
		ListView updated = memberPopup(main);
		// Three members plus the add entry gives 4 popup items, and the new member is at index 2.
		assertTrue(waitFor(() -> updated.getAdapter().getCount() == 4));
		assertEquals("陈三", ((Person) updated.getAdapter().getItem(2)).name);
	}

	@Test
	public void addRecordWithPhotosUpToEight() throws Exception {
		ActivityMain main = login();
		int a = person("陈一", "male", 30);
		ListView list = recordsTab(main, "陈一", 0);
		// Row 0 opens the add form with the tab's current member already chosen as patient.
		list.getAdapter().getView(0, null, list).performClick();
		ActivityAddMedicalRecord form = next(main, ActivityAddMedicalRecord.class);
		assertEquals("陈一", text(form, R.id.tv_add_medical_choose));

		// ll_right opens a sample record: its container holds 5 children, and it has no visible
		// save.
		click(form, R.id.ll_right);
		ActivityDemoRecord demo = next(form, ActivityDemoRecord.class);
		assertEquals(5, photos(demo).getChildCount());
		assertEquals(View.INVISIBLE, demo.findViewById(R.id.tv_save).getVisibility());

		type(form, R.id.et_medical_record_doctor_name, "孙医生");
		type(form, R.id.et_medical_record_hospital_name, "保定市第一中心医院");
		type(form, R.id.et_medical_record_desc, "发烧三天");
		pickDate(form, 2015, 2, 5);
		assertEquals("2015-03-05", text(form, R.id.et_medical_record_time));
		// A 1000 by 800 picture is stored as 720 by 576. Both sides are multiplied by 0.72, so the
		// width ends at 720 and the proportions are kept.
		addPicture(form, R.id.iv_add_medical_add_image, false, 1000, 800);
		assertTrue(waitFor(() -> photos(form).getChildCount() == 3));
		addPicture(form, R.id.iv_add_medical_add_image, true, 600, 900);
		assertTrue(waitFor(() -> photos(form).getChildCount() == 4));
		String first = ((NetworkImageView) photos(form).getChildAt(0)).getImageURL();
		int[] size = imageSize(first.replace("@128w_128h.jpg", ""));
		assertEquals(720, size[0]);
		assertEquals(576, size[1]);
		// Clicking a thumbnail opens the big image screen with the stored URL, which is the
		// thumbnail URL without its size suffix.
		photos(form).getChildAt(0).performClick();
		Intent big = shadowOf(form).getNextStartedActivity();
		assertEquals(ShowBigImageCommon.class.getName(), big.getComponent().getClassName());
		assertEquals(first.replace("@128w_128h.jpg", ""), big.getStringExtra("url"));

		// Here i is the number of photos after each upload and n the expected children (i + 2).
		// The loop adds six more photos to the two already there, ending at 8 photos and 10
		// children.
		for (int i = 3; i <= 8; i++) {
			int n = i + 2;
			addPicture(form, R.id.iv_add_medical_add_image, false, 50, 50);
			assertTrue(waitFor(() -> photos(form).getChildCount() == n));
		}
		// A ninth photo is refused with the limit toast and nothing is added.
		click(form, R.id.iv_add_medical_add_image);
		assertEquals("最多添加8张", ShadowToast.getTextOfLatestToast());

		click(form, R.id.tv_save);
		assertTrue(waitFor(() -> form.isFinishing()));
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(form).getResultCode(), null);
		// The list shows the add row plus the one new record, and that record shows all 8 photos
		// and the picked date.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		assertEquals("图片：8张", row(list, 1, R.id.tv_record_image));
		assertEquals("就诊时间：2015-03-05", row(list, 1, R.id.tv_record_time));
		// Hospital and description appear in no row, so they are checked in the backend.
		JSONObject saved = api("GET", "api/medical_records/person/" + a, null).getJSONArray("medical_records").getJSONObject(0);
		assertEquals("保定市第一中心医院", saved.getString("hospital"));
		assertEquals("发烧三天", saved.getString("description"));
	}

	@Test
	public void detailThenEditWithPhotoRemoval() throws Exception {
		ActivityMain main = login();
		int a = person("陈一", "male", 30);
		String one = uploadPicture(), two = uploadPicture();
		// The record is made through the backend with two uploaded images.
		record(a, "孙医生", one, two);
		ListView list = recordsTab(main, "陈一", 1);
		list.getAdapter().getView(1, null, list).performClick();
		ActivityRecordDetail detail = next(main, ActivityRecordDetail.class);
		assertTrue(waitFor(() -> text(detail, R.id.tv_record_doctor).equals("医生：孙医生")));
		// The patient line ends with the allergies, which person() always stores as 无.
		assertEquals("患者：陈一 男 30岁 无", text(detail, R.id.tv_record_patient));
		// Two images take slots 0 and 1; slot 2 stays GONE.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_record_image_1).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.iv_record_image_2).getVisibility());
		click(detail, R.id.iv_record_image_1);
		// Slot 1 shows the second image, so clicking it opens the big image of two.
		assertEquals(two, next(detail, ShowBigImageCommon.class).getIntent().getStringExtra("url"));

		click(detail, R.id.ll_right);
		ActivityAddMedicalRecord edit = next(detail, ActivityAddMedicalRecord.class);
		assertEquals("孙医生", text(edit, R.id.et_medical_record_doctor_name));
		// Two photos plus the two extra children gives 4.
		assertEquals(4, photos(edit).getChildCount());
		// A long click on the first photo removes it at once, leaving one photo.
		photos(edit).getChildAt(0).performLongClick();
		assertEquals(3, photos(edit).getChildCount());
		type(edit, R.id.et_medical_record_doctor_name, "钱医生");
		click(edit, R.id.tv_save);
		assertTrue(waitFor(() -> edit.isFinishing()));
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
				shadowOf(edit).getResultCode(), null);
		assertTrue(waitFor(() -> text(detail, R.id.tv_record_doctor).equals("医生：钱医生")));
		// After saving only two is left. It now sits in slot 0 with the thumbnail suffix, and slot
		// 1 is hidden.
		assertEquals(two + "@128w_128h.jpg", ((NetworkImageView) detail.findViewById(R.id.iv_record_image_0)).getImageURL());
		assertEquals(View.GONE, detail.findViewById(R.id.iv_record_image_1).getVisibility());
		assertTrue(waitFor(() -> row(list, 1, R.id.tv_record_doctor).equals("医生: 钱医生")));
		assertEquals("图片：1张", row(list, 1, R.id.tv_record_image));
	}

	@Test
	public void chooseRecordStartedDirectlyAndFormRefusals() throws Exception {
		login();
		// The controller is kept so that the chooser can be paused and resumed later to reload.
		ActivityController<ActivityChooseRecord> controller = Robolectric.buildActivity(ActivityChooseRecord.class).setup();
		ActivityChooseRecord choose = controller.get();
		ListView list = (ListView) choose.findViewById(R.id.base_list);
		// The footer refuses to confirm when no record has been picked.
		sure(list).performClick();
		assertEquals("您还没选中病历", ShadowToast.getTextOfLatestToast());

		list.getAdapter().getView(0, null, list).performClick();
		ActivityAddMedicalRecord form = next(choose, ActivityAddMedicalRecord.class);
		// Opened from the chooser, the form has no patient preset, so saving is refused for want
		// of a patient first.
		assertEquals("", text(form, R.id.tv_add_medical_choose));
		type(form, R.id.et_medical_record_doctor_name, "孙医生");
		pickDate(form, 2015, 2, 5);
		click(form, R.id.tv_save);
		assertEquals("患者不能为空", ShadowToast.getTextOfLatestToast());

		// The member is created after the form opened, and it becomes the only entry in the
		// patient list.
		int a = person("陈一", "male", 30);
		click(form, R.id.rl_add_medical_add);
		ActivityChoosePatient patients = next(form, ActivityChoosePatient.class);
		ListView people = (ListView) patients.findViewById(R.id.base_list);
		assertTrue(waitFor(() -> people.getAdapter().getCount() == 1));
		people.getAdapter().getView(0, null, people).performClick();
		// Clicking a patient finishes the chooser at once. Its result intent must be handed over
		// so the form shows the name.
		assertTrue(patients.isFinishing());
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
				shadowOf(patients).getResultCode(), shadowOf(patients).getResultIntent());
		assertEquals("陈一", text(form, R.id.tv_add_medical_choose));
		// The doctor name is checked before the date; each refusal gives its own toast.
		type(form, R.id.et_medical_record_doctor_name, "");
		click(form, R.id.tv_save);
		assertEquals("医生姓名不能为空", ShadowToast.getTextOfLatestToast());
		type(form, R.id.et_medical_record_doctor_name, "孙医生");
		type(form, R.id.et_medical_record_time, "");
		click(form, R.id.tv_save);
		assertEquals("就诊日期不能为空", ShadowToast.getTextOfLatestToast());
		// None of the refused saves reached the backend.
		assertEquals(0, api("GET", "api/medical_records", null).getJSONArray("medical_records").length());
		pickDate(form, 2015, 2, 5);
		click(form, R.id.tv_save);
		assertTrue(waitFor(() -> form.isFinishing()));

		record(a, "钱医生");
		// Pausing and resuming makes the chooser reload. The list then holds the add row, the
		// record saved by the form, the backend record and the footer, 4 rows in all.
		controller.pause().resume();
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 4));
		// Position 2 is the second record, 钱医生. Picking it and pressing sure returns it serialized
		// under "record", with its member's id.
		list.getAdapter().getView(2, null, list).performClick();
		sure(list).performClick();
		assertTrue(choose.isFinishing());
		Record chosen = (Record) shadowOf(choose).getResultIntent().getSerializableExtra("record");
		assertEquals("钱医生", chosen.doctorName);
		assertEquals(a, chosen.personId);
	}

	@Test
	public void errorPageRepliesShowNetworkError() throws Exception {
		ActivityMain main = login();
		record(person("陈一", "male", 30), "孙医生");
		ListView list = recordsTab(main, "陈一", 1);
		// From here on each screen that loads from the backend must show the network error toast.
		errorPages();
		list.getAdapter().getView(1, null, list).performClick();
		next(main, ActivityRecordDetail.class);
		assertTrue(toastShown("网络异常"));
		list.getAdapter().getView(0, null, list).performClick();
		ActivityAddMedicalRecord form = next(main, ActivityAddMedicalRecord.class);
		type(form, R.id.et_medical_record_doctor_name, "孙医生");
		pickDate(form, 2015, 2, 5);
		assertTrue(toastAfter(() -> click(form, R.id.tv_save), "网络异常"));
		// A failed save keeps the form open, so what was typed is not lost.
		assertFalse(form.isFinishing());
		click(form, R.id.rl_add_medical_add);
		assertTrue(toastAfter(() -> next(form, ActivityChoosePatient.class), "网络异常"));
		assertTrue(toastAfter(() -> Robolectric.buildActivity(ActivityChooseRecord.class).setup(), "网络异常"));
		// Switching to another tab and back reloads the records tab, which fails the same way.
		click(main, R.id.myNews);
		assertTrue(toastAfter(() -> click(main, R.id.myList), "网络异常"));
	}
}
