/*
 * Registers a new account from a phone number, an SMS captcha and a password typed twice. It then
 * either saves the returned login data and opens the profile screen, or logs into the chat SDK
 * first and opens the main screen. Button clicks validate the input and send requests through
 * HttpService, each tagged with a request id. Replies come back to mHandler, which routes them by
 * id to response or responseError. The captcha button is throttled by a 60-second countdown that
 * keeps its enabled state in the view's tag, and one progress dialog covers each registration
 * request.
 */
package com.quanozo.common.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HYSUtil;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册,验证的界面
 */
public class ActivityVerification extends ActivityBase implements View.OnClickListener {
	private TextView tv_finish;
	private TextView tv_again_get;
	private TextView tv_next;
	private EditText et_captcha;// 验证码
	private EditText et_num;// 手机号
	private EditText et_pwd;// 密码
	private EditText et_repwd;// 确认密码
	private String mCaptcha;//验证码
	private String mPhoneNum;// 手机号
	private String mPwd;// 密码
	private String mRePwd;// 确认密码
	private HttpService mHttpService;
	/**
	 * Request ids passed to HttpService and read back from QueuedRequest.requestId; response and
	 * responseError act only on GET_CAPTURE_NEXT and GET_CAPTURE_FNISH, so a GET_CAPTCHA reply
	 * falls through to their default branches.
	 */
	private static final int GET_CAPTCHA = 64;
	private static final int REGISTER_USER = 8;// 注册上传用户数据
	private static final int GET_CAPTURE_NEXT = 4;//下一步验证
	private static final int GET_CAPTURE_FNISH = 16;//完成验证
	/**
	 * Seconds left in the captcha countdown; set to 60 on each accepted captcha click and
	 * decremented once per second by runnable.
	 */
	private int mSec = 60;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification);
		initUI();
		fillData();
		setListener();
	}

	private void initUI() {
		setTitle("验证账户");
		tv_finish = (TextView) findViewById(R.id.tv_finish);
		tv_again_get = (TextView) findViewById(R.id.tv_again_get);
		tv_next = (TextView) findViewById(R.id.tv_next);

		et_captcha = (EditText) findViewById(R.id.et_captcha);
		et_num = (EditText) findViewById(R.id.et_num);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_repwd = (EditText) findViewById(R.id.et_repwd);

		mHttpService = HttpService.getInstance(this);
		
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage("验证码校验中...");
	}

	// 赋值
	private void fillData() {
		// The tag records whether the captcha button may send a request; onClick casts it to
		// Boolean, so it must be set before the first click, and runnable sets it to false during
		// the countdown and back to true at zero.
		tv_again_get.setTag(true);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Constant.MSGCODE_HTTP_ERROR:
				responseError(msg);
				break;
			case Constant.MSGCODE_HTTP_RESPONSE:
				response(msg);
				break;
			default:
				break;
			}
		};
	};

	// 处理返回数据
	private void response(Message message) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) message.obj;
		int id = qr.requestId;
		System.out.println("res " + id);
		String res = (String) qr.result;
		JSONObject jsonObject = null;
		
		// A reply that is not a JSON object is treated as a network error, so the dialog is
		// dismissed and the retry toast is shown.
		try {
			jsonObject = new JSONObject(res);
		} catch (JSONException e) {
			e.printStackTrace();
			responseError(message);
			return;
		}
		// Every field is read with an opt method, so a missing key yields 0 or an empty string
		// instead of throwing; status_code 0 means success.
		int status_code = jsonObject.optInt("status_code");
		String status_message = jsonObject.optString("status_message");
		String easemob_passwd = jsonObject.optString("easemob_passwd");
		String token = jsonObject.optString("token");
		String loginname = jsonObject.optString("loginname");
		int uid = jsonObject.optInt("id");
		int balance = jsonObject.optInt("balance");
		String realname = jsonObject.optString("realname");
		String avater_url = jsonObject.optString("avatar_url");
		
		switch (id) {
		case GET_CAPTURE_NEXT://下一步
			dismissPd();
			if (status_code == 0) {
				// mPwd holds the MD5 digest at this point, because verifyData replaced it before
				// the request was sent.
				boolean isSave = HYSUtil.saveLoginInfo(uid, token, easemob_passwd, loginname, mPwd, balance, avater_url, realname);
				
				if(isSave){
					Intent personInfoIntent = new Intent(this,ActivityPersonInfo.class);
					startActivity(personInfoIntent);
					finish();
				}else{
					Toast.makeText(this, "服务端数据有问题", Toast.LENGTH_SHORT).show();
				}
				
			} else {
				Toast.makeText(this, status_message, Toast.LENGTH_SHORT).show();
			}

			break;
			
		case GET_CAPTURE_FNISH://完成验证
			
			if (status_code == 0) {
				// The progress dialog stays up through the chat login; login dismisses it in both
				// its success and error callbacks.
				login(uid, token, easemob_passwd, loginname, mPwd, balance, avater_url, realname);
			} else {
				dismissPd();
				Toast.makeText(this, status_message, Toast.LENGTH_SHORT).show();
			}
			
			break;

		default:
			break;
		}
	}

	private void responseError(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		System.out.println("responseError " + queuedRequest.result);

		switch (id) {
		case GET_CAPTURE_NEXT:
		case GET_CAPTURE_FNISH:
			dismissPd();
			Toast.makeText(this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	private void setListener() {
		tv_finish.setOnClickListener(this);
		tv_again_get.setOnClickListener(this);
		tv_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every click re-reads all four fields, so mPwd is plain text again until verifyData
		// hashes it; the phone number is checked for every button, the captcha one included.
		mCaptcha = et_captcha.getText().toString().trim();
		mPhoneNum = et_num.getText().toString().trim();
		mPwd = et_pwd.getText().toString().trim();
		mRePwd = et_repwd.getText().toString().trim();
		if (TextUtils.isEmpty(mPhoneNum)) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			return;
		} else if (!HYSUtil.isMobileNO(mPhoneNum)) {
			Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		
		switch (v.getId()) {
		case R.id.tv_again_get:
			// A false tag means a countdown is running, so the click does nothing.
			boolean tag = (Boolean) tv_again_get.getTag();
			if (tag) {
				mSec = 60;// 重置时间
				// The first tick runs one second later and drops mSec to 59, so the label counts
				// from 59 down to 1 before the button is enabled again at 0.
				tv_again_get.postDelayed(runnable, 1000);
				mHttpService.getCaptcha(mHandler, GET_CAPTCHA, mPhoneNum);
			}
			break;
			
		case R.id.tv_finish://完成验证
			boolean suc = verifyData();
			if (suc) {
				showPd();
				mHttpService.registerUser(mHandler, GET_CAPTURE_FNISH, mPhoneNum, mPwd, mCaptcha);
			}
			
			break;
		case R.id.tv_next://下一步
			boolean nextSuc = verifyData();
			if (nextSuc) {
				showPd();
				mHttpService.registerUser(mHandler, GET_CAPTURE_NEXT, mPhoneNum, mPwd, mCaptcha);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * 验证数据，通过后将密码转为MD5
	 */
	private boolean verifyData() {
		// Checks run in order and only the first failure is shown; for example, "abc123" and
		// "abc124" pass both length checks and then fail the equality check. A caller must send
		// mPwd only after this returns true, since only then is it the digest.
		boolean success = false;
		if (TextUtils.isEmpty(mCaptcha)) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mPwd)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (mPwd.length() < 6) {
			Toast.makeText(this, "密码不能小于6位", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mRePwd)) {
			Toast.makeText(this, "确认密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (mRePwd.length() < 6) {
			Toast.makeText(this, "密码不能小于6位", Toast.LENGTH_SHORT).show();
		} else if (!TextUtils.equals(mPwd, mRePwd)) {
			Toast.makeText(this, "密码为空或者不一致", Toast.LENGTH_SHORT).show();
		} else {
			mPwd = HYSUtil.MD5(mPwd);
			success = true;
		}
		return success;
	}

	/**
	 * 显示进度条
	 */
	private void showPd() {
		if (pd != null) {
			if (!pd.isShowing()) {
				pd.show();
			}
		}
	}

	/**
	 * 取消进度条
	 */
	private void dismissPd() {
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * 检查输入的验证码是否为空
	 */
	private void verificationCaptcha() {
		String captcha = et_captcha.getText().toString().trim();

		if (TextUtils.isEmpty(captcha)) {
			System.out.println("为空不");
		}

	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Each run reschedules itself one second later while mSec stays above zero; at zero it
			// stops posting and restores the enabled text, colour and background.
			mSec--;
			if (mSec <= 0) {
				tv_again_get.setTag(true);
				tv_again_get.setText("获取验证码");
				tv_again_get.setTextColor(Color.WHITE);
				tv_again_get.setBackgroundResource(R.drawable.selector_login);
			} else {
				tv_again_get.setTag(false);
				tv_again_get.setText("获取验证码 (" + mSec + ")");
				tv_again_get.setTextColor(Color.BLACK);
				tv_again_get.setBackgroundResource(R.drawable.selector_register);
				tv_again_get.postDelayed(this, 1000);
			}
		}
	};
	/**
	 * 登陆的方法 参数： uid, 医生或患者的id ,token: 验证
	 * easemob_passwd:聊天的密码，登录环信用,loginName:用户登录名,pwdMd5: 用户密码
	 * balance:患者的金额, avater_url ： 头像地址，realname：真实姓名
	 */
	private void login( final int uid, final String token, final String easemob_passwd, final String loginName, final String pwdMd5, final int balance , final String avater_url , final String realname ) {
		
		// The chat account id is the numeric user id as a string, and the password is the chat
		// password from the registration reply, not the user's own password.
		EMChatManager.getInstance().login(new Integer(uid).toString(), easemob_passwd, new EMCallBack() {//回调
					@Override
					public void onSuccess() {
						//保存用户登录数据
						HYSUtil.saveLoginInfo(uid, token, easemob_passwd, loginName, pwdMd5, balance, avater_url, realname);
						dismissPd();
						
						// 进入主页面
						Intent mainIntent =  new Intent(ActivityVerification.this, ActivityMain.class);
						startActivity(mainIntent);
						finish();
						
					}
					@Override
					public void onProgress(int progress, String status) {}
					@Override
					public void onError(int code, final String message) {
						// The error path posts to mHandler so the dialog and toast are handled on
						// the thread that owns mHandler.
						mHandler.post(new Runnable() {
							public void run() {
								dismissPd();
								Toast.makeText(getApplicationContext(), "登录失败: " + message, Toast.LENGTH_SHORT).show();
							}
						});
			
					}
					
				});

	}

}
