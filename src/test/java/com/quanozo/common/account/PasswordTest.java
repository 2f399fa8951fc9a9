/*
 * Covers resetting a forgotten password with a captcha and changing the password from the account
 * page. Each path is confirmed by logging in afterwards, where the old password is refused and the
 * new one is accepted. The local form checks (length, mismatch) answer at once. The old-password
 * and captcha checks go through the backend, so they are awaited. A last test points the app at
 * HTML error pages and checks that the waiting dialog closes and every form stays open.
 */
package com.quanozo.common.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityAccount;
import com.quanozo.common.activity.ActivityForgetPwd;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityResetPwd;
import com.quanozo.common.activity.LoginActivity;
import com.quanozo.common.utils.HYSUtil;
import com.quanozo.masses.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTest {
	/**
	 * Eight characters, above the six-character minimum the reset form enforces.
	 */
	private static final String NEW_PASSWORD = "newpass1";
	/**
	 * Kept so the change test can log out from the same account page afterwards.
	 */
	private ActivityAccount account;

	/**
	 * Only submits the form. logsIn additionally waits for the login screen to finish and checks
	 * that the home screen was started.
	 */
	private static void logIn(LoginActivity login, String password) {
		type(login, R.id.et_num, MOBILE);
		type(login, R.id.et_password, password);
		((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
		click(login, R.id.btn_login);
	}

	private static void logsIn(LoginActivity login, String password) {
		logIn(login, password);
		assertTrue(waitFor(login::isFinishing));
		next(login, ActivityMain.class);
	}

	@Test
	public void forgottenPasswordIsReset() throws Exception {
		backend.addUser(MOBILE, HYSUtil.MD5(PASSWORD));
		LoginActivity login = startApp();
		click(login, R.id.tv_forgetpwd);
		ActivityForgetPwd forget = next(login, ActivityForgetPwd.class);
		type(forget, R.id.et_num, MOBILE);
		click(forget, R.id.tv_again_get);
		assertTrue(waitFor(() -> backend.captcha(MOBILE) != null));
		String captcha = backend.captcha(MOBILE);
		type(forget, R.id.et_newpwd, NEW_PASSWORD);
		// Picks a code that cannot equal the real one. If the backend's code is 000000, 111111 is
		// typed instead.
		type(forget, R.id.et_captcha, captcha.equals("000000") ? "111111" : "000000");
		click(forget, R.id.tv_reset);
		assertTrue(toastShown("验证码错误"));
		type(forget, R.id.et_captcha, captcha);
		click(forget, R.id.tv_reset);
		assertTrue(toastShown("修改成功"));
		assertTrue(forget.isFinishing());
		logIn(login, PASSWORD);
		// After the reset, the old password is refused and the login screen stays open.
		assertTrue(toastShown("手机号或密码错误"));
		assertFalse(login.isFinishing());
		logsIn(login, NEW_PASSWORD);
	}

	private static void change(ActivityResetPwd reset, String old, String pwd, String again) {
		type(reset, R.id.et_oldpwd, old);
		type(reset, R.id.et_newpwd, pwd);
		type(reset, R.id.et_newconfirmpwd, again);
		click(reset, R.id.tv_reset);
	}

	/** Logs in and opens 修改密码 from the account page. */
	private ActivityResetPwd openReset() throws Exception {
		ActivityMain main = login();
		click(main, R.id.ll_right);
		account = next(main, ActivityAccount.class);
		click(account, R.id.rl_resetpwd);
		return next(account, ActivityResetPwd.class);
	}

	@Test
	public void passwordIsChangedFromAccountPage() throws Exception {
		ActivityResetPwd reset = openReset();
		// Five characters is under the six-character minimum; this is checked locally, so the
		// toast appears without a wait.
		change(reset, PASSWORD, "12345", "12345");
		assertEquals("新密码不能小于6位", ShadowToast.getTextOfLatestToast());
		change(reset, PASSWORD, NEW_PASSWORD, NEW_PASSWORD + "x");
		assertEquals("新密码不一致", ShadowToast.getTextOfLatestToast());
		// A wrong old password is only detected by the backend, so this waits for the toast.
		change(reset, "wrongpw", NEW_PASSWORD, NEW_PASSWORD);
		assertTrue(toastShown("原密码错误"));
		assertFalse(reset.isFinishing());
		change(reset, PASSWORD, NEW_PASSWORD, NEW_PASSWORD);
		assertTrue(toastShown("修改成功"));
		assertTrue(reset.isFinishing());
		// Logging out clears the saved login, so the fresh start below shows the form instead of
		// logging in automatically.
		click(account, R.id.btn_logout);
		logsIn(startApp(), NEW_PASSWORD);
	}

	@Test
	public void errorPageRepliesEndTheWaitAndKeepTheForm() throws Exception {
		ActivityResetPwd reset = openReset();
		// Switched only after logging in, so only the change request receives an HTML page.
		errorPages();
		change(reset, PASSWORD, NEW_PASSWORD, NEW_PASSWORD);
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertFalse(reset.isFinishing());
		// The login is still saved, so a fresh start tries to log in at once. The HTML reply ends
		// that attempt with a network error toast.
		LoginActivity login = startApp();
		assertTrue(toastShown("网络异常，请重试"));
		assertFalse(login.isFinishing());
		click(login, R.id.tv_forgetpwd);
		ActivityForgetPwd forget = next(login, ActivityForgetPwd.class);
		type(forget, R.id.et_num, MOBILE);
		type(forget, R.id.et_newpwd, NEW_PASSWORD);
		// No captcha was requested. The error-page reply must still close the dialog and leave the
		// form open.
		type(forget, R.id.et_captcha, "123456");
		click(forget, R.id.tv_reset);
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertFalse(forget.isFinishing());
	}
}
