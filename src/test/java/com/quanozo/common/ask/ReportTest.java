/*
 * Robolectric tests for inspection reports. A logged-in user opens the report list from the home
 * screen and starts a new report. The user fills in sex, age, a description and photos and saves,
 * and the list is handed the form's result so it reloads with a second row. openReport sets the
 * list and request fields that save reads, so it must run first. The other tests cover the form's
 * validation prompts, the report detail with a doctor's reply, and the network error toast when
 * the backend returns error pages.
 */
package com.quanozo.common.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import backend.BackendServer;

import com.quanozo.common.activity.ActivityInspectionReport;
import com.quanozo.common.activity.ActivityInspectionReportDetail;
import com.quanozo.common.activity.ActivityInspectionReportList;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.model.InspectionReportInfo;
import com.quanozo.masses.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends AskTestBase {
	private ActivityInspectionReportList list;
	/**
	 * The intent that started the new-report form, which save answers with the form's result code.
	 */
	private Intent reporting;

	/** Home tab, second button, then the list's new-report button. */
	private ActivityInspectionReport openReport() throws Exception {
		ActivityMain main = login();
		click(main, R.id.button2);
		list = next(main, ActivityInspectionReportList.class);
		list.findViewById(R.id.btn_new_inspection).performClick();
		reporting = shadowOf(list).peekNextStartedActivity();
		return next(list, ActivityInspectionReport.class);
	}

	/** Fills the form, saves it, and hands the result back to the list, which reloads with it. */
	private ListView save(ActivityInspectionReport report, String desc, int photos) throws Exception {
		((RadioButton) report.findViewById(R.id.radio_inspection_girl)).setChecked(true);
		((EditText) report.findViewById(R.id.editText_inspection_age)).setText("30");
		((EditText) report.findViewById(R.id.editText_insepction_other_desc)).setText(desc);
		// Each photo goes into the same image container; a count of 0 adds none.
		for (int i = 0; i < photos; i++)
			addPhoto(report, R.id.img_add_inspection_report_add_image, report.findViewById(R.id.lbl_add_inspection_report_add_image));
		click(report, R.id.btn_inspection_save);
		// Saving finishes the form only once the report has been accepted; a failed save leaves it
		// open (see errorPageRepliesShowNetworkError).
		assertTrue(waitFor(report::isFinishing));
		shadowOf(list).receiveResult(reporting, shadowOf(report).getResultCode(), null);
		ListView reports = list.findViewById(R.id.listView_inspection_report_list);
		// The list is expected to have two rows after the reload, with the new report at position
		// 1.
		assertTrue(waitFor(() -> reports.getAdapter().getCount() == 2));
		return reports;
	}

	@Test
	public void newReportShowsInList() throws Exception {
		ActivityInspectionReport report = openReport();
		chooseRegion(report, R.id.btn_change_location, "北京市", "海淀区");
		assertEquals("海淀区", text(report, R.id.textView_location));
		// These are the fixed values from save: the girl choice shows as 女 and the age as 30. The
		// report type is never set here and shows as 查血.
		View row = row(save(report, "白细胞偏高", 1), 1);
		assertEquals("性别：女", text(row, R.id.textView_inspection_sex));
		assertEquals("年龄：30", text(row, R.id.textView_inspection_age));
		assertEquals("报告类型：查血", text(row, R.id.textView_inspection_type));
		assertEquals("描述:白细胞偏高", text(row, R.id.textView_inspection_desc));
	}

	@Test
	public void missingSexOrAgeShowsMessage() throws Exception {
		ActivityInspectionReport report = openReport();
		// Validation checks sex first and then age, and neither failure finishes the form.
		click(report, R.id.btn_inspection_save);
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
		((RadioButton) report.findViewById(R.id.radio_inspection_boy)).setChecked(true);
		click(report, R.id.btn_inspection_save);
		// With sex chosen but the age left empty, the age prompt appears.
		assertEquals("请输入正确的年龄", ShadowToast.getTextOfLatestToast());
		assertFalse(report.isFinishing());
	}

	@Test
	public void detailShowsReportAndReplies() throws Exception {
		ListView reports = save(openReport(), "转氨酶偏高", 2);
		reports.performItemClick(row(reports, 1), 1, 0);
		// The report is read from the started intent's extra before the detail opens, to get its
		// id for the backend reply.
		InspectionReportInfo info = (InspectionReportInfo) shadowOf(list).peekNextStartedActivity()
				.getSerializableExtra("inspectionReportInfo");
		// The reply is added before next() builds the detail, so the detail's first load already
		// includes it.
		backend.addReply(info.getId(), BackendServer.DOCTOR_ZHANG, "建议复查肝功能");
		ActivityInspectionReportDetail detail = next(list, ActivityInspectionReportDetail.class);
		assertEquals("报告描述：转氨酶偏高", text(detail, R.id.textView_inspection_detail_desc));
		// The two saved photos are followed by two more children.
		assertEquals(2 + 2, ((ViewGroup) detail.findViewById(R.id.linearBreakedlayout_images)).getChildCount());
		// Unlike the quick-question detail, the first reply here is at row 0.
		View reply = row(detail.findViewById(R.id.listView_inspection_report_detail), 0);
		assertEquals("张明", text(reply, R.id.textView_inspection_report_doc_name));
		assertEquals("建议复查肝功能", text(reply, R.id.textView_inspection_report_reply_desc));
		reply.findViewById(R.id.textView_inspection_report_reply_right).performClick();
		assertEquals("收起", text(reply, R.id.textView_inspection_report_reply_right));
		replyOpensDoctorThenChat(detail, reply.findViewById(R.id.rela_base_container));
	}

	@Test
	public void errorPageRepliesShowNetworkError() throws Exception {
		ListView reports = save(openReport(), "白细胞偏高", 0);
		// After this call, backend requests return error pages.
		errorPages();
		reports.performItemClick(row(reports, 1), 1, 0);
		next(list, ActivityInspectionReportDetail.class);
		assertTrue(toastShown("网络异常"));
		list.findViewById(R.id.btn_new_inspection).performClick();
		ActivityInspectionReport report = next(list, ActivityInspectionReport.class);
		((RadioButton) report.findViewById(R.id.radio_inspection_girl)).setChecked(true);
		((EditText) report.findViewById(R.id.editText_inspection_age)).setText("30");
		// Sex and age are valid, so the save reaches the backend, and the failed request leaves
		// the form open.
		assertTrue(toastAfter(() -> click(report, R.id.btn_inspection_save), "网络异常"));
		assertFalse(report.isFinishing());
		// An OK result still makes the list reload, and that reload also fails.
		assertTrue(toastAfter(() -> shadowOf(list).receiveResult(reporting, Activity.RESULT_OK, null), "网络异常"));
	}
}
