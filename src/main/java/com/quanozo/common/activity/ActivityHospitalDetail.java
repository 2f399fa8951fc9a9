/*
 * Displays one post-discharge follow-up report, passed in through the launching Intent as a
 * serialized FollowDetail under the key "info". onCreate reads that object, and initView fills the
 * text fields and builds the Volley queue and image loader. Each onResume then runs initData,
 * which shows up to eight thumbnails that open a full-size view when tapped. A Handler routes HTTP
 * result messages to response or responseError, which only show toasts. The request queue created
 * in initView is stopped in onDestroy.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.model.FollowDetail;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.common.utils.StringUtil;
import com.quanozo.masses.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHospitalDetail extends ActivityBase {
	public TextView nameTv;
	public TextView timeTv;
	public TextView sendBtn;
	public TextView medicineTv;
	public TextView statusTv;
	public TextView quotaTv;
	public TextView foodTv;
	public TextView woundTv;
	public TextView urineTv;
	public TextView descTv;
	public TextView countTv;
	public View imagesView;
	/**
	 * Eight fixed thumbnail slots; slot i is filled from info.urls index i, so a report with more
	 * than eight images shows only the first eight.
	 */
	public NetworkImageView ivRecordImage0;
	public NetworkImageView ivRecordImage1;
	public NetworkImageView ivRecordImage2;
	public NetworkImageView ivRecordImage3;
	public NetworkImageView ivRecordImage4;
	public NetworkImageView ivRecordImage5;
	public NetworkImageView ivRecordImage6;
	public NetworkImageView ivRecordImage7;
	private Activity mActivity;
	private HttpService mHttpService;
	/**
	 * Set once in onCreate and read by both initView and initData, so it must be non-null before
	 * initView runs or the first field access throws.
	 */
	private FollowDetail info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mHttpService = HttpService.getInstance(this);
		setContentView(R.layout.activity_hospital_detail);
		// The cast only succeeds if the caller stored a FollowDetail under "info"; a missing extra
		// leaves info null and initView fails on its first use.
		info = (FollowDetail) getIntent().getSerializableExtra("info");
		initView();
	}

	/**
	 * initData runs on every resume, not just once, so returning from the full-size image view
	 * repeats the thumbnail setup using the loader built in initView.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	public void initView() {
		nameTv = (TextView) findViewById(R.id.nameTv);
		timeTv = (TextView) findViewById(R.id.timeTv);
		sendBtn = (TextView) findViewById(R.id.sendBtn);
		medicineTv = (TextView) findViewById(R.id.medicineTv);
		statusTv = (TextView) findViewById(R.id.statusTv);
		quotaTv = (TextView) findViewById(R.id.quotaTv);
		foodTv = (TextView) findViewById(R.id.foodTv);
		woundTv = (TextView) findViewById(R.id.woundTv);
		urineTv = (TextView) findViewById(R.id.urineTv);
		descTv = (TextView) findViewById(R.id.descTv);
		countTv = (TextView) findViewById(R.id.countTv);
		imagesView = findViewById(R.id.imagesView);
		ivRecordImage0 = (NetworkImageView) findViewById(R.id.iv_record_image_0);
		ivRecordImage1 = (NetworkImageView) findViewById(R.id.iv_record_image_1);
		ivRecordImage2 = (NetworkImageView) findViewById(R.id.iv_record_image_2);
		ivRecordImage3 = (NetworkImageView) findViewById(R.id.iv_record_image_3);
		ivRecordImage4 = (NetworkImageView) findViewById(R.id.iv_record_image_4);
		ivRecordImage5 = (NetworkImageView) findViewById(R.id.iv_record_image_5);
		ivRecordImage6 = (NetworkImageView) findViewById(R.id.iv_record_image_6);
		ivRecordImage7 = (NetworkImageView) findViewById(R.id.iv_record_image_7);

		// The header shows the report's ctime. The contacted flag picks both the label and its
		// colour: grey when already contacted, red when not.
		nameTv.setText("报告:" + info.ctime);
		if (info.isReceive) {
			timeTv.setTextColor(getResources().getColor(R.color.grgray));
			timeTv.setText("已经联系过");
		} else {
			timeTv.setTextColor(getResources().getColor(R.color.red));
			timeTv.setText("还没联系");
		}
		// medicineNormal chooses between two fixed messages about whether medication was taken as
		// prescribed.
		if (info.medicineNormal)
			medicineTv.setText("服药情况正常");
		else
			medicineTv.setText("服药情况未遵守医嘱或有遗漏");
		// Most values pass through StringUtil.toString before being joined to their labels.
		// foodStatus and woundStatus are concatenated directly, so a null there appears as the
		// text "null".
		statusTv.setText("症状变化：" + StringUtil.toString(info.symptomStatus));
		urineTv.setText("大小便情况：" + StringUtil.toString(info.urine));
		// Builds a two-line block: temperature and glucose on the first line, then low and high
		// blood pressure and pain level on the second, separated by runs of spaces.
		quotaTv.setText("体温：" + StringUtil.toString(info.bodyTemperature) + "       血糖："
				+ StringUtil.toString(info.bodyGlucose) + "\n"
				+ "血压低值：" + StringUtil.toString(info.bodyLowPlessure) + "       血压高值："
				+ StringUtil.toString(info.bodyHighPlessure) + "       " + "疼痛度："
				+ StringUtil.toString(info.painStatus));
		foodTv.setText("饮食情况：" + info.foodStatus);
		woundTv.setText("伤口愈合：" + info.woundStatus);
		descTv.setText("描述：\n" + StringUtil.toString(info.description));
		// The count label uses images_count as given, even when fewer non-empty URLs exist.
		countTv.setText("病历/处方图片" + info.images_count + "张");
		
		// The queue and loader are created here, after setContentView and before the first
		// onResume, because initData hands imageLoader to every thumbnail and onDestroy stops
		// mQueue.
		mQueue = Volley.newRequestQueue(mActivity);
		imageCache = ImageCache.getInstance();
		imageLoader = new ImageLoader(mQueue, imageCache);
	}

	/**
	 * Sets the title and fills the image slots. The whole body sits inside a try whose catch does
	 * nothing, so an exception, such as urls being shorter than images_count, stops filling the
	 * remaining slots without any message.
	 */
	public void initData() {
		setTitle("出院后随访报告详情");
		try {
			// Zero hides the whole image area. Any other value, even a negative one, makes it
			// visible, but a negative count fills no slot because each check below needs
			// images_count greater than the slot index.
			if (info.images_count == 0) {
				imagesView.setVisibility(View.GONE);
			} else {
				imagesView.setVisibility(View.VISIBLE);
				// Each slot i is used only when images_count > i and urls.get(i) is non-empty. For
				// images_count 3 with urls [a, "", c], slots 0 and 2 are shown and slot 1 keeps
				// whatever visibility the layout gave it.
				if (info.images_count > 0) {
					if (!TextUtils.isEmpty(info.urls.get(0))) {
						ivRecordImage0.setVisibility(View.VISIBLE);
						// The thumbnail requests the URL with "@128w_128h.jpg" appended, while the
						// click handler passes the bare URL to the full-size viewer.
						ivRecordImage0.setImageUrl(
								info.urls.get(0) + "@128w_128h.jpg", imageLoader);
						ivRecordImage0.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The listener reads info.urls at click time rather than
										// capturing the string, so it sees the list as it is when
										// tapped.
										ShowBigImageCommon.launchForShowPicOnly(
												mActivity, info.urls.get(0));
									}
								});
					}
				}
				if (info.images_count > 1) {
					if (!TextUtils.isEmpty(info.urls.get(1))) {
						ivRecordImage1.setVisibility(View.VISIBLE);
						ivRecordImage1.setImageUrl(
								info.urls.get(1) + "@128w_128h.jpg", imageLoader);
						ivRecordImage1.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ShowBigImageCommon.launchForShowPicOnly(
												mActivity, info.urls.get(1));
									}
								});
					}
				}
				if (info.images_count > 2) {
					if (!TextUtils.isEmpty(info.urls.get(2))) {
						ivRecordImage2.setVisibility(View.VISIBLE);
						ivRecordImage2.setImageUrl(
								info.urls.get(2) + "@128w_128h.jpg", imageLoader);
						ivRecordImage2.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ShowBigImageCommon.launchForShowPicOnly(
												mActivity, info.urls.get(2));
									}
								});
					}
				}
				if (info.images_count > 3) {
					if (!TextUtils.isEmpty(info.urls.get(3))) {
						ivRecordImage3.setVisibility(View.VISIBLE);
						ivRecordImage3.setImageUrl(
								info.urls.get(3) + "@128w_128h.jpg", imageLoader);
						ivRecordImage3.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ShowBigImageCommon.launchForShowPicOnly(
												mActivity, info.urls.get(3));
									}
								});
					}
				}
				if (info.images_count > 4) {
					if (!TextUtils.isEmpty(info.urls.get(4))) {
						ivRecordImage4.setVisibility(View.VISIBLE);
						ivRecordImage4.setImageUrl(
								info.urls.get(4) + "@128w_128h.jpg", imageLoader);
						ivRecordImage4.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ShowBigImageCommon.launchForShowPicOnly(
												mActivity, info.urls.get(4));
									}
								});
					}
				}
				if (info.images_count > 5) {
					if (!TextUtils.isEmpty(info.urls.get(5))) {
						ivRecordImage5.setVisibility(View.VISIBLE);
						ivRecordImage5.setImageUrl(
								info.urls.get(5) + "@128w_128h.jpg", imageLoader);
						ivRecordImage5.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ShowBigImageCommon.launchForShowPicOnly(
												mActivity, info.urls.get(5));
									}
								});
					}
				}
				if (info.images_count > 6) {
					if (!TextUtils.isEmpty(info.urls.get(6))) {
						ivRecordImage6.setVisibility(View.VISIBLE);
						ivRecordImage6.setImageUrl(
								info.urls.get(6) + "@128w_128h.jpg", imageLoader);
						ivRecordImage6.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ShowBigImageCommon.launchForShowPicOnly(
												mActivity, info.urls.get(6));
									}
								});
					}
				}
				if (info.images_count > 7) {
					if (!TextUtils.isEmpty(info.urls.get(7))) {
						ivRecordImage7.setVisibility(View.VISIBLE);
						ivRecordImage7.setImageUrl(
								info.urls.get(7) + "@128w_128h.jpg", imageLoader);
						ivRecordImage7.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ShowBigImageCommon.launchForShowPicOnly(
												mActivity, info.urls.get(7));
									}
								});
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shared by initView, initData and onDestroy; all three are null until initView runs.
	 */
	private RequestQueue mQueue;
	private ImageLoader imageLoader;
	private  ImageLoader.ImageCache imageCache;

	/**
	 * Handles a successful HTTP message: the result is parsed as a JSON string, and only a nonzero
	 * status_code shows status_message as a toast. A parse failure just prints the stack trace,
	 * and a missing status_code reads as 0, so neither case shows anything.
	 */
	private void response(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int requestId = queuedRequest.requestId;
		JSONObject json = null;
		try {
			json = new JSONObject((String) queuedRequest.result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null && json.optInt("status_code") != 0) {
			Toast.makeText(mActivity, json.optString("status_message"),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Every failed request shows the same network-error toast, whatever its requestId.
	 */
	private void responseError(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int requestId = queuedRequest.requestId;
		Toast.makeText(ActivityHospitalDetail.this, "网络异常",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only the two message codes below are handled; any other what value is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// 1: request succeeded
			case Constant.MSGCODE_HTTP_RESPONSE:
				response(message);
				break;
			// 0: request failed
			case Constant.MSGCODE_HTTP_ERROR:
				responseError(message);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue created in initView so its dispatcher threads end with the
		// activity.
		mQueue.stop();
	}
}
