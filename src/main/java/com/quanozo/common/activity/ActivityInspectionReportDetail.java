/*
 * Shows one inspection report passed in through the launching intent and lists the doctors'
 * replies to it, which are fetched from the server by the report's id. onCreate binds the views,
 * builds the Volley queue and image loader, fills the patient fields and thumbnails, then starts
 * the reply request. The result comes back through mHandler to response, which fills
 * listDoctorReply; ReplyDoctorAdapter holds that same list instance and draws one row per reply.
 * The patient description and each reply row can be toggled between two ellipsized lines and full
 * text. Tapping a reply row opens a chat if the doctor is a known contact, otherwise the doctor's
 * detail screen.
 */
package com.quanozo.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.DoctorReply;
import com.quanozo.common.model.InspectionReportInfo;
import com.quanozo.common.model.User;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.DeviceUtil;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.common.widget.LinearBreakedLayout;
import com.quanozo.masses.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查报告详情
 * 
 */
public class ActivityInspectionReportDetail extends ActivityBase implements
		View.OnClickListener {

	/**
	 * View references bound once in initView; setPatientData and the click handlers assume
	 * initView has already run.
	 */
	private TextView mTextViewSex = null;
	private TextView mTextViewAge = null;
	private TextView mTextViewType = null;
	private TextView mTextViewRight = null;
	private TextView mTextViewDesc = null;
	private TextView mTextViewTime = null;
	private TextView mTextViewNums = null;
	private ListView mListViewReplyDoctors = null;
	private LinearBreakedLayout mLinearBreakedLayoutImages = null;
	/**
	 * Report read from the intent extra "inspectionReportInfo"; its id is what the reply request
	 * sends.
	 */
	private InspectionReportInfo mInspectionReportInfo = null;
	private ReplyDoctorAdapter replyDoctorAdapter = null;
	/**
	 * Created in getDoctorReplyData before the request, filled in place by response and handed to
	 * the adapter as the same instance.
	 */
	private List<DoctorReply> listDoctorReply = null;

	/**
	 * 网络请求
	 */
	private ImageLoader mImageLoader;
	private RequestQueue mQueue;
	private HttpService mHttpService;
	private ImageLoader.ImageCache mImageCache;
	/**
	 * The request id that response() switches on.
	 */
	private final int NOTIFY_GET_REPLYS = 1;
	private Intent mIntent = null;

	/**
	 * Expanded state of the patient description; starting at false means the first click expands
	 * it.
	 */
	private boolean isExpand = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("检查报告详情");
		setContentView(R.layout.activity_inspection_report_detail);

		// Has to run before setPatientData, which writes into the views bound here.
		initView();

		// The image loader is built before setPatientData because each thumbnail is bound to
		// mImageLoader as soon as it is added.
		mQueue = Volley.newRequestQueue(this);
		mImageCache = ImageCache.getInstance();
		mImageLoader = new ImageLoader(mQueue, mImageCache);
		mHttpService = HttpService.getInstance(this);

		mIntent = getIntent();
		if (mIntent != null) {
			mInspectionReportInfo = (InspectionReportInfo) mIntent
					.getSerializableExtra("inspectionReportInfo");
			setPatientData(mInspectionReportInfo);
		}
		getDoctorReplyData();
	}

	private void initView() {
		mTextViewSex = (TextView) findViewById(R.id.textView_inspection_detail_sex);
		mTextViewAge = (TextView) findViewById(R.id.textView_inspection_detail_age);
		mTextViewType = (TextView) findViewById(R.id.textView_inspection_detail_type);
		mTextViewDesc = (TextView) findViewById(R.id.textView_inspection_detail_desc);
		mTextViewRight = (TextView) findViewById(R.id.textView_inspection_detail_right_arrow);
		mTextViewTime = (TextView) findViewById(R.id.textView_inspection_detail_time);
		mTextViewNums = (TextView) findViewById(R.id.textView_inspection_detail_nums);
		mLinearBreakedLayoutImages = (LinearBreakedLayout) findViewById(R.id.linearBreakedlayout_images);
		mListViewReplyDoctors = (ListView) findViewById(R.id.listView_inspection_report_detail);
		setListener();
	}

	private void setPatientData(InspectionReportInfo info) {
		mTextViewSex.setText("性别：" + info.getSex());
		mTextViewAge.setText("年龄：" + info.getAge());
		mTextViewType.setText("报告类型：" + info.getType());
		mTextViewDesc.setText("报告描述：" + info.getDesc());
		mTextViewTime.setText(info.getTimeStr());
		List<String> imageUrls = info.getUrlsList();
		// With no image URLs, the thumbnail layout is hidden instead of being left empty.
		if ((imageUrls != null) && (imageUrls.size() > 0)) {
			for (int i = 0; i < imageUrls.size(); i++) {
				insertImageUrlToLBL(imageUrls.get(i));
			}
		} else {
			mLinearBreakedLayoutImages.setVisibility(View.GONE);
		}
		// The count comes from the report itself, not from the fetched replies, so it can differ
		// from the number of rows shown.
		mTextViewNums.setText("共有" + info.getReplyNums() + "条回复");
	}

	/**
	 * The request is tagged with NOTIFY_GET_REPLYS so that response can pick it out by requestId.
	 */
	private void getDoctorReplyData() {
		listDoctorReply = new ArrayList<DoctorReply>();
		mHttpService.getInspectionReportListReply(mHandler,
				NOTIFY_GET_REPLYS, mInspectionReportInfo.getId());
	}

	private void setListener() {
		mTextViewDesc.setOnClickListener(this);
		mTextViewRight.setOnClickListener(this);
	}

	/**
	 * The callback sends error messages to responseError and response messages to response, and
	 * ignores any other code.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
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
			// Returning false lets the Handler's own handleMessage run afterwards, which does
			// nothing for a plain Handler.
			return false;
		}

	});

	/**
	 * Expects message.obj to be a QueuedRequest whose result is the response body as a String.
	 */
	private void response(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		JSONObject json = null;
		// A body that does not parse leaves json null, and is then handled as a network error.
		try {
			json = new JSONObject((String) queuedRequest.result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			responseError(message);
			return;
		}
		// optInt gives 0 for a missing status_code, so a body without it is handled as a success.
		int code = json.optInt("status_code");
		if (code != 0) {
			Toast.makeText(this, json.optString("status_message"),
					Toast.LENGTH_SHORT).show();
		} else {
			switch (id) {
			case NOTIFY_GET_REPLYS:
				try {
					// The array is read as a string and parsed again; a missing "comments" key
					// yields an empty string, which fails to parse and is only logged by the catch
					// below.
					JSONArray array = new JSONArray(
							json.optString("comments"));
					// Cleared rather than replaced because the adapter holds this list instance; a
					// new list would not be seen by it.
					listDoctorReply.clear();
					int length = array.length();
					for (int i = 0; i < length; i++) {
						JSONObject replyobject = array.getJSONObject(i);
						DoctorReply doctorReply = new DoctorReply();
						doctorReply.desc = replyobject.optString("description");
						doctorReply.replyId = replyobject.optInt("id");
						doctorReply.timeStr = replyobject.optString("ctime_iso");
						User user = new User();
						JSONObject object = replyobject.optJSONObject("doctor");
						user.setUid(object.optString("id"));
						user.setUsername(object.optString("loginname"));
						user.setOnLine(object.optBoolean("online"));
						// The fallbacks here only cover an absent key; a key that is present but
						// empty still yields an empty string, which the checks below deal with.
						user.setNick(object.optString("realname", null));
						user.setHospital(object.optString("hospital",
								"医院信息缺失"));
						user.setDepartment(object.optString("department",
								"科室信息缺失"));
						user.setTitle(object.optString("title", "职称信息缺失"));
						user.setAvatar_url(object.optString("avatar_url", ""));
						user.setUnrgentPrice(object.optInt("urgency_ask_price"));
						user.setOutPatientPrice(object.optInt("outpatient_ask_price"));
						user.setInHospitalPrice(object.optInt("hospital_ask_price"));
						// An empty nick becomes null, and an empty hospital, department or title
						// gets the same placeholder text as an absent key, so rows never show a
						// blank for these.
						if (TextUtils.isEmpty(user.getNick())) {
							user.setNick(null);
						}
						if (TextUtils.isEmpty(user.getHospital())) {
							user.setHospital("医院信息缺失");
						}
						if (TextUtils.isEmpty(user.getDepartment())) {
							user.setDepartment("科室信息缺失");
						}
						if (TextUtils.isEmpty(user.getTitle())) {
							user.setTitle("职称信息缺失");
						}
						doctorReply.user = user;
						listDoctorReply.add(doctorReply);
					}
					// The adapter is made on the first successful response; later responses only
					// notify it, since it already shares listDoctorReply.
					if (replyDoctorAdapter == null) {
						replyDoctorAdapter = new ReplyDoctorAdapter(this,
								listDoctorReply);
						mListViewReplyDoctors.setAdapter(replyDoctorAdapter);
					} else {
						replyDoctorAdapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	private void responseError(Message message) {
		Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each URL becomes a 70dp square NetworkImageView; tapping it opens that one picture full
	 * size.
	 */
	private void insertImageUrlToLBL(final String url) {
		if (mLinearBreakedLayoutImages != null) {
			@SuppressWarnings("deprecation")
			NetworkImageView imageView = new NetworkImageView(this);
			LinearBreakedLayout.LayoutParams lblParams = new LinearBreakedLayout.LayoutParams(
					DeviceUtil.convertDipToPx(this, 70),
					DeviceUtil.convertDipToPx(this, 70));
			imageView.setLayoutParams(lblParams);
			imageView.setImageUrl(url, mImageLoader);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowBigImageCommon.launchForShowPicOnly(ActivityInspectionReportDetail.this, url);
				}
			});
			// Inserting at childCount - 2 keeps the layout's last two children at the end, so
			// thumbnails appear in URL order ahead of them; with four children, the new view goes
			// in at index 2.
			mLinearBreakedLayoutImages.addView(imageView,
					mLinearBreakedLayoutImages.getChildCount() - 2);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue halts dispatch of requests and image loads still queued for this
		// screen.
		mQueue.stop();
	}

	@Override
	public void onClick(View v) {
		// The description text and the arrow both toggle the same expanded state.
		switch (v.getId()) {
		case R.id.textView_inspection_detail_desc:
			setDescContentDisplay();
			break;
		case R.id.textView_inspection_detail_right_arrow:
			setDescContentDisplay();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Collapsed shows two lines ending in an ellipsis with a down arrow and "展开"; expanded lifts
	 * the line limit with an up arrow and "收起". Each call flips isExpand.
	 */
	private void setDescContentDisplay() {
		if (isExpand) {
			mTextViewRight.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
					.getDrawable(R.drawable.icon_arrow_down), null);
			mTextViewRight.setText("展开");
			mTextViewDesc.setMaxLines(2);
			mTextViewDesc.setEllipsize(TextUtils.TruncateAt.END);
			isExpand = false;
		} else {
			mTextViewRight.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
					.getDrawable(R.drawable.icon_arrow_up), null);
			mTextViewRight.setText("收起");
			mTextViewDesc.setMaxLines(Integer.MAX_VALUE);
			mTextViewDesc.setEllipsize(null);
			isExpand = true;
		}
	}

	/**
	 * Holds the activity's reply list by reference, so rows reflect whatever response last wrote
	 * into it once notifyDataSetChanged is called.
	 */
	private class ReplyDoctorAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private List<DoctorReply> listDoctorReply;

		public ReplyDoctorAdapter(Context context,
				List<DoctorReply> listDoctorReply) {
			layoutInflater = LayoutInflater.from(context);
			this.listDoctorReply = listDoctorReply;
		}

		@Override
		public int getCount() {
			return listDoctorReply.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mHolder = null;
			final ViewHolder holder;
			// A new row is inflated only when there is no view to recycle; its child views are
			// looked up once and cached in a ViewHolder kept in the row's tag.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.item_inspection_report_reply, parent, false);
				mHolder.mRelaBaseContainer = (RelativeLayout) convertView
						.findViewById(R.id.rela_base_container);
				mHolder.mImageViewPortrait = (NetworkImageView) convertView
						.findViewById(R.id.networkImageView_inspection_report_portrait);
				mHolder.mTextViewName = (TextView) convertView
						.findViewById(R.id.textView_inspection_report_doc_name);
				mHolder.mTextViewTime = (TextView) convertView
						.findViewById(R.id.textView_inspection_report_reply_time);
				mHolder.mTextViewTitle = (TextView) convertView
						.findViewById(R.id.textView_inspection_report_doc_title);
				mHolder.mTextViewHospital = (TextView) convertView
						.findViewById(R.id.textView_inspection_report_doc_hospital);
				mHolder.mTextViewReplyDesc = (TextView) convertView
						.findViewById(R.id.textView_inspection_report_reply_desc);
				mHolder.mTextViewReplyRight = (TextView) convertView
						.findViewById(R.id.textView_inspection_report_reply_right);
				mHolder.mTextViewDocId = (TextView) convertView
						.findViewById(R.id.textView_inspection_report_doc_id);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// Every bound field is set again on each call, because a recycled row still shows the
			// previous reply's content.
			final DoctorReply doctorReply = listDoctorReply.get(position);
			mHolder.mImageViewPortrait.setDefaultImageResId(R.drawable.default_avatar);
			mHolder.mImageViewPortrait.setImageUrl(doctorReply.user
					.getAvatar_url(), mImageLoader);
			mHolder.mTextViewName.setText(doctorReply.user.getNick());
			mHolder.mTextViewTime.setText(doctorReply.timeStr);
			mHolder.mTextViewTitle.setText(doctorReply.user.getTitle());
			mHolder.mTextViewHospital.setText(doctorReply.user.getHospital());
			mHolder.mTextViewReplyDesc.setText(doctorReply.desc);
			mHolder.mTextViewDocId.setText("如需进一步联系，请添加我的账号：" + doctorReply.user.getUid());
			mHolder.mRelaBaseContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HaoyishengApplication haoyishengApplication = (HaoyishengApplication) getApplication();
							Map<String, User> userList = haoyishengApplication
									.getContactList();
							// A doctor found in the application's contact list by uid opens
							// ChatActivity directly, with the doctor's id, username, nick, avatar
							// and online flag as extras.
							if (userList.get(doctorReply.user.getUid()) != null) {
								Intent chatIntent = new Intent(
										ActivityInspectionReportDetail.this,
										ChatActivity.class);
								chatIntent.putExtra("id",
										String.valueOf(doctorReply.user.getUid()));
								chatIntent.putExtra("userId",
										doctorReply.user.getUsername());
								chatIntent.putExtra("nickName",
										doctorReply.user.getNick());
								chatIntent.putExtra("avaterUrl",
										doctorReply.user.getAvatar_url());
								chatIntent.putExtra("isOnline",
										doctorReply.user.isOnLine());
								startActivity(chatIntent);
							} else {
								// Otherwise the detail screen is launched; the uid must parse as
								// an int here, or parseInt throws NumberFormatException.
								ActivityDoctorDetail.launch(
										ActivityInspectionReportDetail.this,
										Integer.parseInt(doctorReply.user.getUid()),
										doctorReply.user.getNick(),
										doctorReply.user.getUsername(),
										doctorReply.user.getAvatar_url(),
										doctorReply.user.isOnLine());
							}
						}
					});

			holder = mHolder;
			// A recycled row starts collapsed.
			holder.mTextViewReplyRight.setTag(false);
			// The tag was just set non-null, so this call takes the collapse branch and leaves the
			// tag null, which makes the row's first click expand it.
			setDescContentDisplay(holder);
			// The listeners capture the final holder, which belongs to this row view and is reused
			// with it on recycle.
			holder.mTextViewReplyDesc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setDescContentDisplay(holder);
				}
			});
			holder.mTextViewReplyRight
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setDescContentDisplay(holder);
						}
					});
			return convertView;
		}
		
		/**
		 * Caches a row's child views so getView skips findViewById when reusing a row.
		 */
		class ViewHolder {
			RelativeLayout mRelaBaseContainer;
			NetworkImageView mImageViewPortrait;
			TextView mTextViewName;
			TextView mTextViewTitle;
			TextView mTextViewDocId;
			TextView mTextViewHospital;
			TextView mTextViewTime;
			TextView mTextViewReplyDesc;
			TextView mTextViewReplyRight;
		}
		
		/**
		 * The expanded state is kept in the tag of the row's arrow, whichever view was clicked. A
		 * null tag means the next click expands to full text; any non-null tag means the next click
		 * collapses back to two lines.
		 */
		private void setDescContentDisplay(ViewHolder mHolder) {
			if (mHolder.mTextViewReplyRight.getTag() == null) {
				mHolder.mTextViewReplyRight.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
						.getDrawable(R.drawable.icon_arrow_up), null);
				mHolder.mTextViewReplyRight.setText("收起");
				mHolder.mTextViewReplyDesc.setMaxLines(Integer.MAX_VALUE);
				mHolder.mTextViewReplyDesc.setEllipsize(null);
				// The Boolean value is never read; only whether the tag is null matters.
				mHolder.mTextViewReplyRight.setTag(false);
			} else {
				mHolder.mTextViewReplyRight.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
						.getDrawable(R.drawable.icon_arrow_down), null);
				mHolder.mTextViewReplyRight.setText("展开");
				mHolder.mTextViewReplyDesc.setMaxLines(2);
				mHolder.mTextViewReplyDesc.setEllipsize(TextUtils.TruncateAt.END);
				mHolder.mTextViewReplyRight.setTag(null);
			}
		}
		
	}

}
