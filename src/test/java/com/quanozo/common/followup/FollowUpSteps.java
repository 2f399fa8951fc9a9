package com.quanozo.common.followup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import backend.BackendServer;

import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityAfterFU;
import com.quanozo.common.activity.ActivityChooseDoctor;
import com.quanozo.common.activity.ActivityFollowUpBrief;
import com.quanozo.common.activity.ActivityFollowUpList;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityOutPatientFU;
import com.quanozo.common.activity.AddContactActivity;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.utils.Constant;
import com.quanozo.masses.R;

import java.util.function.Consumer;



/** Steps the follow-up and urgent-call tests share: a user with doctor 张明 and money, choosers, photos. */
abstract class FollowUpSteps extends AppTest {

	/** Logs in, adds doctor 张明 by code as a user does, and gives the user this balance (fen). */
	protected ActivityMain home(int fen) throws Exception {
		ActivityMain main = login();
		click(main, R.id.ll_left);
		AddContactActivity add = next(main, AddContactActivity.class);
		((EditText) add.findViewById(R.id.edit_note)).setText("" + BackendServer.DOCTOR_ZHANG);
		click(add, R.id.search);
		assertTrue(waitFor(() -> HaoyishengApplication.ifInContactListById("" + BackendServer.DOCTOR_ZHANG)));
		balance(fen);
		return main;
	}

	/** The backend sets the balance and the app refreshes it through its own broadcast. */
	protected void balance(int fen) throws Exception {
		backend.setBalance(HaoyishengApplication.getInstance().getUid(), fen);
		app().sendBroadcast(new Intent(Constant.UPDATE_MONEY_ACTION));
		assertTrue(waitFor(() -> HaoyishengApplication.accountMoney == fen));
	}

	/** Clicks the trigger, lets the chooser it starts act, and hands the chooser's answer back. */
	protected static <T extends Activity> T answer(Activity from, View trigger, Class<T> type, Consumer<T> act) {
		trigger.performClick();
		Intent request = shadowOf(from).peekNextStartedActivity();
		T chooser = next(from, type);
		act.accept(chooser);
		assertTrue(chooser.isFinishing());
		shadowOf(from).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		return chooser;
	}

	protected static void chooseDoctor(Activity form) {
		answer(form, form.findViewById(R.id.rl_add_doctor), ActivityChooseDoctor.class,
				c -> shadowOf((ListView) c.findViewById(R.id.list)).performItemClick(0));
	}

	/** Picks a photo from the album through the popup and waits for its upload's thumbnail. */
	protected static void addPhoto(Activity form) throws Exception {
		ViewGroup images = (ViewGroup) form.findViewById(R.id.lbl_add_medical_add_image);
		int before = images.getChildCount();
		addPicture(form, R.id.iv_add_medical_add_image, false, 200, 150);
		assertTrue(waitFor(() -> images.getChildCount() == before + 1));
	}

	/** Opens a plan list from the home tab (button1 outpatient, button3 in hospital) once its plans are in. */
	protected static ActivityFollowUpList plans(ActivityMain main, int button) {
		click(main, button);
		ActivityFollowUpList list = next(main, ActivityFollowUpList.class);
		assertTrue(waitFor(() -> ((HeaderViewListAdapter) list(list).getAdapter()).getWrappedAdapter() != null));
		return list;
	}

	protected static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.base_list);
	}

	/** The view the list shows at this position (headers and footers count), bound as on screen. */
	protected static View row(Activity a, int position) {
		return list(a).getAdapter().getView(position, null, list(a));
	}

	protected static ActivityFollowUpBrief brief(ActivityMain main, int button) {
		ActivityFollowUpList list = plans(main, button);
		row(list, 0).findViewById(R.id.createBtn).performClick();
		return next(list, ActivityFollowUpBrief.class);
	}

	/** Makes a plan of this many reports with doctor 张明 from the home button and returns the report form it opens. */
	protected static Activity plan(ActivityMain main, int button, int count) {
		ActivityFollowUpBrief brief = brief(main, button);
		chooseDoctor(brief);
		((Spinner) brief.findViewById(R.id.spinnerCount)).setSelection(count - 1);
		assertTrue(waitFor(() -> text(brief, R.id.timeTv).contains("共" + count + "次")));
		click(brief, R.id.sendBtn);
		assertTrue(waitFor(brief::isFinishing));
		Class<? extends Activity> form = button == R.id.button1 ? ActivityOutPatientFU.class : ActivityAfterFU.class;
		return next(brief, form);
	}

	/** Turns a chooser's pickers np1, np2, np3 to these values (the rest stay) and confirms. */
	protected static void confirm(Activity chooser, int... values) {
		int[] ids = { R.id.np1, R.id.np2, R.id.np3 };
		for (int i = 0; i < values.length; i++) ((NumberPicker) chooser.findViewById(ids[i])).setValue(values[i]);
		click(chooser, R.id.ll_right);
	}
}
