/*
 * Exercises the account page, which each test reaches by logging in and tapping the home screen's
 * top right button. The tests check the shown uid, balance and version, and saving a name and
 * avatar picked from the album or taken with the camera, with the picture's size checked as the
 * backend stored it. They also cover refused input and network failures on save, settings, the
 * update check and feedback chat, and logging out back to an empty login form.
 */
package com.quanozo.common.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.toolbox.NetworkImageView;
import com.easemob.chat.EMChatManager;
import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityAccount;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityModifyAccount;
import com.quanozo.common.activity.ActivitySetting;
import com.quanozo.common.activity.ChatActivity;
import com.quanozo.common.activity.LoginActivity;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HYSUtil;
import com.quanozo.masses.R;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
	/**
	 * The home screen is kept so the logout test can hand the account page's result back to it.
	 */
	private ActivityMain main;
	/**
	 * The controller is kept, rather than only the activity, so a test can pause and resume the
	 * page and make it reload.
	 */
	private ActivityController<ActivityAccount> account;

	/** Logs in and opens the account page with the top right button of the home screen. */
	private ActivityAccount openAccount() throws Exception {
		main = login();
		click(main, R.id.ll_right);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityAccount.class.getName(), intent.getComponent().getClassName());
		// Built directly instead of through next() so the controller stays available in the field.
		account = Robolectric.buildActivity(ActivityAccount.class, intent).setup();
		return account.get();
	}

	/** Waits for the upload to come back and returns the stored picture as the backend serves it. */
	private Bitmap uploaded(ActivityModifyAccount modify) throws Exception {
		NetworkImageView head = (NetworkImageView) modify.findViewById(R.id.iv_headview);
		// The upload is finished once the avatar view points at the backend's img/ path.
		assertTrue(waitFor(() -> head.getImageURL() != null && head.getImageURL().startsWith(backend.url() + "img/")));
		// The stored picture is fetched over HTTP from the loopback backend, so the test sees the
		// bytes the app actually sent.
		try (InputStream in = new URL(head.getImageURL()).openStream()) {
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void accountPageShowsUser() throws Exception {
		// login() registers MOBILE again; the backend logs in the first user with this number.
		backend.setBalance(backend.addUser(MOBILE, HYSUtil.MD5(PASSWORD)), 1234);
		ActivityAccount page = openAccount();
		assertEquals(String.valueOf(HaoyishengApplication.getInstance().getUid()), text(page, R.id.tv_name));
		// The balance was stored as 1234 and is shown as 12.34, so the page divides by 100.
		assertEquals("账户余额：12.34 元", text(page, R.id.tv_accontinfo));
		assertEquals("【我爱好医生】大众版 1.0版", text(page, R.id.tv_version));
		// No avatar has been set, so the head view requests no image.
		assertNull(((NetworkImageView) page.findViewById(R.id.iv_headportrait)).getImageURL());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void nameAndAvatarFromAlbumAreSaved() throws Exception {
		ActivityAccount page = openAccount();
		click(page, R.id.rl_account_info);
		ActivityModifyAccount modify = next(page, ActivityModifyAccount.class);
		((EditText) modify.findViewById(R.id.et_num)).setText("张三");
		addPicture(modify, R.id.ll_changeheadview, false, 400, 300);
		Bitmap stored = uploaded(modify);
		// A 400x300 album picture comes back as 128x128, so a large picture is turned into a
		// square avatar.
		assertEquals(128, stored.getWidth());
		assertEquals(128, stored.getHeight());
		// A file that is not a picture is picked after the good one. The save below still
		// succeeds, so the rejected pick does not stop the save.
		pickFromAlbum(modify, R.id.ll_changeheadview, notAPicture());
		click(modify, R.id.tv_finish);
		assertTrue(toastShown("信息修改成功"));
		assertTrue(modify.isFinishing());
		// Pausing and resuming makes the account page read the saved name and avatar again.
		account.pause().resume();
		assertEquals("张三", text(page, R.id.tv_name));
		assertTrue(HaoyishengApplication.avater_url.startsWith(backend.url() + "img/"));
		// The page requests the stored avatar with a "@128w_128h.jpg" suffix appended to its URL.
		assertEquals(HaoyishengApplication.avater_url + "@128w_128h.jpg",
				((NetworkImageView) page.findViewById(R.id.iv_headportrait)).getImageURL());
	}

	@Test
	public void smallCameraPictureIsUploadedAndEmptyNameRefused() throws Exception {
		// The camera branch is tested with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityAccount page = openAccount();
		click(page, R.id.rl_account_info);
		ActivityModifyAccount modify = next(page, ActivityModifyAccount.class);
		addPicture(modify, R.id.ll_changeheadview, true, 100, 80);
		Bitmap stored = uploaded(modify);
		// A 100x80 camera picture is stored unchanged, so smaller pictures are neither enlarged
		// nor squared.
		assertEquals(100, stored.getWidth());
		assertEquals(80, stored.getHeight());
		click(modify, R.id.tv_finish);
		// An empty name is refused before any request, so the toast can be read at once without
		// waiting.
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) modify.findViewById(R.id.et_num)).setText("张三");
		// Nothing listens on port 1 of loopback, so the connection is refused.
		Constant.HOST_URI = "http://127.0.0.1:1/";
		click(modify, R.id.tv_finish);
		assertTrue(toastShown("网络问题，请稍后重试"));
		// The loading dialog must be closed again after the failed request, and the form stays
		// open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(modify.isFinishing());
		errorPages();
		// The earlier toast is cleared first, because its text is the same and would otherwise
		// match at once.
		assertTrue(toastAfter(() -> click(modify, R.id.tv_finish), "网络问题，请稍后重试"));
		assertFalse(modify.isFinishing());
	}

	@Test
	public void settingsUpdateAndFeedback() throws Exception {
		EMChatManager.getInstance().logout();
		ActivityAccount page = openAccount();
		click(page, R.id.rl_setting);
		ActivitySetting setting = next(page, ActivitySetting.class);
		((CheckBox) setting.findViewById(R.id.cb_sound)).setChecked(false);
		// Unticking the sound box writes the preference immediately, with no save step.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(ActivitySetting.KEY_SOUND, true));
		click(page, R.id.rl_update);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		click(page, R.id.rl_feedback);
		ChatActivity chat = next(page, ChatActivity.class);
		assertEquals("健康助手", text(chat, R.id.cb_mid));
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好");
		click(chat, R.id.btn_send);
		// Sending once adds exactly one message to the conversation under NEW_FRIENDS_ID.
		assertEquals(1, EMChatManager.getInstance().getConversation(Constant.NEW_FRIENDS_ID).getAllMessages().size());
	}

	@Test
	public void logOutReturnsToLoginForm() throws Exception {
		ActivityAccount page = openAccount();
		click(page, R.id.btn_logout);
		assertTrue(page.isFinishing());
		// The account page's result is not delivered automatically, so it is passed to the home
		// screen by hand.
		shadowOf(main).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertTrue(main.isFinishing());
		assertEquals("", HaoyishengApplication.getInstance().getLoginName());
		LoginActivity login = next(main, LoginActivity.class);
		assertFalse(login.isFinishing());
		// The mobile field comes back empty, and the stored login name is cleared too.
		assertEquals("", text(login, R.id.et_num));
	}
}
