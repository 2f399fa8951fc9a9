/*
 * Tests the urgent call screen that the home tab's button5 opens: choosing doctor 张明, the price it
 * shows, the time spinner's choice sent as expire_count, and the charge taken from the balance.
 * The second test walks through a local refusal, a server refusal and an error page. It then shows
 * the same open screen sending once each cause is gone.
 */
package com.quanozo.common.followup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityRecharge;
import com.quanozo.common.activity.ActivityUrgentCall;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.utils.Constant;
import com.quanozo.masses.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class UrgentCallTest extends FollowUpSteps {

	private static ActivityUrgentCall urgentCall(ActivityMain main) {
		click(main, R.id.button5);
		return next(main, ActivityUrgentCall.class);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void urgentCallChargesTheDoctorsPrice() throws Exception {
		// 8000 fen shows as 80.00元; the call costs 5 flowers worth 50元, leaving 3000 fen.
		ActivityUrgentCall call = urgentCall(home(8000));
		assertEquals("账户余额80.00元", text(call, R.id.acc_view));
		chooseDoctor(call);
		assertEquals("张明", text(call, R.id.tv_add_doctor_choose));
		assertEquals("需要花朵5朵，（价值50元）", text(call, R.id.price_view));
		Spinner time = (Spinner) call.findViewById(R.id.spinnerTime);
		assertEquals(5, time.getCount());
		assertEquals("不限时", time.getItemAtPosition(4));
		// Position 3 of the five time choices is sent as expire_count 24; the default choice, in
		// the other test, is sent as 3.
		time.setSelection(3);
		assertTrue(waitFor(() -> time.getSelectedItemPosition() == 3));
		type(call, R.id.desc_view, "胸闷");
		addPhoto(call);
		pickFromAlbum(call, R.id.iv_add_medical_add_image, notAPicture());
		click(call, R.id.sendBtn);
		assertTrue(toastShown("提交成功"));
		assertTrue(call.isFinishing());
		assertEquals(3000, HaoyishengApplication.accountMoney);
		JSONObject sent = backend.urgencyCalls().get(0);
		assertEquals(24, sent.getInt("expire_count"));
		assertEquals("胸闷", sent.getString("description"));
		assertEquals(1, sent.getJSONArray("images_url").length());
	}

	@Test
	public void urgentCallNeedsDoctorAndMoneyAndSendsAgainAfterRefusal() throws Exception {
		// 4999 fen is one fen short of the 5000 fen call.
		ActivityMain main = home(4999);
		ActivityUrgentCall call = urgentCall(main);
		click(call, R.id.buttonBuy);
		next(call, ActivityRecharge.class);
		click(call, R.id.sendBtn);
		assertEquals("必须要选择一名医生才可以", ShadowToast.getTextOfLatestToast());
		chooseDoctor(call);
		click(call, R.id.sendBtn);
		assertEquals("余额不足，请充值！", ShadowToast.getTextOfLatestToast());
		balance(5000);
		// Only the backend drops to 4999, so the app's own check, still seeing 5000 from
		// balance(), passes and the server refuses.
		backend.setBalance(HaoyishengApplication.getInstance().getUid(), 4999);
		assertTrue(toastAfter(() -> click(call, R.id.sendBtn), "余额不足，请充值！"));
		assertFalse(call.isFinishing());
		assertTrue(backend.urgencyCalls().isEmpty());
		errorPages();
		assertTrue(toastAfter(() -> click(call, R.id.sendBtn), "网络异常"));
		assertFalse(call.isFinishing());
		// Restores the host to the backend's address so the next send is answered normally.
		Constant.HOST_URI = backend.url();
		backend.setBalance(HaoyishengApplication.getInstance().getUid(), 5000);
		click(call, R.id.sendBtn);
		assertTrue(toastShown("提交成功"));
		assertEquals(0, HaoyishengApplication.accountMoney);
		assertEquals(3, backend.urgencyCalls().get(0).getInt("expire_count"));
	}
}
