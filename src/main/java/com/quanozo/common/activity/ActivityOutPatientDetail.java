/*
 * Shows one outpatient follow-up report, handed in as a FollowDetail under the intent extra
 * "info", as read-only text plus up to eight image thumbnails. onCreate reads the report, inflates
 * the layout, then calls initView to bind the views and build a Volley queue and image loader, and
 * then initData to fill them. The order matters because initData uses both the bound views and the
 * image loader. A handler passes HTTP result messages to response, which shows the server's
 * message when the status is nonzero. The Volley queue made in initView is stopped in onDestroy.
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

public class ActivityOutPatientDetail extends ActivityBase {
	/**
	 * Always set to this in onCreate, so the anonymous click listeners and the Toast can reach the
	 * activity without a qualified this.
	 */
	private Activity mActivity;
	private HttpService mHttpService;
	public TextView nameTv, timeTv, sendBtn, medicineTv, statusTv, quotaTv, urineTv,
	descTv, countTv;

	public View imagesView;
	/**
	 * Eight fixed thumbnail slots: slot N shows the image at index N of the report's url list, so
	 * images past index 7 are never shown.
	 */
	public NetworkImageView ivRecordImage0;
	public NetworkImageView ivRecordImage1;
	public NetworkImageView ivRecordImage2;
	public NetworkImageView ivRecordImage3;
	public NetworkImageView ivRecordImage4;
	public NetworkImageView ivRecordImage5;
	public NetworkImageView ivRecordImage6;
	public NetworkImageView ivRecordImage7;

	/**
	 * Shared cache from ImageCache.getInstance, handed to the ImageLoader so thumbnails loaded
	 * once can be reused.
	 */
	private ImageLoader.ImageCache imageCache;
	private RequestQueue mQueue;
	private ImageLoader imageLoader;
	/**
	 * The report being shown, read from the launching intent; initData reads it without a null
	 * check.
	 */
	private FollowDetail info;
	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that builds it,
	 * here the main thread during activity construction, so response and responseError can touch
	 * the UI. Codes other than the two HTTP ones are ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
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

	/**
	 * Parses the request result as JSON and stays silent if it does not parse. optInt returns 0
	 * for a missing status_code, so {} counts as success and shows nothing, while
	 * {"status_code":3,"status_message":"x"} shows a short toast reading x.
	 */
	private void response(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int requestId = queuedRequest.requestId;
		String retval = (String) queuedRequest.result;

		JSONObject jo = null;
		try {
			jo = new JSONObject(retval);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (jo == null) {
			return;
		}
		int status = jo.optInt("status_code");
		if (status != 0) {
			String status_message = jo.optString("status_message");
			Toast.makeText(mActivity, status_message, Toast.LENGTH_SHORT)
			.show();
		}
	}

	/**
	 * Reads the request id from the failed request and does nothing else, so HTTP errors show
	 * nothing to the user.
	 */
	private void responseError(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int requestId = queuedRequest.requestId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mHttpService = HttpService.getInstance(this);
		// Must come before initData, which reads fields from this object to fill every text view.
		info = (FollowDetail)getIntent().getSerializableExtra("info");
		// The layout must be set before initView, because findViewById finds nothing until it is
		// inflated.
		setContentView(R.layout.activity_outpatient_detail);
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void initView() {
		nameTv = (TextView)findViewById(R.id.nameTv);
		timeTv = (TextView)findViewById(R.id.timeTv);
		sendBtn = (TextView)findViewById(R.id.sendBtn);
		medicineTv = (TextView)findViewById(R.id.medicineTv);
		statusTv = (TextView)findViewById(R.id.statusTv);
		quotaTv = (TextView)findViewById(R.id.quotaTv);
		urineTv = (TextView)findViewById(R.id.urineTv);
		descTv = (TextView)findViewById(R.id.descTv);
		countTv = (TextView)findViewById(R.id.countTv);
		
		imagesView = findViewById(R.id.imagesView);

		ivRecordImage0 = (NetworkImageView) findViewById(R.id.iv_record_image_0);
		ivRecordImage1 = (NetworkImageView) findViewById(R.id.iv_record_image_1);
		ivRecordImage2 = (NetworkImageView) findViewById(R.id.iv_record_image_2);
		ivRecordImage3 = (NetworkImageView) findViewById(R.id.iv_record_image_3);
		ivRecordImage4 = (NetworkImageView) findViewById(R.id.iv_record_image_4);
		ivRecordImage5 = (NetworkImageView) findViewById(R.id.iv_record_image_5);
		ivRecordImage6 = (NetworkImageView) findViewById(R.id.iv_record_image_6);
		ivRecordImage7 = (NetworkImageView) findViewById(R.id.iv_record_image_7);
		
		// The queue, cache and loader are set up here rather than in initData because every
		// NetworkImageView.setImageUrl call needs the loader to exist.
		mQueue = Volley.newRequestQueue(mActivity);
		imageCache = ImageCache.getInstance();
		imageLoader = new ImageLoader(mQueue, imageCache);
	}
	
	public void initData() {
		setTitle("门诊随访报告详情");
		// ctime is shown as text in the header, and isReceive picks both the text and its colour:
		// gray for one state, red for the other.
		nameTv.setText("报告:"+info.ctime);
		if (info.isReceive) {
			timeTv.setTextColor(getResources().getColor(R.color.grgray));
			timeTv.setText("已经联系过");
		} else {
			timeTv.setTextColor(getResources().getColor(R.color.red));
			timeTv.setText("还没联系");
		}
		if (info.medicineNormal) {
			medicineTv.setText("服药情况正常");
		} else {
			medicineTv.setText("服药情况未遵守医嘱或有遗漏");
		}
		// StringUtil.toString wraps each value before it is joined into the labels; the four vital
		// readings share one line in quotaTv.
		statusTv.setText("症状变化："+StringUtil.toString(info.symptomStatus));
		quotaTv.setText("体温："+StringUtil.toString(info.bodyTemperature)+" 血糖："+StringUtil.toString(info.bodyGlucose)+" 血压低值："+StringUtil.toString(info.bodyLowPlessure)+" 血压高值："+StringUtil.toString(info.bodyHighPlessure));
		descTv.setText("描述："+StringUtil.toString(info.description));
		countTv.setText("病历/处方图片"+info.images_count+"张");
		
		try {
			// A count of zero hides the whole image area. Any other count makes it visible, and
			// each slot then decides on its own whether it shows.
			if (info.images_count == 0) {
				imagesView.setVisibility(View.GONE);
			} else {
				imagesView.setVisibility(View.VISIBLE);
	            // Slot N is shown only when images_count is greater than N and url N is not empty.
	            // For example, a count of 3 with urls [a, "", c] fills slots 0 and 2 and leaves
	            // slot 1 as the layout set it. The thumbnail request adds the "@128w_128h.jpg"
	            // suffix to the url, while a click opens the url without it.
	            if(info.images_count > 0 && !TextUtils.isEmpty(info.urls.get(0))) {
	                ivRecordImage0.setVisibility(View.VISIBLE);
	                ivRecordImage0.setImageUrl(info.urls.get(0)+"@128w_128h.jpg", imageLoader);
	                ivRecordImage0.setOnClickListener(new View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View v) {
	                        // The listener reads info.urls again at click time, so it opens
	                        // whatever sits at index 0 of the list when the user taps.
	                        ShowBigImageCommon.launchForShowPicOnly(mActivity, info.urls.get(0));
	                    }
	                });
	            }
	
	            if(info.images_count > 1 && !TextUtils.isEmpty(info.urls.get(1))) {
	                ivRecordImage1.setVisibility(View.VISIBLE);
	                ivRecordImage1.setImageUrl(info.urls.get(1)+"@128w_128h.jpg", imageLoader);
	                ivRecordImage1.setOnClickListener(new View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View v) {
	                        ShowBigImageCommon.launchForShowPicOnly(mActivity, info.urls.get(1));
	                    }
	                });
	            }
	
	            if(info.images_count > 2 && !TextUtils.isEmpty(info.urls.get(2))) {
	                ivRecordImage2.setVisibility(View.VISIBLE);
	                ivRecordImage2.setImageUrl(info.urls.get(2)+"@128w_128h.jpg", imageLoader);
	                ivRecordImage2.setOnClickListener(new View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View v) {
	                        ShowBigImageCommon.launchForShowPicOnly(mActivity, info.urls.get(2));
	                    }
	                });
	            }
	
	            if(info.images_count > 3 && !TextUtils.isEmpty(info.urls.get(3))) {
	                ivRecordImage3.setVisibility(View.VISIBLE);
	                ivRecordImage3.setImageUrl(info.urls.get(3)+"@128w_128h.jpg", imageLoader);
	                ivRecordImage3.setOnClickListener(new View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View v) {
	                        ShowBigImageCommon.launchForShowPicOnly(mActivity, info.urls.get(3));
	                    }
	                });
	            }
	
	            if(info.images_count > 4 && !TextUtils.isEmpty(info.urls.get(4))) {
	                ivRecordImage4.setVisibility(View.VISIBLE);
	                ivRecordImage4.setImageUrl(info.urls.get(4)+"@128w_128h.jpg", imageLoader);
	                ivRecordImage4.setOnClickListener(new View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View v) {
	                        ShowBigImageCommon.launchForShowPicOnly(mActivity, info.urls.get(4));
	                    }
	                });
	            }
	
	            if(info.images_count > 5 && !TextUtils.isEmpty(info.urls.get(5))) {
	                ivRecordImage5.setVisibility(View.VISIBLE);
	                ivRecordImage5.setImageUrl(info.urls.get(5)+"@128w_128h.jpg", imageLoader);
	                ivRecordImage5.setOnClickListener(new View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View v) {
	                        ShowBigImageCommon.launchForShowPicOnly(mActivity, info.urls.get(5));
	                    }
	                });
	            }
	
	            if(info.images_count > 6 && !TextUtils.isEmpty(info.urls.get(6))) {
	                ivRecordImage6.setVisibility(View.VISIBLE);
	                ivRecordImage6.setImageUrl(info.urls.get(6)+"@128w_128h.jpg", imageLoader);
	                ivRecordImage6.setOnClickListener(new View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View v) {
	                        ShowBigImageCommon.launchForShowPicOnly(mActivity, info.urls.get(6));
	                    }
	                });
	            }
	
	            if(info.images_count > 7 && !TextUtils.isEmpty(info.urls.get(7))) {
	                ivRecordImage7.setVisibility(View.VISIBLE);
	                ivRecordImage7.setImageUrl(info.urls.get(7)+"@128w_128h.jpg", imageLoader);
	                ivRecordImage7.setOnClickListener(new View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View v) {
	                        ShowBigImageCommon.launchForShowPicOnly(mActivity, info.urls.get(7));
	                    }
	                });
	            }
			}

		} catch(Exception e) {
			// Any exception in the image block, such as an index past the end of urls, is only
			// logged. Slots after the one that threw are left as the layout set them.
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue this activity created in initView, so queued thumbnail requests are not
		// dispatched after the screen is gone.
		mQueue.stop();
	}
}
