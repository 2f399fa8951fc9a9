/*
 * Shows the signed-in user's account screen: it reads the avatar URL, real name, uid and balance
 * from static state on HaoyishengApplication, fills the views, and sends each row's tap to a
 * screen or action in onClick. onCreate must run initUI before setListener, because the listeners
 * are attached to views that initUI looks up. onResume re-reads the same shared fields, so changes
 * made while another screen was on top appear on return. The Volley request queue is created in
 * initUI and stopped in onDestroy.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.utils.HYSUtil;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.masses.R;

public class ActivityAccount extends ActivityBase implements View.OnClickListener {
	private Activity mActivity;
	private RelativeLayout rl_info, rl_setting, rl_update,rl_feedback,rl_resetpwd,rl_account_info;
	private Button btn_logout;
	private TextView tv_name,tv_accontinfo,tv_version;
	private NetworkImageView iv_headportrait;
	private RequestQueue mQueue;
	/**
	 * Both image fields are built in initUI and used by onResume to reload the avatar, so they
	 * must exist before the first onResume.
	 */
	private ImageLoader.ImageCache imageCache;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.activity_account);
		initUI();
		setListener();
	}

	private void initUI() {
		rl_info = (RelativeLayout) findViewById(R.id.rl_info);
		rl_setting = (RelativeLayout) findViewById(R.id.rl_setting);
		rl_update = (RelativeLayout) findViewById(R.id.rl_update);
		rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		rl_resetpwd = (RelativeLayout) findViewById(R.id.rl_resetpwd);
		rl_account_info = (RelativeLayout) findViewById(R.id.rl_account_info);
		btn_logout = (Button) findViewById(R.id.btn_logout);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_accontinfo=(TextView) findViewById(R.id.tv_accontinfo);
		iv_headportrait = (NetworkImageView) findViewById(R.id.iv_headportrait);
		// Set before any URL is given, so the placeholder shows while loading and when no avatar
		// URL exists.
		iv_headportrait.setDefaultImageResId(R.drawable.default_avatar);
		tv_version=(TextView) findViewById(R.id.tv_version);
		try {
			// The version name comes from the installed package info; if the lookup throws
			// NameNotFoundException, the text view keeps its layout default.
			tv_version.setText("【我爱好医生】大众版 "+mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName +"版");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		setTitle("账户");

		// This queue backs the ImageLoader below and belongs to this activity; onDestroy stops it.
		mQueue = Volley.newRequestQueue(mActivity);
		imageCache = ImageCache.getInstance();
		imageLoader = new ImageLoader(mQueue, imageCache);
		// A fixed suffix is appended to the stored avatar URL; with a null or empty URL no request
		// is made and the default avatar stays.
		if (!TextUtils.isEmpty(HaoyishengApplication.avater_url)) {
			iv_headportrait.setImageUrl(HaoyishengApplication.avater_url
					+ "@128w_128h.jpg", imageLoader);
		}
		if(!TextUtils.isEmpty(HaoyishengApplication.realname)){
			tv_name.setText(HaoyishengApplication.realname);
		}
		else {
			// With no real name, the numeric uid is shown instead; concatenating with the empty
			// string turns it into text.
			tv_name.setText(HaoyishengApplication.getInstance().getUid()+"");	
		} 
		// The account_info resource is a format string; the balance fills its placeholder and the
		// result is parsed as HTML.
		tv_accontinfo.setText(Html.fromHtml(String.format(getResources().getString(R.string.account_info),HaoyishengApplication.getAccountBalance())));
	}

	private void setListener() {
		rl_info.setOnClickListener(this);
		rl_setting.setOnClickListener(this);
		rl_update.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		btn_logout.setOnClickListener(this);
		rl_resetpwd.setOnClickListener(this);
		rl_account_info.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_account_info:
			ActivityModifyAccount.launch(mActivity);
			break;
		case R.id.rl_info:
			ActivityChoosePatient.launch(mActivity, 0, false);
			break;
		case R.id.rl_setting:
			Intent settingIntent = new Intent(this, ActivitySetting.class);
			startActivity(settingIntent);
			break;
		case R.id.rl_resetpwd:
			Intent resetIntent = new Intent(this, ActivityResetPwd.class);
			startActivity(resetIntent);
			break;
		case R.id.rl_update:
			HYSUtil.forceUpdate(this);
			break;
		case R.id.rl_feedback:
			Intent intentChat = new Intent();
			intentChat.setClass(this, ChatActivity.class);
			// The feedback row opens a chat with fixed contact values passed as extras, not with
			// data from the current user.
			intentChat.putExtra("id", "100001");
			intentChat.putExtra("userId", "haoyisheng_user");
			intentChat.putExtra("nickName", "健康助手");
			intentChat.putExtra("avaterUrl", "");
			intentChat.putExtra("isOnline", true);
			startActivity(intentChat);
			break;
		case R.id.btn_logout:
			HaoyishengApplication.getInstance().logout();
			// RESULT_OK is set before finishing so that the screen that started this one can tell
			// a logout happened.
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null checks guard views that initUI assigns; the avatar and name logic repeats
		// initUI's.
		if (!TextUtils.isEmpty(HaoyishengApplication.avater_url)
				&& iv_headportrait != null) {
			iv_headportrait.setImageUrl(HaoyishengApplication.avater_url
					+ "@128w_128h.jpg", imageLoader);
		}
		if (!TextUtils.isEmpty(HaoyishengApplication.realname)) {
			if (tv_name != null) {
				tv_name.setText(HaoyishengApplication.realname);
			}
		} else {
			if (tv_name != null) {
				tv_name.setText(HaoyishengApplication.getInstance().getUid()
						+ "");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue created in initUI; onCreate always runs first, so mQueue is set here.
		mQueue.stop();
	}
}
