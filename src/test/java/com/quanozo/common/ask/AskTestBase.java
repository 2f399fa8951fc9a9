package com.quanozo.common.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityDoctorDetail;
import com.quanozo.common.activity.ActivityRegion;
import com.quanozo.common.activity.ChatActivity;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.Region;
import com.quanozo.masses.R;


/** Steps the question and report screens share: album photos, the region picker, a doctor's reply row. */
abstract class AskTestBase extends AppTest {

	/** Picks a small real picture from the album as the add-image view offers it; waits for its thumbnail. */
	protected void addPhoto(Activity a, int addId, ViewGroup images) throws Exception {
		int before = images.getChildCount();
		addPicture(a, addId, false, 200, 150);
		assertTrue(waitFor(() -> images.getChildCount() == before + 1));
	}

	/** Opens the region picker from the button, drills province then city, and hands the choice back. */
	protected void chooseRegion(Activity a, int buttonId, String province, String city) {
		click(a, buttonId);
		Intent started = shadowOf(a).peekNextStartedActivity();
		ActivityRegion region = next(a, ActivityRegion.class);
		pickRow(region, province);
		pickRow(region, city);
		assertTrue(region.isFinishing());
		shadowOf(a).receiveResult(started, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
	}

	private void pickRow(ActivityRegion region, String name) {
		ListView list = region.findViewById(R.id.lv_region);
		assertTrue(waitFor(() -> position(list, name) >= 0));
		list.performItemClick(null, position(list, name), 0);
	}

	private static int position(ListView list, String name) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (name.equals(((Region) list.getAdapter().getItem(i)).name)) return i;
		return -1;
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The list's row at this position (headers count), once the list has laid it out. */
	protected static View row(ListView list, int position) {
		assertTrue(waitFor(() -> list.getChildCount() > position));
		return list.getChildAt(position);
	}

	/** Taps a doctor's reply: not yet a contact, it opens the doctor's detail, where the doctor is added; then it opens the chat. */
	protected static void replyOpensDoctorThenChat(Activity screen, View reply) {
		String doctor = String.valueOf(BackendServer.DOCTOR_ZHANG);
		reply.performClick();
		ActivityDoctorDetail detail = next(screen, ActivityDoctorDetail.class);
		click(detail, R.id.btn_add_doctor);
		assertTrue(waitFor(() -> HaoyishengApplication.getInstance().getContactList().containsKey(doctor)));
		reply.performClick();
		ChatActivity chat = next(screen, ChatActivity.class);
		assertEquals(doctor, chat.getIntent().getStringExtra("id"));
	}
}
