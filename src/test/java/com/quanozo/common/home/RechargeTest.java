package com.quanozo.common.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.UnionPaySide;

import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityChooseDoctor;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityRecharge;
import com.quanozo.common.activity.ActivityUrgentCall;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.User;
import com.quanozo.common.utils.Constant;
import com.quanozo.masses.R;
import com.unionpay.uppay.PayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RechargeTest extends AppTest {

	/** Opens the balance and journal tab. */
	private static ListView shop(ActivityMain main) {
		click(main, R.id.myShop);
		waitFor(() -> main.findViewById(R.id.chargeBtn) != null); // the list lays out its header
		// The journal list, whose first entry is a header holding the balance and the charge
		// button.
		return (ListView) main.findViewById(R.id.base_list);
	}

	/**
	 * Gives the account a balance, opens the tab and waits until it shows that balance. Only the
	 * tab's own reply can show it, so no older reply is left to land after a later change.
	 */
	private ListView shop(ActivityMain main, int fen, String yuan) throws Exception {
		// Set before the tab opens, so the tab's own request reads this balance.
		backend.setBalance(HaoyishengApplication.getInstance().getUid(), fen);
		ListView list = shop(main);
		assertTrue(balanceShows(main, yuan));
		return list;
	}

	private static boolean balanceShows(Activity a, String yuan) {
		return waitFor(() -> yuan.equals(text(a, R.id.account)));
	}

	/** The journal row under the header: what for, amount, time. */
	private static String[] row(ListView list, int position) {
		// position + 1 skips the header, so position 0 is the first journal entry.
		View v = list.getAdapter().getView(position + 1, null, list);
		return new String[] { ((TextView) v.findViewById(R.id.tv_recharge_category)).getText().toString(),
				((TextView) v.findViewById(R.id.tv_recharge_detail)).getText().toString(),
				((TextView) v.findViewById(R.id.tv_recharge_time)).getText().toString() };
	}

	/** Presses 充值 and returns the UnionPay screen it starts with the payment number. */
	private static Intent topUp(Activity from) {
		click(from, R.id.chargeBtn);
		// The UnionPay screen starts only after the payment-number reply, so the test polls until
		// an activity is queued; getNextStartedActivity then takes it off the queue.
		assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		Intent pay = shadowOf(from).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		// The number the app kept from the backend's reply is the one passed on to UnionPay.
		assertEquals(HaoyishengApplication.tn, pay.getStringExtra("tn"));
		return pay;
	}

	/** Runs the UnionPay stand-in, presses the button with this label and hands its answer back. */
	private static void payScreen(Activity from, Intent pay, String label) {
		PayActivity screen = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		ViewGroup layout = (ViewGroup) screen.findViewById(android.R.id.content);
		ViewGroup buttons = (ViewGroup) layout.getChildAt(0);
		// Clicks the button whose text matches the label. The screen must then finish, and its
		// result code and intent are delivered back to the app.
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (label.equals(((TextView) buttons.getChildAt(i)).getText().toString()))
				buttons.getChildAt(i).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(from).receiveResult(pay, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor(() -> true);
	}

	/** The answer of a UnionPay that took the money. */
	private static void paid(Activity from, Intent pay) {
		shadowOf(from).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must still be showing, so an earlier dismissed dialog cannot pass the check.
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void tabShowsBalanceAndWhatAnUrgentCallCost() throws Exception {
		ActivityMain main = login();
		ListView list = shop(main, 10000, "100.00元");
		// Only the header, with no journal entries yet.
		assertEquals(1, list.getCount());

		click(main, R.id.myMain);
		waitFor(() -> true);
		click(main, R.id.button5);
		ActivityUrgentCall call = next(main, ActivityUrgentCall.class);
		click(call, R.id.rl_add_doctor);
		Intent choose = shadowOf(call).getNextStartedActivity();
		assertEquals(ActivityChooseDoctor.class.getName(), choose.getComponent().getClassName());
		// The doctor is handed back directly as the chooser's result, carrying an urgent price of
		// 5000 fen, instead of running the chooser.
		User doctor = new User();
		doctor.setUid("801");
		doctor.setNick("张明");
		doctor.setUnrgentPrice(5000);
		shadowOf(call).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("user", doctor));
		((EditText) call.findViewById(R.id.desc_view)).setText("胸口疼");
		click(call, R.id.sendBtn);
		assertTrue(waitFor(call::isFinishing));

		// 10000 − 5000 fen shows as 50.00元, and the journal gains one entry (header + 1) naming
		// the call and the doctor.
		ListView after = shop(main);
		assertTrue(balanceShows(main, "50.00元"));
		assertTrue(waitFor(() -> after.getCount() == 2));
		String[] row = row(after, 0);
		assertEquals("紧急呼叫 张明", row[0]);
		assertEquals("-50元", row[1]);
		// The time must read as yyyy-MM-dd HH:mm:ss; the actual value is the failure message.
		assertTrue(row[2], row[2].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
	}

	@Test
	public void topUpFromTabIsLeftUnpaid() throws Exception {
		ActivityMain main = login();
		ListView list = shop(main);
		assertTrue(balanceShows(main, "0.00元"));
		Intent pay = topUp(main);
		// Confirming on an order the backend never marked paid ends in the failure dialog, and
		// cancelling ends in the cancelled dialog. Neither one changes the balance or the journal.
		payScreen(main, pay, "确认支付");
		assertEquals("支付失败！", dialogMessage());
		payScreen(main, topUp(main), "取消");
		assertEquals("用户取消了支付", dialogMessage());
		assertEquals("0.00元", text(main, R.id.account));
		assertEquals(1, list.getCount());
	}

	@Test
	public void paidTopUpRaisesBalanceAndShowsInJournal() throws Exception {
		ActivityMain main = login();
		// 100 fen plus the 50元 top-up gives 5100 fen, shown as 51.00元.
		ListView list = shop(main, 100, "1.00元");
		EditText amount = (EditText) main.findViewById(R.id.et_fragment_recharge_money);
		amount.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		amount.setText("50");
		Intent pay = topUp(main);
		// The backend must know the payment number as paid before the success answer arrives; the
		// recharge-screen test shows an unpaid one is refused.
		UnionPaySide.markPaid(backend, pay.getStringExtra("tn"));
		paid(main, pay);
		assertEquals("支付成功！", dialogMessage());
		assertTrue(balanceShows(main, "51.00元"));
		assertTrue(waitFor(() -> list.getCount() == 2));
		assertEquals("充值", row(list, 0)[0]);
		assertEquals("50元", row(list, 0)[1]);
	}

	@Test
	public void topUpFromRechargeScreenCreditsOnlyWhatWasPaid() throws Exception {
		ActivityMain main = login();
		click(main, R.id.button5);
		ActivityUrgentCall call = next(main, ActivityUrgentCall.class);
		click(call, R.id.buttonBuy);
		ActivityRecharge recharge = next(call, ActivityRecharge.class);
		// Opened from the urgent call screen, the recharge screen hides its ll_recharge_top0 part.
		assertEquals(View.GONE, recharge.findViewById(R.id.ll_recharge_top0).getVisibility());
		click(recharge, R.id.rb_recharge1);
		Intent pay = topUp(recharge);
		payScreen(recharge, pay, "取消");
		assertEquals("用户取消了支付", dialogMessage());
		// A success answer for an order the backend has not marked paid is refused with 订单未支付: the
		// screen stays and nothing is credited. After markPaid, the same answer credits 5000 fen,
		// so rb_recharge1 is a 50元 top-up, and the screen closes.
		paid(recharge, pay);
		assertTrue(toastShown("订单未支付"));
		assertFalse(recharge.isFinishing());
		assertEquals(0, HaoyishengApplication.accountMoney);
		UnionPaySide.markPaid(backend, pay.getStringExtra("tn"));
		paid(recharge, pay);
		assertTrue(toastShown("充值成功"));
		assertTrue(recharge.isFinishing());
		assertEquals(5000, HaoyishengApplication.accountMoney);
	}

	@Test
	public void topUpNeedsAnAmountAndTheNetwork() throws Exception {
		ActivityMain main = login();
		shop(main);
		EditText amount = (EditText) main.findViewById(R.id.et_fragment_recharge_money);
		amount.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		click(main, R.id.chargeBtn);
		// Read without waiting: an empty amount is refused before any request.
		assertEquals("请选择或输入充值金额", ShadowToast.getTextOfLatestToast());
		// An amount of 0 gets past that check, but the payment-number request fails. The app shows
		// the network dialog and starts no UnionPay screen.
		amount.setText("0");
		click(main, R.id.chargeBtn);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		assertEquals("网络连接失败,请重试!", dialogMessage());
		assertNull(shadowOf(main).peekNextStartedActivity());
		// Dismissed so that the next dialogMessage() check needs a new dialog to be showing.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// CHARGE_URL is a separate string built from HOST_URI, so it has to be rebuilt for the
		// charge request to go to the new host too.
		Constant.HOST_URI = "http://127.0.0.1:1/";
		Constant.CHARGE_URL = Constant.HOST_URI + "api/payment_number/";
		// Leaving the tab and opening it again makes it load its journal from the new host, which
		// fails with 得不到交易列表数据.
		click(main, R.id.myMain);
		waitFor(() -> true);
		shop(main);
		assertTrue(toastShown("得不到交易列表数据"));
		// Looked up again after the tab is reopened, rather than reusing the earlier reference.
		amount = (EditText) main.findViewById(R.id.et_fragment_recharge_money);
		amount.setText("30");
		click(main, R.id.chargeBtn);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		// A valid amount now fails as well, since the payment-number request goes to the failing
		// host.
		assertEquals("网络连接失败,请重试!", dialogMessage());
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void balanceBroadcastUpdatesTheBalanceShown() throws Exception {
		ActivityMain main = login();
		shop(main, 100, "1.00元");
		// Only the backend changes here. The broadcast makes the app fetch the balance again,
		// updating both the tab and the cached accountMoney: 12345 fen shows as 123.45元.
		backend.setBalance(HaoyishengApplication.getInstance().getUid(), 12345);
		main.sendBroadcast(new Intent(Constant.UPDATE_MONEY_ACTION));
		assertTrue(balanceShows(main, "123.45元"));
		assertEquals(12345, HaoyishengApplication.accountMoney);
	}
}
