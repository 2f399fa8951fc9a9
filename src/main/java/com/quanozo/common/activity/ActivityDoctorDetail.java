/*
 * Shows a doctor's profile screen. The activity reads the doctor's id and display fields from its
 * launch intent, asks HttpService for the profile once in onCreate and for the comments on every
 * onResume, and gets the replies back through mHandler, whose response method dispatches on the
 * request id. The profile sits in a ListView header, and comments fill the rows below it through
 * CommentAdapter over the shared comments list. Header taps vote, add the doctor, open chat or the
 * comment screen, and the top-right button opens a pair of pop-ups offering WeChat or SMS sharing.
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager.QueuedRequest;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.common.view.BkPopWindow;
import com.quanozo.common.view.SharePopWindow;
import com.quanozo.common.view.SharePopWindow.CancelCallBack;
import com.quanozo.masses.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//医生详情
public class ActivityDoctorDetail extends ActivityBase implements OnClickListener {
	private static final String TAG = "ActivityDoctorDetail";
	/**
	 * Intent extra keys written by launch and read back in initHeaderView, so both sides must use
	 * these same constants.
	 */
	private static final String KEY_FOR_DOCTORID = "key_for_doctorId";
	private static final String KEY_FOR_LOGINNAME = "key_for_loginName";
	private static final String KEY_FOR_REALNAME = "key_for_realName";
	private static final String KEY_FOR_AVATERURL = "key_for_avater_url";
	private static final String KEY_FOR_ISONLINE = "key_for_isonline";
	private String avaterUrl;
	private String loginName;
	private String realName;
	/**
	 * Filled from the intent in initHeaderView (0 when the extra is absent) and sent with every
	 * doctor request; mDoctorId holds the same value as a string for the chat conversation and
	 * receipt.
	 */
	private int doctorId;
	private boolean isOnline;
	private String mDoctorId;
	private HttpService mHttpService;
	private Activity mActivity;

	private NetworkImageView avterIv;
	private TextView titleTv, departmentTv, hospitalTv, timeTv, descTv, idTv,
	                 countTv;
	private Button mAddDoctorBtn = null;
	private Button mAddFollowUpBtn = null;
	private ImageLoader imageLoader;
	private RequestQueue mQueue;
	private ImageLoader.ImageCache imageCache;

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI iwxapi;
	private String shareText;

	/**
	 * Request ids handed to HttpService and returned in QueuedRequest.requestId, where response
	 * switches on them, so each value must stay distinct.
	 */
	public static final int NOTIFY_GET_DOCTOR = 1;
	public static final int NOTIFY_GET_COMMENTS = 2;
	public static final int NOTIFY_GOOD = 3;
	public static final int NOTIFY_ADD_DOCTOR_CODE = 4;
	/**
	 * Mirrors the server's voted flag from the latest profile or vote reply; a tap on goodIv
	 * requests the opposite value.
	 */
	private boolean isGood = false;
	private TextView goodIv;

	private Button addCommentBtn;
	private ListView listview;
	/**
	 * CommentAdapter is built over this very list, so replies clear and refill it in place instead
	 * of assigning a new list.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	private CommentAdapter adapter;
	private View headerView;
	/**
	 * Set by setAddDoctorBtnState; onClick uses it to choose between opening chat and sending an
	 * add request.
	 */
	private boolean isInContactList = false;

	/**
	 * Labels the button 直接对话 (direct chat) when the uid is already in the application's contact
	 * list, otherwise 添加医生 (add doctor), and records the result in isInContactList.
	 */
	private void setAddDoctorBtnState(String doctorUid) {
		if (HaoyishengApplication.ifInContactListById(doctorUid)) {
			mAddDoctorBtn.setText("直接对话");
			isInContactList = true;
		} else {
			mAddDoctorBtn.setText("添加医生");
			isInContactList = false;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mActivity == null)
				return;
			switch (msg.what) {
			case Constant.MSGCODE_HTTP_ERROR:
				Toast.makeText(mActivity, "获取医生信息失败", Toast.LENGTH_LONG).show();
				mAddDoctorBtn.setOnClickListener(ActivityDoctorDetail.this);
				break;
			case Constant.MSGCODE_HTTP_RESPONSE:
				response(msg);
				break;
			}
		}
	};

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.activity_doctor_detail);
		setRightTopButton(R.string.share, R.drawable.selector_share,
		new OnClickListener() {
			@Override
			public void onClick(View v) {
				createSharePop();
			}
		});
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because addHeaderView attaches it; initHeaderView must run
		// before getDoctor because it is what reads doctorId from the intent.
		headerView = inflater.inflate(R.layout.docter_detail_header, null);
		listview = (ListView) findViewById(R.id.list);
		addCommentBtn = (Button) findViewById(R.id.addCommentBtn);
		initHeaderView();
		listview.addHeaderView(headerView);
		// No adapter yet; the first comment reply creates CommentAdapter and installs it.
		listview.setAdapter(null);
		mHttpService = HttpService.getInstance(mActivity);
		Log.d(TAG, "doctorId: " + doctorId);
		// The reply returns through mHandler with requestId NOTIFY_GET_DOCTOR and is handled in
		// response.
		mHttpService.getDoctor(mHandler, NOTIFY_GET_DOCTOR, doctorId);
		mQueue = Volley.newRequestQueue(mActivity);
		imageCache = ImageCache.getInstance();
		// The profile reply loads the avatar through this loader, backed by the Volley queue and
		// the shared ImageCache.
		imageLoader = new ImageLoader(mQueue, imageCache);
	}

	protected void onResume() {
		super.onResume();
		// Comments are fetched again on each resume, so coming back from ActivityAddComment shows
		// a newly added comment.
		mHttpService.getDoctorComment(mHandler, NOTIFY_GET_COMMENTS, doctorId);
	}

	private void initHeaderView() {
		// Missing extras yield 0 for the id, null for the strings and false for the online flag.
		doctorId = getIntent().getIntExtra(KEY_FOR_DOCTORID, 0);
		mDoctorId = String.valueOf(doctorId);
		loginName = getIntent().getStringExtra(KEY_FOR_LOGINNAME);
		realName = getIntent().getStringExtra(KEY_FOR_REALNAME);
		avaterUrl = getIntent().getStringExtra(KEY_FOR_AVATERURL);
		isOnline = getIntent().getBooleanExtra(KEY_FOR_ISONLINE, false);
		// The share text embeds doctorId so a recipient knows which account to add.
		shareText = "亲友们，给你们推荐一位好医生，这位医生能为我们的疾病健康提供非常好的指导服务，我深受益处，特此推荐给你们。您可以点击下面的链接安装“健康助手”的APP，并添加这位医生的账号"
		    + doctorId + "，您就可以和他/她进行沟通了。下载地址：http://m.doctorapp.example/app/patient";

		avterIv = (NetworkImageView)headerView.findViewById(R.id.iv_doctor_detail_avt);
		titleTv = (TextView)headerView.findViewById(R.id.tv_doctor_level);
		departmentTv = (TextView)headerView.findViewById(R.id.tv_doctor_department);
		hospitalTv = (TextView)headerView.findViewById(R.id.tv_doctor_hospital);
		timeTv = (TextView)headerView.findViewById(R.id.tv_doctor_time);
		descTv = (TextView)headerView.findViewById(R.id.tv_doctor_good_at);
		mAddDoctorBtn = (Button)headerView.findViewById(R.id.btn_add_doctor);
		mAddFollowUpBtn = (Button)headerView.findViewById(R.id.btn_add_follow_up);
		idTv = (TextView)headerView.findViewById(R.id.tv_doctor_id);
		avterIv.setDefaultImageResId(R.drawable.default_avatar);
		countTv = (TextView)headerView.findViewById(R.id.tv_goodCount);
		goodIv = (TextView)headerView.findViewById(R.id.iv_good);

		setListener();
	}

	private void setListener() {
		mAddDoctorBtn.setOnClickListener(this);
		mAddFollowUpBtn.setOnClickListener(this);
		goodIv.setOnClickListener(this);
		addCommentBtn.setOnClickListener(this);
	}

	private void createSharePop() {
		// A background pop-up and the share pop-up are shown together at the bottom of sv_docinfo,
		// and each one's dismiss listener closes the other, so dismissing either takes both off
		// the screen.
		final BkPopWindow bkPopWindow = new BkPopWindow(this);
		final SharePopWindow sharePopWindow = new SharePopWindow(this);
		if (bkPopWindow != null && !bkPopWindow.isShowing()) {
			bkPopWindow.showAtLocation((View) findViewById(R.id.sv_docinfo),
			                           Gravity.BOTTOM, 0, 0);
		}
		if (sharePopWindow != null && !sharePopWindow.isShowing()) {
			sharePopWindow.showAtLocation((View) findViewById(R.id.sv_docinfo),
			                              Gravity.BOTTOM, 0, 0);
		}
		bkPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (sharePopWindow != null && sharePopWindow.isShowing()) {
					sharePopWindow.dismiss();
				}
			}
		});
		sharePopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (bkPopWindow != null && bkPopWindow.isShowing()) {
					bkPopWindow.dismiss();
				}
			}
		});
		// Routes the share choices to shareWX and sendSMS; cancel dismisses only the share pop-up,
		// whose dismiss listener then closes the background.
		sharePopWindow.setCancelCallBack(new CancelCallBack() {
			@Override
			public void shareWechat() {
				shareWX();
			}

			@Override
			public void shareSms() {
				sendSMS();
			}

			@Override
			public void cancel() {
				if (sharePopWindow != null && sharePopWindow.isShowing()) {
					sharePopWindow.dismiss();
				}
			}
		});
	}

	private void shareWX() {
		// The API object is created and registered on every share, then a text-only message
		// carrying shareText is sent; the transaction is the current time in milliseconds, giving
		// each request its own id.
		iwxapi = WXAPIFactory.createWXAPI(this, APP_ID, true);
		iwxapi.registerApp(APP_ID);
		WXTextObject textObject = new WXTextObject();
		textObject.text = shareText;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObject;
		msg.description = shareText;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = 0;
		req.message = msg;
		iwxapi.sendReq(req);
	}

	private void sendSMS() {
		PackageManager pm = mActivity.getPackageManager();
		boolean hasTelephony = pm
		                       .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		// Without telephony only a toast appears; below API level 19 the SMS composer opens
		// prefilled with shareText through the sms_body extra, and from 19 up a toast is shown
		// instead.
		if (hasTelephony) {
			if (Build.VERSION.SDK_INT < 19) {
				Uri smsToUri = Uri.parse("smsto:");
				Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
				sendIntent.putExtra("sms_body", shareText);
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivityForResult(sendIntent, 1002);
			} else {
				Toast.makeText(mActivity, "最新安卓系统暂不支持短信分享",
				               Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mActivity, "该手机暂不支持短信功能", Toast.LENGTH_SHORT).show();
		}
	}

	private void response(Message msg) {
		// msg.obj is the QueuedRequest whose requestId picks the case and whose result is the raw
		// JSON reply. Each case treats status_code 0 as success, and since optInt returns 0 for a
		// missing key, a reply without status_code also counts as success; a JSONException is only
		// printed.
		QueuedRequest queuedRequest = (QueuedRequest) msg.obj;
		int requestId = queuedRequest.requestId;
		String res = (String)queuedRequest.result;
		String status_message;
		switch (requestId) {
		case NOTIFY_GET_DOCTOR:
			try {
				JSONObject object = new JSONObject(res);
				int status_code = object.optInt("status_code");
				status_message = object.optString("status_message");
				if (status_code == 0) {
					titleTv.setText(object.optString("title"));
					departmentTv.setText(object.optString("department"));
					hospitalTv.setText(object.optString("hospital"));
					// An empty schedule or brief is shown as 暂无 (none).
					if (TextUtils.isEmpty(object.optString("schedule"))) {
						timeTv.setText("暂无");
					} else {
						timeTv.setText(object.optString("schedule"));
					}
					if (TextUtils.isEmpty(object.optString("brief"))) {
						descTv.setText("暂无");
					} else {
						descTv.setText(object.optString("brief"));
					}

					isGood = object.optBoolean("voted");
					if (isGood) {
						Drawable drawable = getResources().getDrawable(
						                        R.drawable.good_selected);
						// setCompoundDrawables needs bounds already set; these run from y = -10 to
						// the minimum height, so a 40-pixel icon gets a 50-pixel box starting 10
						// pixels above the origin.
						drawable.setBounds(0, -10, drawable.getMinimumWidth(),
						                   drawable.getMinimumHeight());
						goodIv.setCompoundDrawables(drawable, null, null, null);
					} else {
						Drawable drawable = getResources().getDrawable(
						                        R.drawable.good_unselected);
						drawable.setBounds(0, -10, drawable.getMinimumWidth(),
						                   drawable.getMinimumHeight());
						goodIv.setCompoundDrawables(drawable, null, null, null);
					}
					countTv.setText("被赞次数：" + object.optString("voted_count"));
					avterIv.setImageUrl(
					    object.optString("avatar_url") + "@128w_128h.jpg",
					    imageLoader);
					String realname = object.optString("realname");
					String uid = object.optString("id");
					idTv.setText("账号：" + uid);
					setAddDoctorBtnState(uid);
					// With an empty realname the title falls back to the uid, e.g. uid 1024 gives
					// the title 1024.
					if (TextUtils.isEmpty(realname))
						realname = uid;
					setLeftTopBack(realname);
				} else {
					Toast.makeText(mActivity, status_message,
					               Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case NOTIFY_GET_COMMENTS:
			try {
				JSONObject object = new JSONObject(res);
				int status_code = object.optInt("status_code");
				status_message = object.optString("status_message");
				if (status_code == 0) {
					// The list is rebuilt on each reply; the adapter is created on the first reply
					// and only notified afterwards, since it already holds this list.
					comments.clear();
					JSONArray commentsJson = object.getJSONArray("comments");
					for (int i = 0; i < commentsJson.length(); i++) {
						Comment comment = new Comment();
						JSONObject commentJson = commentsJson.getJSONObject(i);
						comment.desc = commentJson.optString("description");
						comment.timeStr = commentJson.optString("ctime_iso");
						JSONObject userJson = commentJson.optJSONObject("user");
						comment.username = userJson.optString("realname");
						comments.add(comment);
					}
					if (adapter == null) {
						adapter = new CommentAdapter(mActivity, comments);
						listview.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(mActivity, status_message,
					               Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case NOTIFY_GOOD:
			try {
				JSONObject object = new JSONObject(res);
				int status_code = object.optInt("status_code");
				status_message = object.optString("status_message");
				if (status_code == 0) {
					// The server's voted value, not the value that was requested, sets the new
					// state, icon and count.
					isGood = object.optBoolean("voted");
					if (isGood) {
						Drawable drawable = getResources().getDrawable(
						                        R.drawable.good_selected);
						drawable.setBounds(0, -10, drawable.getMinimumWidth(),
						                   drawable.getMinimumHeight());
						goodIv.setCompoundDrawables(drawable, null, null, null);
						countTv.setText("被赞次数：" + object.optString("voted_count"));
						Toast.makeText(mActivity, "对该医生赞操作成功",
						               Toast.LENGTH_LONG).show();
					} else {
						Drawable drawable = getResources().getDrawable(
						                        R.drawable.good_unselected);
						drawable.setBounds(0, -10, drawable.getMinimumWidth(),
						                   drawable.getMinimumHeight());
						goodIv.setCompoundDrawables(drawable, null, null, null);
						countTv.setText("被赞次数：" + object.optString("voted_count"));
						Toast.makeText(mActivity, "对该医生取消赞操作成功",
						               Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(mActivity, status_message,
					               Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case NOTIFY_ADD_DOCTOR_CODE:                // 添加医生
			try {
				JSONObject object = new JSONObject(res);
				int status_code = object.optInt("status_code");
				String message = object.optString("status_message");
				if (status_code == 0) {
					Toast.makeText(getApplicationContext(), "添加医生成功", Toast.LENGTH_LONG).show();
					// On success a FRIEND_ACTION broadcast goes out, a text message announcing the
					// add is stored in the doctor's conversation and sent with type attribute 0,
					// then chat opens with the same extras as the direct-chat path and this
					// activity finishes.
					Intent intent = new Intent(Constant.FRIEND_ACTION);
					sendBroadcast(intent);
					EMConversation conversation = EMChatManager.getInstance()
					                              .getConversation(mDoctorId);
					EMMessage eMessage = EMMessage
					                     .createSendMessage(EMMessage.Type.TXT);
					TextMessageBody txtBody = new TextMessageBody("患者" + HaoyishengApplication.getInstance().getUid() + "添加了医生" + mDoctorId + "的账号");
					eMessage.addBody(txtBody);
					eMessage.setAttribute("type", 0);
					eMessage.setReceipt(mDoctorId);
					conversation.addMessage(eMessage);
					try {
						EMChatManager.getInstance().sendMessage(eMessage);
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
					mAddDoctorBtn.setOnClickListener(this);
					Intent i = new Intent(mActivity, ChatActivity.class);
					i.putExtra("id", String.valueOf(doctorId));
					i.putExtra("userId", loginName);
					i.putExtra("nickName", realName);
					i.putExtra("avaterUrl", avaterUrl);
					i.putExtra("isOnline", isOnline);
					startActivity(i);
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
					               "添加医生失败，原因是：" + message, Toast.LENGTH_LONG).show();
					mAddDoctorBtn.setOnClickListener(this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Packs the arguments under the keys initHeaderView reads; nickname goes under the real-name
	 * key and loginname under the login-name key.
	 */
	public static void launch(Context context, int doctorId, String nickname,
	                          String loginname, String avaterUrl, boolean isOnline) {
		Intent i = new Intent();
		i.setClass(context, ActivityDoctorDetail.class);
		i.putExtra(KEY_FOR_DOCTORID, doctorId);
		i.putExtra(KEY_FOR_LOGINNAME, loginname);
		i.putExtra(KEY_FOR_REALNAME, nickname);
		i.putExtra(KEY_FOR_AVATERURL, avaterUrl);
		i.putExtra(KEY_FOR_ISONLINE, isOnline);
		context.startActivity(i);
	}

	@Override
	public void onClick(View v) {
		// Only the follow-up case uses this intent.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.addCommentBtn:
			ActivityAddComment.launch(mActivity, doctorId);
			break;
		case R.id.iv_good:
			// Requests the flip of the current state, e.g. isGood false sends true; the
			// NOTIFY_GOOD reply then sets the real state.
			mHttpService.voteDoctor(mHandler, NOTIFY_GOOD, doctorId, !isGood);
			break;
		case R.id.btn_add_doctor:
			if (isInContactList) {
				Intent i = new Intent(mActivity, ChatActivity.class);
				i.putExtra("id", String.valueOf(doctorId));
				i.putExtra("userId", loginName);
				i.putExtra("nickName", realName);
				i.putExtra("avaterUrl", avaterUrl);
				i.putExtra("isOnline", isOnline);
				startActivity(i);
			} else {
				// The listener is removed so repeated taps cannot send duplicate add requests. It
				// is put back on a what == 0 failure, a refusal and after a successful add.
				mAddDoctorBtn.setOnClickListener(null);
				addContact();
			}
			break;
		case R.id.btn_add_follow_up:
			// Goes to ActivityMain; FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing
			// ActivityMain in the task.
			intent.setClass(mActivity, ActivityMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
	}

	private void addContact() {
		// The reply comes back as NOTIFY_ADD_DOCTOR_CODE; the last argument is passed as an empty
		// string.
		mHttpService.addDoctor(mHandler, NOTIFY_ADD_DOCTOR_CODE, String.valueOf(doctorId), "");
	}

	/**
	 * One row of the comment list, as parsed in the NOTIFY_GET_COMMENTS case of response.
	 */
	class Comment implements Serializable {
		private static final long serialVersionUID = 1L;
		public String id;
		public String desc;
		public String timeStr;
		public String username;
	}

	class CommentAdapter extends ArrayAdapter<Comment> {
		public CommentAdapter(Context context,
		                      List<Comment> infos) {
			// The resource id is 0 because getView inflates item_comment itself instead of using
			// ArrayAdapter's default row.
			super(context, 0, infos);
			mContext = context;
			layoutInflater = (LayoutInflater) mContext
			                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated only when no recycled view is offered; its three text views
			// are cached in a ViewHolder tag so reused rows skip findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.item_comment,
				                                     parent, false);
				viewHolder.timeTv = (TextView) convertView
				                    .findViewById(R.id.timeTv);
				viewHolder.nameTv = (TextView) convertView
				                    .findViewById(R.id.nameTv);
				viewHolder.descTv = (TextView) convertView
				                    .findViewById(R.id.descTv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Comment comment = getItem(position);
			viewHolder.timeTv.setText(comment.timeStr);
			viewHolder.nameTv.setText(comment.username);
			viewHolder.descTv.setText(comment.desc);
			return convertView;
		}

		class ViewHolder {
			public TextView timeTv, nameTv, descTv;
		}

		private Context mContext;
		private LayoutInflater layoutInflater;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue created in onCreate so its pending image requests end with the
		// activity.
		mQueue.stop();
	}
}
