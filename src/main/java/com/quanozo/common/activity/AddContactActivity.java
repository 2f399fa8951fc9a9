/*
 * Adds a doctor to the patient's contacts, taking the account either from a typed search or from a
 * scanned QR code. Both paths call HttpService.addDoctor with request id NOTIFY_ADD_DOCTOR_CODE,
 * and the reply arrives on mHttpHandler. On success the screen broadcasts a contact-list refresh,
 * opens the doctor's detail screen, sends the doctor a text chat message and finishes. The field
 * name carries the doctor id from the click or scan to the reply handler, which reads it again
 * when the reply arrives. addContact separately sends a chat-SDK friend request on a background
 * thread.
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;
import com.zxing.activity.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContactActivity extends ActivityBase implements View.OnClickListener{
	 private EditText editText;
	 private TextView nameText;
	 //二维码扫描
	 private RelativeLayout rl_code;

	 private ProgressDialog progressDialog;
	 private TextView searchBtn;
	 private String toAddUsername;
	 private HttpService mhttpService;
	 private Activity mActivity;
	
	/**
	 * 通知添加医生手机端通知
	 */
	public static final int NOTIFY_ADD_DOCTOR_CODE = 1;
	private String name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);
		mActivity = this;
		initView();
		setTitle("添加医生");
		mhttpService = HttpService.getInstance(mActivity);
	}
	
	private void initView(){
		editText = (EditText) findViewById(R.id.edit_note);
		nameText = (TextView) findViewById(R.id.name);
		searchBtn = (TextView) findViewById(R.id.search);
		rl_code = (RelativeLayout) findViewById(R.id.rl_code);
		setListener();
	}
	
	private void setListener(){
		searchBtn.setOnClickListener(this);
		rl_code.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//处理扫描结果（在界面上显示）
		if (resultCode == RESULT_OK) {
			String scanResult = data.getExtras().getString("result");
			if (!TextUtils.isEmpty(scanResult)) {
				boolean isNumeric = true;
				try {
					// The scanned text must parse as an int, because it is later used as the
					// doctor id; for example, "1024" is accepted and "abc" is rejected with a
					// toast.
					Integer.parseInt(scanResult);
				} catch (Exception e) {
					isNumeric = false;
					Toast.makeText(this, "二维码中包含信息不对！", Toast.LENGTH_SHORT).show();
				}
				if(!isNumeric){
					return;
				}
				
				Toast.makeText(this, "正在添加该好友", Toast.LENGTH_SHORT).show();
				name = scanResult;
				// A scan passes null as the last argument, while a typed search passes name for
				// both the id and the last argument.
				mhttpService.addDoctor(mHttpHandler, NOTIFY_ADD_DOCTOR_CODE, name, null);
			}else{
				Toast.makeText(this, "二维码不能成功扫描到所需要的信息！", Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHttpHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (mActivity == null)
				return;
			switch (msg.what) { // handle message
			case Constant.MSGCODE_HTTP_ERROR:
				processError(msg);
				break;
			case Constant.MSGCODE_HTTP_RESPONSE:
				// Any exception from processResponse, such as a reply that is not JSON or a name
				// Integer.parseInt cannot read, is handled as an error reply.
				try {
					processResponse(msg);
				} catch (Exception e) {
					processError(msg);
				}
				break;
			}
		}

	};
	
	
	private void processResponse(Message message) throws JSONException {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
        int id = queuedRequest.requestId;
        String res = (String) queuedRequest.result;

        switch (id) {
        case NOTIFY_ADD_DOCTOR_CODE:
        	// The search click listener is re-attached on every reply, success or failure;
        	// processError does the same.
        	searchBtn.setOnClickListener(this);
        	JSONObject resultJson = new JSONObject(res);
			int status_code = resultJson.optInt("status_code");
			String msg = resultJson.optString("status_message");
			if(status_code == 0){
				Toast.makeText(getApplicationContext(), "添加医生成功", Toast.LENGTH_LONG).show();
				String loginname = resultJson.optString("loginname");//登录名
				String nickname = resultJson.optString("realname");//真实姓名
				String avaterUrl = resultJson.optString("avatar_url");
				boolean isOnline = resultJson.optBoolean("online");
				//通知刷新联系人列表
				Intent intent = new Intent(Constant.FRIEND_ACTION);
				sendBroadcast(intent);
				// name must be numeric here; a typed non-numeric name throws here and reaches
				// processError through the handler's catch.
				ActivityDoctorDetail.launch(mActivity, Integer.parseInt(name), nickname, loginname, avaterUrl, isOnline);
				
				// A text message announcing the patient's uid is added to the doctor's
				// conversation and sent with type attribute 0. A send failure is only logged, and
				// the screen still finishes.
				EMConversation conversation = EMChatManager.getInstance().getConversation(name);
				EMMessage eMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
				TextMessageBody txtBody = new TextMessageBody("患者"+HaoyishengApplication.getInstance().getUid()+"添加了医生"+name+"的账号");
				eMessage.addBody(txtBody);
				eMessage.setAttribute("type", 0);
				eMessage.setReceipt(name);
				conversation.addMessage(eMessage);
				try {
					EMChatManager.getInstance().sendMessage(eMessage);
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				finish();
			}else{
				Toast.makeText(getApplicationContext(), "添加医生失败，原因是："+msg, Toast.LENGTH_LONG).show();
			}
			break;
        default:
			break;
		}
	}
	
	private void processError(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
        int id = queuedRequest.requestId;
        // String.valueOf turns a null result into the text "null" rather than throwing.
        String res = String.valueOf(queuedRequest.result);
        
        switch (id) {
        case NOTIFY_ADD_DOCTOR_CODE:
        	Toast.makeText(getApplicationContext(), "wrong"+res, Toast.LENGTH_LONG).show();
        	searchBtn.setOnClickListener(this);
			break;
        default:
			break;
		}
	}
	
	
	/**
	 * 添加contact
	 */
	public void addContact(View view){
		// The self check and the existing-contact check compare against the text of nameText,
		// which is also the id sent in the friend request.
		if(HaoyishengApplication.getInstance().getUserName().equals(nameText.getText().toString())){
			startActivity(new Intent(this, AlertDialog.class).putExtra("msg", "不能添加自己"));
			return;
		}
		
		if(HaoyishengApplication.getInstance().getContactList().containsKey(nameText.getText().toString())){
		    //提示已在好友列表中，不可以添加
			startActivity(new Intent(this, AlertDialog.class).putExtra("msg", "此用户已是你的好友"));
			return;
		}
		toAddUsername = nameText.getText().toString();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在发送请求...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// The SDK call runs on a new thread, and each outcome dismisses the dialog and shows a
		// toast through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				
				try {
					EMContactManager.getInstance().addContact(toAddUsername, "加个好友呗");
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(getApplicationContext(), "发送请求成功,等待对方验证", Toast.LENGTH_LONG).show();
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(getApplicationContext(), "请求添加好友失败:" + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
		
	}
	
	/**
	 * 返回
	 */
	public void back(View v){
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search://搜索
			 name = editText.getText().toString();
			 if(TextUtils.isEmpty(name)){
				 startActivity(new Intent(this, AlertDialog.class).putExtra("msg", "请输入医生账号"));
				 break;
			 }
			// The local contact list is checked first, so a doctor who is already a contact
			// triggers no request.
			if(HaoyishengApplication.ifInContactListById(name)){
				startActivity(new Intent(this, AlertDialog.class).putExtra("msg", "该医生已在联系人中"));
				break;
			}
			mhttpService.addDoctor(mHttpHandler, NOTIFY_ADD_DOCTOR_CODE, name, name);
			
			break;
		//扫码
		case R.id.rl_code:
			Intent openCameraIntent = new Intent(AddContactActivity.this, CaptureActivity.class);
			// Request code 0; onActivityResult checks only the result code, not the request code.
			startActivityForResult(openCameraIntent, 0);
			break;
		default:
			break;
		}
	}
}
