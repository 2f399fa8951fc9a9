/*
 * Drives registration from the login screen's 注册 through the verification form. The tests finish
 * with either 下一步 (member form) or 完成 (home screen), check the stored mobile, hashed password and
 * uid, and check that a short password, mismatched entries, a wrong captcha and an HTML error
 * reply are each refused. They also check automatic login with a saved account and the privacy
 * agreement page.
 */
package com.quanozo.common.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanozo.common.AppTest;
import com.quanozo.common.activity.ActivityDoctorPrivacy;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityVerification;
import com.quanozo.common.activity.LoginActivity;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.utils.HYSUtil;
import com.quanozo.masses.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {

	@Test
	public void nextRegistersAndOpensPersonInfo() {
		register();
		assertEquals(MOBILE, HaoyishengApplication.getInstance().getLoginName());
		// The stored password is the MD5 of what was typed, not the plain text.
		assertEquals(HYSUtil.MD5(PASSWORD), HaoyishengApplication.getInstance().getPassword());
	}

	@Test
	public void finishRegistersAndOpensHome() {
		ActivityVerification v = openRegister();
		fill(v, PASSWORD, PASSWORD, captcha(v));
		click(v, R.id.tv_finish);
		assertTrue(waitFor(v::isFinishing));
		next(v, ActivityMain.class);
		assertTrue(HaoyishengApplication.getInstance().getUid() > 0);
	}

	@Test
	public void badFormAndWrongCaptchaAreRefused() throws Exception {
		ActivityVerification v = openRegister();
		String captcha = captcha(v);
		// One second after requesting a captcha, the button shows 59 as its countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("获取验证码 (59)", text(v, R.id.tv_again_get));
		fill(v, "12345", "12345", captcha);
		click(v, R.id.tv_next);
		assertEquals("密码不能小于6位", ShadowToast.getTextOfLatestToast());
		fill(v, PASSWORD, PASSWORD + "x", captcha);
		click(v, R.id.tv_finish);
		// 完成 reports a mismatch with its own wording, distinct from the length message for 下一步.
		assertEquals("密码为空或者不一致", ShadowToast.getTextOfLatestToast());
		fill(v, PASSWORD, PASSWORD, captcha.equals("000000") ? "111111" : "000000");
		click(v, R.id.tv_next);
		assertTrue(toastShown("验证码错误"));
		assertFalse(v.isFinishing());
		// A refused captcha leaves the uid at 0, meaning no account was logged in.
		assertEquals(0, HaoyishengApplication.getInstance().getUid());
		errorPages();
		fill(v, PASSWORD, PASSWORD, captcha);
		click(v, R.id.tv_next);
		assertTrue(toastShown("网络异常，请重试"));
		assertFalse(v.isFinishing());
	}

	@Test
	public void savedLoginLogsInAtStart() throws Exception {
		login();
		LoginActivity again = startApp();
		assertTrue(waitFor(again::isFinishing));
		next(again, ActivityMain.class);
		// With a saved login, the start screen also refills the mobile field before moving on.
		assertEquals(MOBILE, text(again, R.id.et_num));
	}

	@Test
	public void privacyAgreementOpens() {
		LoginActivity login = startApp();
		click(login, R.id.tv_privacy);
		ActivityDoctorPrivacy privacy = next(login, ActivityDoctorPrivacy.class);
		assertEquals("用户隐私及服务协议", text(privacy, R.id.cb_mid));
	}
}
