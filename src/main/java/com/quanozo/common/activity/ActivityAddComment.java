/*
 * Lets the user type a comment on one doctor, whose id arrives as the "docId" intent extra, and
 * sends it through HttpService. The top-right button checks the input and starts the request,
 * passing mHandler and NOTIFY_ADD_COMMENT. The reply comes back to mHandler as a message: an error
 * shows a toast, and a success is sent to response, which matches the request id, shows a toast
 * and closes the screen.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;

public class ActivityAddComment extends ActivityBase {
	private Activity mActivity;
	private HttpService mHttpService;
	private EditText commentEt;
	private int docId;
	public static final int NOTIFY_ADD_COMMENT = 1;
	/**
	 * Messages run on the main thread's looper, because the Handler is built when the activity is
	 * constructed; mActivity stays null until onCreate.
	 */
	private Handler mHandler=new Handler(){
		
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				switch (msg.what) {
					case Constant.MSGCODE_HTTP_ERROR:
						Toast.makeText(mActivity, "评论医生失败", Toast.LENGTH_LONG).show();
						break;
					case Constant.MSGCODE_HTTP_RESPONSE:
						response(msg);
						break;
				}
			}
		}
	};

	private void response(Message msg) {
		// msg.obj is expected to be the QueuedRequest that HttpManager returns; the id passed when
		// sending selects the branch.
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) msg.obj;
		int id = queuedRequest.requestId;
		String result=(String) queuedRequest.result;
		switch (id) {
			case NOTIFY_ADD_COMMENT:
				Toast.makeText(mActivity, "评论成功",Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity=this;
		setContentView(R.layout.activity_addcomment);
		commentEt=(EditText) findViewById(R.id.comment_text);
		// A default of 0 means the extra was missing, and the click handler rejects that value.
		docId=getIntent().getIntExtra("docId", 0);
		setRightTopText("发送评论", new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(docId==0){
					Toast.makeText(mActivity, "出现错误，请重试", Toast.LENGTH_LONG).show();
					return;
				}
				if(TextUtils.isEmpty(commentEt.getEditableText().toString())){
					Toast.makeText(mActivity, "评论信息不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				mHttpService.addDoctorCommetn(mHandler, NOTIFY_ADD_COMMENT, docId, commentEt.getEditableText().toString());
			}
		});
		// Assigned after the listener is installed; this is safe only because a click cannot
		// arrive before onCreate returns.
		mHttpService=HttpService.getInstance(mActivity);
	}

	public static void launch(Context context, int docId) {
		Intent i = new Intent();
		i.setClass(context, ActivityAddComment.class);
		i.putExtra("docId", docId);
		context.startActivity(i);
	}


}
