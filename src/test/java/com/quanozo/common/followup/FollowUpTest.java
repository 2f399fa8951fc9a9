/*
 * Drives follow-up plans end to end against the test backend. A user with doctor 张明 and a balance
 * buys a plan in the brief screen, fills report forms, and reads them back from the home-tab plan
 * lists and detail screens. Each test starts from home(fen), and plan() or brief() walk from a
 * home button through the list to the brief, so every form is opened the way the app itself starts
 * it. The checks cover what the screens show, what reaches the backend through followUps() and how
 * the cached balance moves. They also cover how refusals and error pages leave a form open to send
 * again.
 */
package com.quanozo.common.followup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanozo.common.activity.ActivityAfterFU;
import com.quanozo.common.activity.ActivityChooseBlood;
import com.quanozo.common.activity.ActivityChoosePressure;
import com.quanozo.common.activity.ActivityChooseTemperature;
import com.quanozo.common.activity.ActivityChooseWound;
import com.quanozo.common.activity.ActivityFollowUpBrief;
import com.quanozo.common.activity.ActivityFollowUpList;
import com.quanozo.common.activity.ActivityHospitalDetail;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityOutPatientDetail;
import com.quanozo.common.activity.ActivityOutPatientFU;
import com.quanozo.common.activity.ActivityRecharge;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.masses.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class FollowUpTest extends FollowUpSteps {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void newPlanChargesAndOpensItsReportForm() throws Exception {
		// 10000 fen shows as 100.00元 on the brief; the plan bought below costs 6000 fen, leaving
		// 4000.
		ActivityMain main = home(10000);
		ActivityFollowUpBrief brief = brief(main, R.id.button1);
		assertEquals("账户余额100.00元", text(brief, R.id.acc_view));
		chooseDoctor(brief);
		assertEquals("张明", text(brief, R.id.tv_add_doctor_choose));
		assertEquals("每份报告需要花朵2朵（价值20元）", text(brief, R.id.price_view));
		((Spinner) brief.findViewById(R.id.spinnerDay)).setSelection(4);
		((Spinner) brief.findViewById(R.id.spinnerCount)).setSelection(2);
		// Day spinner position 4 gives a report every 5 days and count position 2 gives 3 reports;
		// at 20元 a report the brief shows 3 × 20 = 60元.
		assertTrue(waitFor(() -> text(brief, R.id.timeTv).startsWith("每5天报告一次，共3次,此随访共收费60元")));
		type(brief, R.id.desc_view, "术后复查");
		addPhoto(brief);
		// A pick that is not a picture adds no upload, so the plan goes out with only the one
		// photo added above.
		pickFromAlbum(brief, R.id.iv_add_medical_add_image, notAPicture());
		click(brief, R.id.sendBtn);
		assertTrue(waitFor(brief::isFinishing));
		// 10000 − 6000 fen, the 60元 charged for three reports.
		assertEquals(4000, HaoyishengApplication.accountMoney);
		JSONObject sent = backend.followUps().get(0);
		assertEquals(5, sent.getInt("days"));
		assertEquals(3, sent.getInt("count"));
		assertEquals(1, sent.getJSONArray("images_url").length());
		ActivityOutPatientFU form = next(brief, ActivityOutPatientFU.class);
		assertEquals("报告1", text(form, R.id.titleTv));
	}

	@Test
	public void eachHomeButtonListsPlansOfItsType() throws Exception {
		ActivityMain main = home(20000);
		plan(main, R.id.button1, 3);
		plan(main, R.id.button3, 2);
		ActivityFollowUpList outpatient = plans(main, R.id.button1);
		assertEquals("门诊后观察期随访报告", outpatient.getTitle());
		// Two adapter entries: the header holding the create button at position 0 and the one
		// outpatient plan at position 1, so the in-hospital plan is not listed here.
		assertEquals(2, list(outpatient).getAdapter().getCount());
		View row = row(outpatient, 1);
		assertEquals("张明", ((TextView) row.findViewById(R.id.nameTv)).getText().toString());
		assertEquals("北京协和医院", ((TextView) row.findViewById(R.id.hospitalTv)).getText().toString());
		// The plan was made with 3 reports and none has been sent yet.
		assertEquals("需要填写3份报告，还剩3份报告未填写", ((TextView) row.findViewById(R.id.countTv)).getText().toString());
		ActivityFollowUpList inHospital = plans(main, R.id.button3);
		assertEquals("住院后观察期随访报告", inHospital.getTitle());
		assertEquals(2, list(inHospital).getAdapter().getCount());
		// An in-hospital plan opens the after-discharge form, not the outpatient one.
		row(inHospital, 1).performClick();
		assertEquals("报告1", text(next(inHospital, ActivityAfterFU.class), R.id.titleTv));
	}

	@Test
	public void newPlanNeedsDoctorAndMoneyAndSendsAgainAfterRefusal() throws Exception {
		// 3000 fen is below the price of a plan with the brief's default choices; the checks below
		// show 4000 is exactly enough.
		ActivityMain main = home(3000);
		ActivityFollowUpBrief brief = brief(main, R.id.button1);
		click(brief, R.id.buttonBuy);
		next(brief, ActivityRecharge.class);
		click(brief, R.id.sendBtn);
		assertEquals("必选选择医生", ShadowToast.getTextOfLatestToast());
		chooseDoctor(brief);
		click(brief, R.id.sendBtn);
		// Read without waiting, right after the click, while the app still holds 3000 fen.
		assertEquals("余额不足，请充值！", ShadowToast.getTextOfLatestToast());
		// balance() brings the app's cached balance to 4000 so its own check passes. The backend
		// alone is then set one fen short, so the next refusal comes from the server and no plan
		// is stored.
		balance(4000);
		backend.setBalance(HaoyishengApplication.getInstance().getUid(), 3999);
		assertTrue(toastAfter(() -> click(brief, R.id.sendBtn), "余额不足，请充值！"));
		assertFalse(brief.isFinishing());
		assertTrue(backend.followUps().isEmpty());
		// With the backend back at 4000, the same open brief sends again and spends the whole
		// balance.
		backend.setBalance(HaoyishengApplication.getInstance().getUid(), 4000);
		click(brief, R.id.sendBtn);
		assertTrue(waitFor(brief::isFinishing));
		assertEquals(0, HaoyishengApplication.accountMoney);
	}

	@Test
	public void outpatientReportsShowInListAndDetailUntilAllAreIn() throws Exception {
		ActivityMain main = home(10000);
		// A 2-report plan, so sending the first report still leaves one to fill in.
		Activity form = plan(main, R.id.button1, 2);
		((RadioButton) form.findViewById(R.id.machineTime1)).performClick();
		((RadioButton) form.findViewById(R.id.change2)).performClick();
		// Each picker holds one digit. np1=1, np2=2, np3=0 reads as 120, 0,8,0 as 80, and 0,5,3 as
		// 5.3. The temperature chooser is confirmed with its pickers untouched, and the detail
		// later shows 37.5 for it.
		answer(form, form.findViewById(R.id.tv_add_high_persure_choose), ActivityChoosePressure.class, c -> confirm(c, 1, 2, 0));
		answer(form, form.findViewById(R.id.tv_add_low_persure_choose), ActivityChoosePressure.class, c -> confirm(c, 0, 8, 0));
		answer(form, form.findViewById(R.id.tv_add_blood_choose), ActivityChooseBlood.class, c -> confirm(c, 0, 5, 3));
		answer(form, form.findViewById(R.id.tv_add_temperature_choose), ActivityChooseTemperature.class, c -> confirm(c));
		assertEquals("血压高值：120", text(form, R.id.tv_add_high_persure_choose));
		type(form, R.id.desc1_view, "头晕减轻");
		addPhoto(form);
		click(form, R.id.sendBtn);
		assertTrue(toastShown("提交成功"));
		assertTrue(form.isFinishing());

		ActivityFollowUpList list = plans(main, R.id.button1);
		// One of the two reports is in, so one remains.
		assertEquals("需要填写2份报告，还剩1份报告未填写", ((TextView) row(list, 1).findViewById(R.id.countTv)).getText().toString());
		row(list, 1).performClick();
		ActivityOutPatientFU again = next(list, ActivityOutPatientFU.class);
		// While reports remain, the form carries a footer; row 0 of its list is the report already
		// sent.
		assertEquals(1, list(again).getFooterViewsCount());
		assertEquals("报告2", text(again, R.id.titleTv));
		row(again, 0).performClick();
		ActivityOutPatientDetail detail = next(again, ActivityOutPatientDetail.class);
		// These lines come from the radio choices machineTime1 and change2 and the chooser values
		// above; the urine line is hidden on an outpatient report.
		assertEquals("服药情况未遵守医嘱或有遗漏", text(detail, R.id.medicineTv));
		assertEquals("症状变化：加重", text(detail, R.id.statusTv));
		assertEquals("体温：37.5 血糖：5.3 血压低值：80 血压高值：120", text(detail, R.id.quotaTv));
		assertEquals("描述：头晕减轻", text(detail, R.id.descTv));
		assertEquals("病历/处方图片1张", text(detail, R.id.countTv));
		assertEquals(View.GONE, detail.findViewById(R.id.urineTv).getVisibility());

		// The second report is sent with nothing filled in, and the form still finishes.
		click(again, R.id.sendBtn);
		assertTrue(waitFor(again::isFinishing));
		list = plans(main, R.id.button1);
		assertEquals("需要填写2份报告，全部已经完成", ((TextView) row(list, 1).findViewById(R.id.countTv)).getText().toString());
		row(list, 1).performClick();
		ActivityOutPatientFU done = next(list, ActivityOutPatientFU.class);
		// With every report in, the form drops its footer and lists just the two sent reports.
		assertEquals(0, list(done).getFooterViewsCount());
		assertEquals(2, list(done).getAdapter().getCount());
	}

	@Test
	public void outpatientReportSendsAgainAfterRefusal() throws Exception {
		ActivityMain main = home(10000);
		// A 1-report plan: first is its report form, left open while a second form for the same
		// plan is opened from the list.
		Activity first = plan(main, R.id.button1, 1);
		ActivityFollowUpList list = plans(main, R.id.button1);
		row(list, 1).performClick();
		ActivityOutPatientFU second = next(list, ActivityOutPatientFU.class);
		// Once first has sent the only report, the server refuses the second form's report and
		// keeps that form open. A second press is refused again, and the backend still holds a
		// single item.
		click(first, R.id.sendBtn);
		assertTrue(waitFor(first::isFinishing));
		assertTrue(toastAfter(() -> click(second, R.id.sendBtn), "随访报告已全部提交"));
		click(second, R.id.sendBtn);
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2));
		assertFalse(second.isFinishing());
		assertEquals(1, backend.followUps().get(0).getJSONArray("items").length());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void afterDischargeReportShowsWoundAndUrineInDetail() throws Exception {
		ActivityMain main = home(10000);
		Activity form = plan(main, R.id.button3, 1);
		answer(form, form.findViewById(R.id.tv_add_wound_choose), ActivityChooseWound.class, c -> confirm(c, 7));
		assertEquals("疼痛度：7", text(form, R.id.tv_add_wound_choose));
		((RadioButton) form.findViewById(R.id.break2)).performClick();
		((RadioButton) form.findViewById(R.id.food1)).performClick();
		type(form, R.id.urineEt, "大便干燥");
		// The after-discharge report goes out without any photo, since the non-picture pick adds
		// none.
		pickFromAlbum(form, R.id.iv_add_medical_add_image, notAPicture());
		click(form, R.id.sendBtn);
		assertTrue(toastShown("提交成功"));
		// The wound chooser's single picker, set to 7, is sent as pain_status "7".
		JSONObject item = backend.followUps().get(0).getJSONArray("items").getJSONObject(0);
		assertEquals("7", item.getString("pain_status"));
		// wound_status 愈合中 follows the break2 radio button and shows in the detail too, as food1
		// shows as 正常饮食.
		assertEquals("愈合中", item.getString("wound_status"));

		ActivityFollowUpList list = plans(main, R.id.button3);
		row(list, 1).performClick();
		ActivityAfterFU done = next(list, ActivityAfterFU.class);
		// A 1-report plan is complete after this one send, so its form opens with no footer.
		assertEquals(0, list(done).getFooterViewsCount());
		row(done, 0).performClick();
		ActivityHospitalDetail detail = next(done, ActivityHospitalDetail.class);
		assertEquals("大小便情况：大便干燥", text(detail, R.id.urineTv));
		assertTrue(text(detail, R.id.quotaTv).endsWith("疼痛度：7"));
		assertEquals("伤口愈合：愈合中", text(detail, R.id.woundTv));
		assertEquals("饮食情况：正常饮食", text(detail, R.id.foodTv));
	}

	@Test
	public void errorPageRepliesShowNetworkError() throws Exception {
		ActivityMain main = home(10000);
		// All three forms are opened while requests still work. errorPages() then makes the
		// backend answer with error pages, and each send shows 网络异常 and keeps its form open.
		Activity outpatient = plan(main, R.id.button1, 1);
		Activity afterDischarge = plan(main, R.id.button3, 1);
		ActivityFollowUpBrief brief = brief(main, R.id.button1);
		chooseDoctor(brief);
		errorPages();
		for (Activity form : new Activity[] { outpatient, afterDischarge, brief }) {
			assertTrue(toastAfter(() -> click(form, R.id.sendBtn), "网络异常"));
			assertFalse(form.isFinishing());
		}
		// The plan list's own load also turns an error page into the same toast.
		click(main, R.id.button1);
		assertTrue(toastAfter(() -> next(main, ActivityFollowUpList.class), "网络异常"));
	}
}
