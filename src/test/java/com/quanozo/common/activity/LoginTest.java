/*
 * Checks the login screen: a registered user reaches the home screen with a uid and no toast. The
 * empty, malformed and unagreed forms are refused locally, and nothing is sent or started. A wrong
 * password keeps the screen open and clears the password field.
 */
package com.quanozo.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.quanozo.common.AppTest;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.utils.HYSUtil;
import com.quanozo.masses.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	@Test
	public void logInOpensHomeTab() throws Exception {
		ActivityMain main = login();
		assertEquals(MOBILE, HaoyishengApplication.getInstance().getLoginName());
		assertTrue(HaoyishengApplication.getInstance().getUid() > 0);
		assertNotNull(main.findViewById(R.id.button1));
		// A successful login shows no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Fills the three inputs and submits, so each case differs only in its arguments.
	 */
	private void type(LoginActivity login, String mobile, String password, boolean agree) {
		((EditText) login.findViewById(R.id.et_num)).setText(mobile);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(agree);
		click(login, R.id.btn_login);
	}

	@Test
	public void formChecksSendNothing() throws Exception {
		LoginActivity login = startApp();
		type(login, "", PASSWORD, true);
		// The local checks show their toast immediately, so no wait is needed.
		assertEquals("手机号或密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, "12345", PASSWORD, true);
		assertEquals("手机号格式不对", ShadowToast.getTextOfLatestToast());
		type(login, MOBILE, PASSWORD, false);
		assertEquals("请先同意好医生用户隐私与服务协议", ShadowToast.getTextOfLatestToast());
		// The condition never holds, so this idles through the whole bounded loop, about five
		// seconds. That gives any stray request time to complete before the screen is checked.
		waitFor(() -> false);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		backend.addUser(MOBILE, HYSUtil.MD5(PASSWORD));
		LoginActivity login = startApp();
		type(login, MOBILE, "wrongpw", true);
		// Waits for whatever toast the rejected login produces; its text is not checked here.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(login.isFinishing());
		// After a refused login, the password field is emptied.
		assertEquals("", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
	}
}
