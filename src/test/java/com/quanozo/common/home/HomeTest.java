/*
 * Checks the home screen of a logged-in user. It covers the banner pager the backend fills, the
 * five home buttons and the screens they start, and the bottom tabs with the fragment each puts in
 * the container. It also covers the back key's press-twice-to-leave rule. idleFor moves the main
 * looper's clock forward, and that one clock drives both the banner's flipping and the back key's
 * time window.
 */
package com.quanozo.common.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityFastQuestionList;
import com.quanozo.common.activity.ActivityFollowUpList;
import com.quanozo.common.activity.ActivityInspectionReportList;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityUrgentCall;
import com.quanozo.common.fragment.ChatHistoryFragment;
import com.quanozo.common.fragment.ContactlistFragment;
import com.quanozo.common.fragment.FragmentHealthRecord;
import com.quanozo.common.fragment.FragmentMain;
import com.quanozo.common.fragment.FragmentRecharge;
import com.quanozo.masses.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

	@Before
	public void noChats() {
		// Runs before every test and logs out of the chat service first.
		EMChatManager.getInstance().logout();
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs what falls due, without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void homeTabFlipsTwoBannersFromTheBackend() throws Exception {
		ActivityMain main = login();
		ViewPager pager = (ViewPager) main.findViewById(R.id.bannerVp);
		// Two pages, each an ImageView that must end up showing a picture.
		assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getChildCount() == 2));
		assertTrue(waitFor(showsPicture((ImageView) pager.getChildAt(0))));
		assertTrue(waitFor(showsPicture((ImageView) pager.getChildAt(1))));
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// After 10 s idle the pager shows page 1, and after another 10 s it is back at page 0.
		// Once the tab switches to myShop, 10 more seconds leave it at page 0.
		idleFor(10000);
		assertEquals(1, pager.getCurrentItem());
		idleFor(10000);
		assertEquals(0, pager.getCurrentItem());
		click(main, R.id.myShop);
		idleFor(10000);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		ActivityMain main = login();
		click(main, R.id.button1);
		// button1 and button3 open the same list screen and differ only in the type extra,
		// outpatient or in_hospital.
		assertEquals("outpatient", next(main, ActivityFollowUpList.class).getIntent().getStringExtra("type"));
		click(main, R.id.button2);
		assertNotNull(next(main, ActivityInspectionReportList.class));
		click(main, R.id.button3);
		assertEquals("in_hospital", next(main, ActivityFollowUpList.class).getIntent().getStringExtra("type"));
		click(main, R.id.button4);
		assertNotNull(next(main, ActivityFastQuestionList.class));
		click(main, R.id.button5);
		assertNotNull(next(main, ActivityUrgentCall.class));
	}

	@Test
	public void eachTabShowsItsFragment() throws Exception {
		ActivityMain main = login();
		int[] tabs = { R.id.myNews, R.id.myConnact, R.id.myList, R.id.myShop, R.id.myMain };
		Class<?>[] kinds = { ChatHistoryFragment.class, ContactlistFragment.class, FragmentHealthRecord.class,
				FragmentRecharge.class, FragmentMain.class };
		for (int i = 0; i < tabs.length; i++) {
			click(main, tabs[i]);
			waitFor(() -> true);
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// The class name is the failure message, so a failure names the tab whose fragment was
			// wrong or hidden.
			assertTrue(kinds[i].getSimpleName(), kinds[i].isInstance(shown) && shown.isVisible());
		}
	}

	private static void back(ActivityMain main) {
		// A full press: key down, then key up.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** ActivityMain reads System.currentTimeMillis(); instrumenting it puts that on Robolectric's clock. */
	@Test
	@Config(instrumentedPackages = "com.quanozo.common.activity")
	public void backTwiceWithinThreeSecondsLeaves() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device clock shows today, not 1970
		ActivityMain main = login();
		// The first back press shows the toast and stays. The second comes 3.5 s later, past the 3
		// s window, so it counts as a first press again; the reset makes sure the toast checked is
		// the new one. The third comes 2.5 s after the second, inside the window, and finishes the
		// activity.
		back(main);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		idleFor(3500);
		ShadowToast.reset();
		back(main);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		idleFor(2500);
		back(main);
		assertTrue(main.isFinishing());
	}
}
