/*
 * Robolectric tests for the quick-question flow. A logged-in user opens the question list from the
 * home screen, then opens the ask form, fills it in and sends it, and the list is handed the
 * form's result so it reloads. openAsk stores the list activity and the ask request intent in
 * fields that send and questions read later, so openAsk must run first in each test. The other
 * tests cover the region picker, the question detail with its photos and replies, the eight-photo
 * limit, a send refused without session cookies, and the network error toast when the backend
 * serves error pages.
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
import android.widget.ImageView;
import android.widget.ListView;

import backend.BackendServer;

import com.quanozo.common.activity.ActivityFastAsk;
import com.quanozo.common.activity.ActivityFastAskDetail;
import com.quanozo.common.activity.ActivityFastQuestionList;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityRegion;
import com.quanozo.common.model.FastAskInfo;
import com.quanozo.masses.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class FastAskTest extends AskTestBase {
	/**
	 * Set by openAsk and used by send, questions and errorPageRepliesShowNetworkError as the
	 * activity that receives results and shows the reloaded rows.
	 */
	private ActivityFastQuestionList list;
	/**
	 * The intent that started the ask form, kept so send can answer that same request with the
	 * form's result code; it is captured again whenever a test reopens the form.
	 */
	private Intent asking;

	/** Home tab, fourth button, then the list's ask button. */
	private ActivityFastAsk openAsk() throws Exception {
		ActivityMain main = login();
		click(main, R.id.button4);
		list = next(main, ActivityFastQuestionList.class);
		list.findViewById(R.id.createBtn).performClick();
		// Captured before the form is opened, so that send can answer this request later.
		asking = shadowOf(list).peekNextStartedActivity();
		return next(list, ActivityFastAsk.class);
	}

	/** Sends the question and hands the result back to the list, which reloads. */
	private void send(ActivityFastAsk ask) {
		click(ask, R.id.sendBtn);
		// A refused send leaves the form open (see sendWorksAgainAfterRefusal), so the form
		// finishing is the sign the question was accepted.
		assertTrue(waitFor(ask::isFinishing));
		// The data is null because the list reacts to the result code alone and reloads.
		shadowOf(list).receiveResult(asking, shadowOf(ask).getResultCode(), null);
	}

	private ListView questions() {
		ListView view = list.findViewById(R.id.base_list);
		// The reloaded list is expected to hold two rows, with the new question at position 1.
		assertTrue(waitFor(() -> view.getAdapter().getCount() == 2));
		return view;
	}

	/** Asks a question with every field, the extra section and two album photos; returns the reloaded list. */
	private ListView askQuestion() throws Exception {
		ActivityFastAsk ask = openAsk();
		type(ask, R.id.desc_view, "腹痛");
		// These are the second choices of the last-time group and the department group; the
		// department later appears in the list as 儿科.
		click(ask, R.id.rb_lasttime2);
		click(ask, R.id.rb_department2);
		// Tapping the extra row must reveal the extra area before its four fields can be typed
		// into.
		click(ask, R.id.extraRl);
		assertEquals(View.VISIBLE, ask.findViewById(R.id.extraArea).getVisibility());
		type(ask, R.id.desc1_view, "受凉");
		type(ask, R.id.desc2_view, "阿司匹林");
		type(ask, R.id.desc3_view, "阑尾切除");
		type(ask, R.id.desc4_view, "无");
		ViewGroup images = ask.findViewById(R.id.lbl_add_medical_add_image);
		addPhoto(ask, R.id.iv_add_medical_add_image, images);
		addPhoto(ask, R.id.iv_add_medical_add_image, images);
		send(ask);
		return questions();
	}

	@Test
	public void askedQuestionShowsInList() throws Exception {
		View row = row(askQuestion(), 1);
		assertEquals("问题描述：腹痛", text(row, R.id.descTv));
		assertEquals("科室：儿科", text(row, R.id.departmentTv));
		// A question that was just sent has no replies yet.
		assertEquals("共收到0条回复", text(row, R.id.countTv));
	}

	@Test
	public void regionDrillsTwoLevels() throws Exception {
		ActivityFastAsk ask = openAsk();
		// The form starts at a default city. Choosing a province and then a city replaces the
		// location with the city name only.
		assertEquals("保定市", text(ask, R.id.locationTv));
		chooseRegion(ask, R.id.changeLocationBtn, "山东省", "青岛市");
		assertEquals("青岛市", text(ask, R.id.locationTv));
	}

	@Test
	public void regionNetworkFailureShowsMessage() throws Exception {
		ActivityFastAsk ask = openAsk();
		// Stopping the backend makes the region screen's load fail as soon as it opens.
		backend.stop();
		click(ask, R.id.changeLocationBtn);
		ActivityRegion region = next(ask, ActivityRegion.class);
		assertTrue(toastShown("网络异常"));
		// Backing out without a region is refused with a prompt, and the region screen stays open.
		region.onBackPressed();
		assertEquals("请先选择一个地区", ShadowToast.getTextOfLatestToast());
		assertFalse(region.isFinishing());
	}

	@Test
	public void detailShowsExtrasImagesAndReplies() throws Exception {
		ListView questions = askQuestion();
		// The reply is added on the backend before the detail opens, so the detail's first load
		// includes it. The question id comes from the adapter item at row 1.
		backend.addReply(((FastAskInfo) questions.getAdapter().getItem(1)).id, BackendServer.DOCTOR_ZHANG, "多喝水，注意休息");
		questions.performItemClick(row(questions, 1), 1, 0);
		ActivityFastAskDetail detail = next(list, ActivityFastAskDetail.class);
		ListView replies = detail.findViewById(R.id.base_list);
		View header = row(replies, 0);
		// The header joins the description and the four extra fields in the form's order,
		// separated by blank lines.
		assertEquals("我的问题:腹痛\n\n突发诱因：受凉\n\n近三个月其他疾病或服药：阿司匹林\n\n以往手术史：阑尾切除\n\n遗传病：无",
				text(header, R.id.descTv));
		ViewGroup images = header.findViewById(R.id.linearBreakedlayout_images);
		// The two album photos are followed by two more children; only the first two are checked
		// for a loaded picture.
		assertEquals(2 + 2, images.getChildCount());
		for (int i = 0; i < 2; i++)
			assertTrue(waitFor(showsPicture((ImageView) images.getChildAt(i))));
		View reply = row(replies, 1);
		assertEquals("张明", text(reply, R.id.nameTv));
		assertEquals("多喝水，注意休息", text(reply, R.id.descTv));
		// Each tap on the toggle flips its label between 收起 and 展开.
		reply.findViewById(R.id.descRightTv).performClick();
		assertEquals("收起", text(reply, R.id.descRightTv));
		reply.findViewById(R.id.descRightTv).performClick();
		assertEquals("展开", text(reply, R.id.descRightTv));
		replyOpensDoctorThenChat(detail, reply.findViewById(R.id.base_container));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ninthPhotoIsRefused() throws Exception {
		ActivityFastAsk ask = openAsk();
		ViewGroup images = ask.findViewById(R.id.lbl_add_medical_add_image);
		// A non-picture picked from the album adds nothing, so after eight photos the count below
		// is eight plus the same two extra children as in the detail test.
		pickFromAlbum(ask, R.id.iv_add_medical_add_image, notAPicture());
		for (int i = 0; i < 8; i++)
			addPhoto(ask, R.id.iv_add_medical_add_image, images);
		// A ninth tap is refused with the eight-photo limit toast and adds no child.
		click(ask, R.id.iv_add_medical_add_image);
		assertEquals("最多添加8张", ShadowToast.getTextOfLatestToast());
		assertEquals(8 + 2, images.getChildCount());
	}

	@Test
	public void sendWorksAgainAfterRefusal() throws Exception {
		ActivityFastAsk ask = openAsk();
		CookieStore cookies = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
		// The cookies are copied before removeAll so the session can be put back afterwards.
		List<HttpCookie> session = new ArrayList<>(cookies.getCookies());
		cookies.removeAll();
		click(ask, R.id.sendBtn);
		// Without session cookies the send is refused with the login prompt, and the form stays
		// open.
		assertTrue(toastShown("请先登录"));
		assertFalse(ask.isFinishing());
		for (HttpCookie cookie : session)
			cookies.add(URI.create(backend.url()), cookie);
		send(ask);
		assertEquals(2, questions().getAdapter().getCount());
	}

	@Test
	public void errorPageRepliesShowNetworkError() throws Exception {
		ListView questions = askQuestion();
		// From here on, the backend answers with error pages, so each load below shows the network
		// error toast.
		errorPages();
		questions.performItemClick(row(questions, 1), 1, 0);
		next(list, ActivityFastAskDetail.class);
		assertTrue(toastShown("网络异常"));
		list.findViewById(R.id.createBtn).performClick();
		// The request is captured again because the form opens a second time, and the later result
		// has to match this request.
		asking = shadowOf(list).peekNextStartedActivity();
		ActivityFastAsk ask = next(list, ActivityFastAsk.class);
		assertTrue(toastAfter(() -> click(ask, R.id.sendBtn), "网络异常"));
		assertFalse(ask.isFinishing());
		click(ask, R.id.changeLocationBtn);
		assertTrue(toastAfter(() -> next(ask, ActivityRegion.class), "网络异常"));
		// An OK result makes the list reload, and that reload fails as well.
		assertTrue(toastAfter(() -> shadowOf(list).receiveResult(asking, Activity.RESULT_OK, null), "网络异常"));
	}
}
