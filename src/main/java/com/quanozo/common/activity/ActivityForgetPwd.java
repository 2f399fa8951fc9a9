/*
 * Password-recovery screen: the user enters a phone number, requests a captcha and then submits
 * the captcha with a new password, which is hashed before it is sent. A Boolean in tv_again_get's
 * tag acts as the gate for captcha requests. A successful captcha reply starts a runnable that
 * counts mSec down once per second, closing the gate until it reaches zero. A reset request shows
 * a progress dialog that the reply dismisses, and a successful reset closes the screen.
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HYSUtil;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TODO 忘记密码页
 */

public class ActivityForgetPwd extends ActivityBase implements View.OnClickListener {

	private EditText et_num, et_captcha, et_newpwd;
	private TextView tv_again_get, tv_reset;
	private ProgressDialog pd;
	private HttpService mHttpService;
	private String mPhoneNum, mCaptch, mNewPwd;

	/**
	 * Seconds left in the resend countdown; set back to 60 each time a captcha is requested.
	 */
	private int mSec = 60;
	/**
	 * Request ids sent with each call and returned as requestId, so processResponse can tell
	 * captcha replies from reset replies.
	 */
	private static final int GET_CAPTCHA = 4;
	private static final int RESET_PWD = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);
		initUI();
	}

	private void initUI() {
		setTitle("找回密码");
		tv_again_get = (TextView) findViewById(R.id.tv_again_get);
		tv_reset = (TextView) findViewById(R.id.tv_reset);
		et_num = (EditText) findViewById(R.id.et_num);
		et_captcha = (EditText) findViewById(R.id.et_captcha);
		et_newpwd = (EditText) findViewById(R.id.et_newpwd);
		tv_again_get.setOnClickListener(this);
		tv_reset.setOnClickListener(this);
		// onClick casts this tag to Boolean, so it must be set before the first click; true means
		// a captcha may be requested.
		tv_again_get.setTag(true);
		mHttpService = HttpService.getInstance(this);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage("检验中...");
	}

	/**
	 * Bound to the main thread, so reply processing can update views and show toasts.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Constant.MSGCODE_HTTP_ERROR:
				responseError(msg);
				break;
			case Constant.MSGCODE_HTTP_RESPONSE:
				processResponse(msg);
				break;
			default:
				break;
			}
		}
	};

	private void processResponse(Message message) {

		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		String res = (String) queuedRequest.result;
		System.out.println("res " + res);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(res);
		} catch (JSONException e1) {
			e1.printStackTrace();
			responseError(message);
			return;
		}
		String msg = jsonObject.optString("status_message");
		int code = jsonObject.optInt("status_code");
		// The dialog is dismissed for every parsed reply, whichever request it answers.
		hidePd();
		switch (id) {
		case GET_CAPTCHA:
			if (code == 0) {
				// The countdown starts only after the server accepts the request; the first tick
				// comes one second later and shows 59.
				tv_again_get.postDelayed(runnable, 1000);
			} else {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			break;
		case RESET_PWD:
			if (code == 0) {
				Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
				ActivityForgetPwd.this.finish();
			} else {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only a failed reset dismisses the dialog; a failed captcha request is just printed.
	 */
	private void responseError(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		System.out.println("responseError " + queuedRequest.result);
		switch (id) {
		case RESET_PWD:
			hidePd();
			break;
		default:
			break;
		}
	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			// Starting at 60, each run decrements and reposts itself, showing 59, 58 and so on.
			// The run that reaches 0 reopens the gate, restores the button's look and does not
			// repost, which ends the loop.
			mSec--;
			if (mSec <= 0) {
				tv_again_get.setTag(true);
				tv_again_get.setText("重新获取");
				tv_again_get.setTextColor(Color.WHITE);
				tv_again_get.setBackgroundResource(R.drawable.selector_login);
			} else {
				tv_again_get.setTag(false);
				tv_again_get.setText("正在获取 (" + mSec + ")");
				tv_again_get.setTextColor(Color.BLACK);
				tv_again_get.setBackgroundResource(R.drawable.selector_register);
				tv_again_get.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onClick(View v) {
		// A phone number is required before either button does anything.
		mPhoneNum = et_num.getText().toString().trim();
		if (TextUtils.isEmpty(mPhoneNum)) {
			Toast.makeText(this, "请先填写手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (v.getId()) {
		case R.id.tv_again_get:
			// The tag stays false during the countdown, so taps then send no request.
			if ((Boolean) tv_again_get.getTag()) {
				mSec = 60;
				mHttpService.findPwdCaptcha(mHandler, GET_CAPTCHA, mPhoneNum);
			}
			break;
		case R.id.tv_reset:
			mNewPwd = et_newpwd.getText().toString().trim();
			mCaptch = et_captcha.getText().toString().trim();
			if (TextUtils.isEmpty(mNewPwd)) {
				Toast.makeText(this, "请先填写新密码", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(mCaptch)) {
				Toast.makeText(this, "请先填写验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			showPd();
			// The new password is replaced by its MD5 hash before the request; the phone number
			// and captcha are sent as entered.
			mNewPwd = HYSUtil.MD5(mNewPwd);
			mHttpService.resetPwd(mHandler, RESET_PWD, mPhoneNum, mNewPwd, mCaptch);
			break;
		default:
			break;
		}
	}

	private void hidePd() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	private void showPd() {
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
	}

}
