/*
 * A process-wide holder of the login session and contacts. onCreate stores the instance for the
 * static accessors, installs a default cookie manager, and loads balance, avatar and real name
 * from the "haoyisheng" preferences into static fields; the other login values are read from those
 * preferences on each call. initContactList swaps in a fresh contact map, and logout clears the
 * preferences and the in-memory state. The static helpers dereference the instance, so they need
 * onCreate to have run.
 */
package com.quanozo.common.application;

import android.app.Application;
import android.content.SharedPreferences;

import com.easemob.chat.EMChatManager;
import com.quanozo.common.model.User;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HaoYiShengConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the saved login (SharedPreferences "haoyisheng", written by HYSUtil.saveLoginInfo), the
 * balance and profile shown on several screens, and the contact map keyed by uid.
 */
public class HaoyishengApplication extends Application {
	/**
	 * Set in onCreate; getToken and ifInContactListById dereference it.
	 */
	private static HaoyishengApplication instance;
	/** Balance in fen. */
	public static int accountMoney;
	public static String tn;
	/**
	 * These statics mirror stored values; HYSUtil.saveLoginInfo and logout keep them in step with
	 * the preferences.
	 */
	public static String avater_url;
	public static String realname;

	private SharedPreferences sp;
	/**
	 * Keyed by uid string and replaced as a whole rather than edited, so a map already handed out
	 * by getContactList does not change on a later rebuild.
	 */
	private Map<String, User> contactList = new HashMap<String, User>();
	/**
	 * Held in memory only; it is not saved, and logout does not reset it.
	 */
	private int currentPersonId;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The session rides on a cookie that Volley's HttpURLConnection keeps here.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		// mkdirs also creates any missing parents; its false result, given when the folder exists
		// or cannot be made, is not checked.
		new File(HaoYiShengConstant.IMG_HEAD_PICTURE_CAMERA).mkdirs();
		sp = getSharedPreferences("haoyisheng", MODE_PRIVATE);
		// The defaults, balance 0 and empty strings, apply when nothing has been saved.
		accountMoney = sp.getInt("balance", 0);
		avater_url = sp.getString("avatar_url", "");
		realname = sp.getString("realname", "");
	}

	public static HaoyishengApplication getInstance() {
		return instance;
	}

	public int getUid() {
		// 0 means no saved login, the same value saveLoginInfo refuses to store.
		return sp.getInt("uid", 0);
	}

	public static String getToken() {
		return instance.sp.getString("token", "");
	}

	public String getLoginName() {
		return sp.getString("login_name", "");
	}

	/** The chat user name, which is the uid. */
	public String getUserName() {
		// For example, uid 1024 gives "1024", and with no login it gives "0".
		return String.valueOf(getUid());
	}

	public String getPassword() {
		return sp.getString("password", "");
	}

	public String getEasemobPasswd() {
		return sp.getString("easemob_pwd", "");
	}

	public void logout() {
		// Clears every key in "haoyisheng" synchronously, so getUid returns 0 afterwards.
		sp.edit().clear().commit();
		accountMoney = 0;
		avater_url = realname = "";
		// A new map, so lists built from the old one keep their data until they are rebuilt.
		contactList = new HashMap<String, User>();
		EMChatManager.getInstance().logout();
	}

	/** The balance in yuan. */
	public static String getAccountBalance() {
		// Divides fen by 100 and keeps two decimals in the default locale; for example, 12345
		// gives "123.45" and 5 gives "0.05".
		return String.format("%.2f", accountMoney / 100.0);
	}

	public void setCurrentPersonId(int id) {
		currentPersonId = id;
	}

	public int getCurrentPersonId() {
		return currentPersonId;
	}

	/** Rebuilds the contact map from the api/my_doctors reply, with the helper contact. */
	public void initContactList(JSONObject object) throws JSONException {
		// Built aside and assigned only at the end, so a JSONException, for example from a missing
		// my_doctors array, leaves the previous map in place.
		Map<String, User> users = new HashMap<String, User>();
		User helper = new User();
		helper.setUid(Constant.NEW_FRIENDS_ID);
		helper.setUsername(Constant.NEW_FRIENDS_USERNAME);
		helper.setNick("健康助手");
		// The helper goes in first, so a doctor whose id equals Constant.NEW_FRIENDS_ID would
		// replace it.
		users.put(helper.getUid(), helper);
		JSONArray doctors = object.getJSONArray("my_doctors");
		for (int i = 0; i < doctors.length(); i++) {
			JSONObject doctor = doctors.getJSONObject(i);
			User user = new User();
			// opt getters yield "", 0 or false for absent fields instead of throwing; doctors
			// sharing an id collapse to the last one in the array.
			user.setUid(doctor.optString("id"));
			user.setUsername(doctor.optString("loginname"));
			// setNick also derives the header letter used for sorting and sections.
			user.setNick(doctor.optString("realname"));
			user.setOnLine(doctor.optBoolean("online"));
			user.setHospital(doctor.optString("hospital"));
			user.setDepartment(doctor.optString("department"));
			user.setTitle(doctor.optString("title"));
			user.setAvatar_url(doctor.optString("avatar_url"));
			user.setUnrgentPrice(doctor.optInt("urgency_ask_price"));
			user.setOutPatientPrice(doctor.optInt("outpatient_ask_price"));
			user.setInHospitalPrice(doctor.optInt("hospital_ask_price"));
			users.put(user.getUid(), user);
		}
		contactList = users;
	}

	public Map<String, User> getContactList() {
		return contactList;
	}

	/**
	 * Keys are uid strings, so callers must pass the uid, not the login name.
	 */
	public static boolean ifInContactListById(String id) {
		return instance.contactList.containsKey(id);
	}
}
