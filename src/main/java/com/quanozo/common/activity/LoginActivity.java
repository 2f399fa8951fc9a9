/*
 * Signs a user in with a phone number and password, first through the app's HTTP login request and
 * then on the EaseMob chat server, and opens ActivityMain only when both succeed. fillData starts
 * an automatic login when a complete set of saved credentials exists. Otherwise onClick validates
 * the input, requires the agreement checkbox, hashes the password with MD5 and sends the request.
 * Results arrive as Messages on mHandler, which sends them to response or responseError by what,
 * and those branch on the request id carried in the QueuedRequest. The fields phoneNum and pwd
 * carry the submitted credentials from the request through to the chat callback, where they are
 * saved.
 */
package com.quanozo.common.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HYSUtil;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActivityBase implements View.OnClickListener {

	/**
	 * Request ids passed to HttpService.login and read back from QueuedRequest.requestId.
	 * GET_CAPTCHA appears only in responseError, where it shares the network-error toast with
	 * LOGIN.
	 */
	private static final int GET_CAPTCHA = 4;
	private static final int LOGIN = 8;
	private EditText et_username, et_password;
	private Button btn_login, btn_register;
	private TextView tv_forgetPwd, tv_privacy;
	/**
	 * Set by fillData or by onClick on every click, and read in the chat success callback, so
	 * whatever they hold when that callback runs is what gets saved.
	 */
	private String phoneNum, pwd;
	private HttpService mHttpService;
	private ProgressDialog pd;
	private CheckBox cb_agree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initUI();
		fillData();
		setListener();
	}

	private void initUI() {
		setTitle("注册/登录");
		setLeftGone();
		et_username = (EditText) findViewById(R.id.et_num);
		et_password = (EditText) findViewById(R.id.et_password);
		tv_forgetPwd = (TextView) findViewById(R.id.tv_forgetpwd);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_login = (Button) findViewById(R.id.btn_login);
		tv_privacy = (TextView) findViewById(R.id.tv_privacy);
		cb_agree = (CheckBox) findViewById(R.id.cb_agree);
		mHttpService = HttpService.getInstance(this);
		// One cancelable, indeterminate dialog is reused for every login attempt. showPd and
		// hidePd check isShowing, so calling them again has no effect.
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage("账号验证中...");
	}

	private void fillData() {
		tv_forgetPwd.getPaint().setAntiAlias(true);
		tv_forgetPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		String loginName = HaoyishengApplication.getInstance().getLoginName();
		String easemobPasswd = HaoyishengApplication.getInstance()
				.getEasemobPasswd();
		String token = HaoyishengApplication.getToken();
		int uid = HaoyishengApplication.getInstance().getUid();
		String pwd = HaoyishengApplication.getInstance().getPassword();
		// Automatic login runs only when every cached value is non-empty and uid is positive. If
		// any piece is missing, the form is left empty for manual entry.
		if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(easemobPasswd)
				|| TextUtils.isEmpty(token) || uid <= 0
				|| TextUtils.isEmpty(pwd)) {

		} else {
			et_username.setText(loginName);
			et_password.setText(pwd);
			phoneNum = loginName;
			// The local pwd shadows the field, so it is copied into the field explicitly. The
			// cached value is sent as it is, without the MD5 step that onClick applies.
			this.pwd = pwd;
			showPd();
			mHttpService.login(mHandler, LOGIN, loginName,
					pwd);
		}
	}

	private void setListener() {
		tv_forgetPwd.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		tv_privacy.setOnClickListener(this);
	}

	/**
	 * Created as a field, so it binds to the looper of the thread that constructs the activity.
	 * HTTP results arrive here, and the chat error callback posts its UI work through it.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.MSGCODE_HTTP_RESPONSE:
				response(msg);
				break;
			case Constant.MSGCODE_HTTP_ERROR:
				responseError(msg);
				break;
			default:
				break;
			}
		};
	};

	private void response(Message message) {
		// Both handler paths expect msg.obj to be the QueuedRequest whose requestId was given to
		// HttpService.login.
		HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) message.obj;
		int id = request.requestId;
		String res = (String) request.result;

		switch (id) {
		case LOGIN:

			System.out.println("login response received");
			try {
				JSONObject loginJsObject = new JSONObject(res);
				final String easemob_passwd = loginJsObject
						.optString("easemob_passwd");
				final String token = loginJsObject.optString("token");
				final int uid = loginJsObject.optInt("id");
				final int status_code = loginJsObject.optInt("status_code");
				final String msg = loginJsObject.optString("status_message");
				final int balance = loginJsObject.optInt("balance");
				final String realname = loginJsObject.optString("realname");
				final String avater_url = loginJsObject
						.optString("avatar_url");
				// Copied into a final local so the chat callback can save the phone number held
				// when this response was handled.
				final String loginname = phoneNum;
				// status_code 0 means the app server accepted the login. The chat login then uses
				// the returned id as its user name (uid 123 becomes "123") and easemob_passwd as
				// its password. Only when the chat login succeeds is the session saved and
				// ActivityMain opened.
				if (status_code == 0) {
					EMChatManager.getInstance().login(
							new Integer(uid).toString(), easemob_passwd,
							new EMCallBack() {
								@Override
								public void onSuccess() {
									// The login info is saved before leaving, with pwd read from
									// the field at this moment. finish removes the login screen so
									// that back does not return to it.
									HYSUtil.saveLoginInfo(uid, token,
											easemob_passwd, loginname, pwd,
											balance, avater_url, realname);
									hidePd();
									// 登陆成功，跳转
									Intent mainIntent = new Intent(
											LoginActivity.this,
											ActivityMain.class);
									startActivity(mainIntent);
									finish();
								}

								@Override
								public void onProgress(int progress,
										String status) {
								}

								@Override
								public void onError(int code, final String message) {
									hidePd();
									System.out.println("onError " + code
											+ "  msg " + message);
									// The dialog, field and toast updates are posted through
									// mHandler so they run on the handler's thread rather than the
									// callback's thread.
									mHandler.post(new Runnable() {
										public void run() {
											hidePd();
											et_password.setText("");
											Toast.makeText(
													getApplicationContext(),
													"登录失败: " + message,
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							});
				} else if (status_code == 410) {// 有新版本，请安装
					hidePd();
					et_password.setText("");
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					HYSUtil.forceUpdate(this);
				} else {
					hidePd();
					et_password.setText("");
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				et_password.setText("");
				e.printStackTrace();
				// A response body that cannot be parsed falls through to the same network-error
				// toast as a failed request.
				responseError(message);
			}
			break;

		default:
			break;
		}
	}

	private void hidePd() {
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	private void responseError(Message message) {
		HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) message.obj;
		int id = request.requestId;

		System.out.println("responseError " + request.result);
		// The password box is cleared for every failed request, whatever its id.
		et_password.setText("");
		switch (id) {
		case LOGIN:
		case GET_CAPTCHA:
			hidePd();
			Toast.makeText(this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Both fields are reread on every click, including clicks that do not log in.
		phoneNum = et_username.getText().toString().trim();
		pwd = et_password.getText().toString().trim();
		switch (v.getId()) {
		case R.id.tv_forgetpwd:
			Intent forgetPwd = new Intent(this, ActivityForgetPwd.class);
			startActivity(forgetPwd);
			break;
		case R.id.btn_register:
			if (isAgree()) {
				Intent intent = new Intent(this, ActivityVerification.class);
				startActivity(intent);
			}
			break;
		case R.id.btn_login:
			// The checks run in order: empty fields, then HYSUtil.isMobileNO, then the agreement
			// box. The dialog is shown and the request sent only when all three pass.
			if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(pwd)) {
				Toast.makeText(this, "手机号或密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (HYSUtil.isMobileNO(phoneNum)) {
				if (isAgree()) {
					showPd();
					// The field keeps the MD5 digest, so the value sent and later saved by the
					// chat success callback is the hash, not the typed text.
					pwd = HYSUtil.MD5(pwd);
					mHttpService.login(mHandler, LOGIN, phoneNum,
							pwd);
				}
			} else {
				Toast.makeText(this, "手机号格式不对", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_privacy:
			Intent privacyIntent = new Intent(this,
					ActivityDoctorPrivacy.class);
			startActivity(privacyIntent);
			break;
		default:
			break;
		}
	}

	private void showPd() {
		if (pd != null) {
			if (!pd.isShowing()) {
				pd.show();
			}
		}
	}

	/**
	 * Gate shared by registration and login: it returns false and shows a toast while the
	 * agreement box is unchecked.
	 */
	private boolean isAgree() {
		System.out.println("getCheck " + cb_agree.isChecked());
		if (!cb_agree.isChecked()) {
			Toast.makeText(this, "请先同意好医生用户隐私与服务协议",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// The dialog is dismissed first so that a showing dialog does not stay up while back is
		// handled.
		hidePd();
		super.onBackPressed();
	}
}
