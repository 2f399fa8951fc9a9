/*
 * Static helpers around login. saveLoginInfo writes a login result to both HaoyishengApplication's
 * statics and its "haoyisheng" preferences. The other helpers check a phone number's shape, hash
 * text to MD5 hex, and delegate forced updates to Umeng's update agent.
 */
package com.quanozo.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.quanozo.common.application.HaoyishengApplication;
import com.umeng.update.UmengUpdateAgent;

public class HYSUtil {

	/**
	 * Saves the login where HaoyishengApplication reads it; false when the reply carried no user id.
	 */
	public static boolean saveLoginInfo(int uid, String token, String easemobPwd, String loginname,
			String pwdMd5, int balance, String avatarUrl, String realname) {
		// Nothing is written when uid is 0, the value getUid returns when no login is stored.
		if (uid == 0) {
			return false;
		}
		// The statics change before the commit, so they keep the new values even if the commit
		// fails and false is returned.
		HaoyishengApplication.accountMoney = balance;
		HaoyishengApplication.avater_url = avatarUrl;
		HaoyishengApplication.realname = realname;
		SharedPreferences sp = HaoyishengApplication.getInstance().getSharedPreferences("haoyisheng",
				Context.MODE_PRIVATE);
		// One editor and one synchronous commit write all eight keys together, and the result is
		// commit's success.
		return sp.edit().putInt("uid", uid).putString("token", token).putString("easemob_pwd", easemobPwd)
				.putString("login_name", loginname).putString("password", pwdMd5).putInt("balance", balance)
				.putString("avatar_url", avatarUrl).putString("realname", realname).commit();
	}

	public static boolean isMobileNO(String mobile) {
		// matches must cover the whole string: 11 digits, a leading 1 and a second digit from 3 to
		// 9. For example, 13800000000 passes, while 12800000000 and the 10-digit 1380000000 fail.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	public static String MD5(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			// Hashes the UTF-8 bytes, so the same text gives the same digest on any device.
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
				// b & 0xff maps the signed byte to 0-255 and %02x pads it, so each byte becomes
				// two lowercase hex chars and the result is 32 chars; for example, byte -1 gives
				// "ff" and 10 gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5, so this is rethrown unchecked instead of being
			// declared.
			throw new RuntimeException(e);
		}
	}

	public static void forceUpdate(Activity activity) {
		UmengUpdateAgent.forceUpdate(activity);
	}
}
