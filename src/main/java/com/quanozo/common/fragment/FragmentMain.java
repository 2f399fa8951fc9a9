/*
 * Home screen with five shortcut buttons, each starting another activity, and a two-page image
 * banner that flips on a timer. Once the activity is created it requests persons and banners, and
 * both replies come back through mHandler into response(). A banner reply takes the first two URLs
 * of its "list" array. processBannerHandler() then builds a new BannerAdapter, which loads images
 * through its own Volley RequestQueue, and schedules MSG_BANNER_MOVE. The handler reposts that
 * message to itself every BANNER_SCROLLED_SPEED ms until onDestroy removes it and stops the queue.
 */
package com.quanozo.common.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.activity.ActivityFastQuestionList;
import com.quanozo.common.activity.ActivityFollowUpList;
import com.quanozo.common.activity.ActivityInspectionReportList;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityUrgentCall;
import com.quanozo.common.model.Person;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.common.utils.JsonUtil;
import com.quanozo.masses.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMain extends FragmentBase implements View.OnClickListener {
	private ActivityMain mActivity;

	private HttpService mHttpService;
	private ArrayList<Person> mPersons;
	
	/**
	 * Request ids echoed back in QueuedRequest.requestId so response() can route each reply.
	 */
	private static final int REQUEST_FOR_GET_PERSONS = 1;
	
	private static final int REQUEST_FOR_GET_BANNERS = 17;
	private ArrayList<String> mBannerList = new ArrayList<String>();
	
	private BannerAdapter mBannerAdapter;
	
	private ImageView button1;
	private ImageView button2;
	private ImageView button3;
	private ImageView button4;
	private ImageView button5;
	private ViewPager mBannerComponent;
	private ImageView bannerPostion;
	
	/**
	 * Timer message code matched in the same switch as the HTTP codes, so it has to differ from
	 * them.
	 */
	private final int MSG_BANNER_MOVE = 8;
	/**
	 * Delay between flips in milliseconds: 10000 ms is 10 seconds.
	 */
	private final int BANNER_SCROLLED_SPEED = 10000;
	
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// 1: successful response, 0: failed request
			switch (msg.what) {
			case Constant.MSGCODE_HTTP_RESPONSE:
				response(msg);
				break;
			case Constant.MSGCODE_HTTP_ERROR:
				responseError(msg);
				break;
			// Two-page cycle: from page 1 it jumps back to 0 without animation, otherwise it
			// animates to 1, then posts itself again so flipping continues.
			case MSG_BANNER_MOVE:
				if(mBannerComponent != null){					
					int position = mBannerComponent.getCurrentItem();
					if(position==1){
						mBannerComponent.setCurrentItem(0, false);
					}else{
						mBannerComponent.setCurrentItem(1, true);
					}
					sendEmptyMessageDelayed(MSG_BANNER_MOVE, BANNER_SCROLLED_SPEED);
				}
				break;
			default:
				break;
			}
		};

	};

	/**
	 * Same parse and status check as the other fragments: unparseable text goes to responseError,
	 * and a nonzero status_code toasts status_message and stops.
	 */
	private void response(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		System.out.println(queuedRequest.result);
		JSONObject json = null;
		try {
			json = new JSONObject((String) queuedRequest.result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			responseError(message);
			return;
		}
		int sc = json.optInt("status_code");
		String sm = json.optString("status_message");
		if (0 != sc) {
			Toast.makeText(mActivity, sm, Toast.LENGTH_SHORT).show();
			return;
		}
		switch (id) {
		case REQUEST_FOR_GET_PERSONS:
			mPersons.clear();
			mPersons.addAll(JsonUtil.getPersons((String) queuedRequest.result));
			break;
		// If "list" has one entry, getString(1) throws after the first add, leaving one URL, so
		// nothing is installed and no flip is scheduled; if "list" is missing, the old URLs stay
		// and are installed again.
		case REQUEST_FOR_GET_BANNERS:
			try {
				JSONArray array = json.getJSONArray("list");
				mBannerList.clear();
				mBannerList.add(array.getString(0));
				mBannerList.add(array.getString(1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Drops any pending flip before processBannerHandler schedules a new one, so two flip
			// loops never run at once.
			mHandler.removeMessages(MSG_BANNER_MOVE);
			processBannerHandler();
			break;
		}
	}

	private void responseError(Message message) {
		Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCreate");
		mActivity = (ActivityMain) getActivity();
		mHttpService = HttpService.getInstance(mActivity);
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without removing the pending message the handler would keep reposting flips after the
		// fragment is gone.
		mHandler.removeMessages(MSG_BANNER_MOVE);
		if (mBannerAdapter != null) mBannerAdapter.mQueue.stop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView");
		View v = inflater.inflate(R.layout.fragment_homepage, container, false);
				
		initView(inflater, v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requests are sent here, after onCreateView has set mBannerComponent, which the banner
		// reply needs.
		initData();
	}
	
	private void initData() {
		mPersons = new ArrayList<Person>();
		
		mHttpService.getPersons(mHandler, REQUEST_FOR_GET_PERSONS);
		mHttpService.getBanners(mHandler, REQUEST_FOR_GET_BANNERS);
	}

	private void initView(LayoutInflater inflater, View v) {
		button1 = (ImageView)v.findViewById(R.id.button1);
		button2 = (ImageView)v.findViewById(R.id.button2);
		button3 = (ImageView)v.findViewById(R.id.button3);
		button4 = (ImageView)v.findViewById(R.id.button4);
		button5 = (ImageView)v.findViewById(R.id.button5);
		mBannerComponent = (ViewPager)v.findViewById(R.id.bannerVp);
		bannerPostion = (ImageView)v.findViewById(R.id.bannerPostion);//banner的小圆点
		
		// The indicator starts on the page-0 image; onPageSelected below switches between the two
		// images.
		bannerPostion.setImageResource(R.drawable.banner0);
		
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);
		button5.setOnClickListener(this);
		
		mBannerComponent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				if(arg0 == 1){
					bannerPostion.setImageResource(R.drawable.banner1);
				}else{
					bannerPostion.setImageResource(R.drawable.banner0);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	
	}

	private Person getPersonById(int personId) {
		for (Person p : mPersons) {
			if (p.id == personId) {
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Installs banners only when exactly two URLs are present; any other count leaves the pager as
	 * it was, with no flip scheduled, because response() already removed it.
	 */
	private void processBannerHandler(){
		if(mBannerList!= null && mBannerList.size()> 0){
			// only exactly two banners are supported
			if(mBannerList.size() == 2){
				// The old adapter's request queue is stopped before the adapter is replaced, so
				// only one queue stays running.
				if (mBannerAdapter != null) mBannerAdapter.mQueue.stop();
				mBannerAdapter = new BannerAdapter(mActivity, mBannerList);
				mBannerComponent.setAdapter(mBannerAdapter);
				// Restarts at page 0, and the first flip comes one full delay later.
				mBannerComponent.setCurrentItem(0);
					
				mHandler.removeMessages(MSG_BANNER_MOVE);
				mHandler.sendEmptyMessageDelayed(MSG_BANNER_MOVE, BANNER_SCROLLED_SPEED);
			}
		}
	} 
	
	@Override
	public void onClick(View v) {
		// button1 and button3 open the same list activity, told apart by the "type" extra:
		// "outpatient" or "in_hospital".
		switch(v.getId()){
			case R.id.button1:
				Intent intent = new Intent();
				intent.setClass(mActivity, ActivityFollowUpList.class);
				intent.putExtra("type", "outpatient");
				mActivity.startActivity(intent);
				break;
			case R.id.button2:
				Intent intent2 = new Intent(mActivity,
						ActivityInspectionReportList.class);
				mActivity.startActivity(intent2);
				break;
			case R.id.button3:
				Intent intent1 = new Intent();
				intent1.setClass(mActivity, ActivityFollowUpList.class);
				intent1.putExtra("type", "in_hospital");
				mActivity.startActivity(intent1);
				break;
			case R.id.button4:
				Intent intent3 = new Intent(mActivity,
						ActivityFastQuestionList.class);
				mActivity.startActivity(intent3);
				break;
			case R.id.button5:
				Intent intent4 = new Intent(mActivity,
						ActivityUrgentCall.class);
				mActivity.startActivity(intent4);
				break;
		}
	}
	
	/**
	 * Pager adapter with one lazily created NetworkImageView per URL, kept in views so a page
	 * created again after destroyItem reuses the same view and its loaded image.
	 */
	class BannerAdapter extends PagerAdapter{

		private ArrayList<String> mBannerList;
		private NetworkImageView[] views;
		
		private RequestQueue mQueue;
    	private ImageLoader.ImageCache imageCache;
    	private ImageLoader imageLoader;
		
		private Context mContext;
		
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
			
		};
		
		public BannerAdapter(Context context, ArrayList<String> bannerList){
			mContext = context;
			mBannerList = bannerList;
			// The page count is fixed here from the list size, since getCount returns
			// views.length.
			views = new NetworkImageView[mBannerList.size()];
			// Every new adapter, created once per banner response, makes its own request queue;
			// the previous adapter's queue is stopped when it is replaced.
			mQueue = Volley.newRequestQueue(mContext);
	    	imageCache = ImageCache.getInstance();
	    	imageLoader = new ImageLoader(mQueue, imageCache);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached; it stays in views for reuse by initBannerView.
			container.removeView(views[position]);
		}
		

		@Override
		public int getCount() {
			return views==null?0:views.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView img = initBannerView(position);
			container.addView(img);
			return img;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return arg0==(View)arg1;
		}
		
		/**
		 * Builds a page view only once per position: full-size params, tag set to the position,
		 * and the URL loaded through imageLoader backed by the shared ImageCache.
		 */
		private NetworkImageView initBannerView(int position){
			NetworkImageView imageView = views[position];
			if(imageView == null){
				imageView = new NetworkImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setTag(position);
				imageView.setOnClickListener(listener);
				
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				imageView.setLayoutParams(layoutParams);
				imageView.setImageUrl(mBannerList.get(position), imageLoader);
				views[position] = imageView;
			}
			return imageView;
		}
	}
	
}
