/*
 * Shows the current user's inspection reports in a list, under a header whose button opens the
 * screen for creating a new report. On creation the views and adapter are built, and then the list
 * is requested through the HTTP service. The answer comes back on mHandler, and response() parses
 * its JSON into mReportInfoList, the list object the adapter reads. A RESULT_OK return from the
 * create screen fetches the list again. Tapping a row opens the detail screen with that row's
 * report.
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.InspectionReportInfo;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInspectionReportList extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {
	private LinearLayout mHeaderView = null;
	private Button mBtnCreateNewReport = null;
	
	private ListView mListViewReport = null;
	/**
	 * Request id given to the HTTP service and matched against requestId in response().
	 * REQUEST_ADD_INSPECTION_REPORT has the same value, but it is an activity request code and is
	 * only compared in onActivityResult, so the two never meet.
	 */
	private final int NOTIFY_GET_REPORT_LIST = 1;
	private final int REQUEST_ADD_INSPECTION_REPORT = 1;
	private InspectionReportAdapter mReportAdapter = null;
	private List<InspectionReportInfo> mReportInfoList = null;
	
	private HttpService mHttpService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("检查报告查看");
		setContentView(R.layout.activity_inspectioin_report_list);
		
		mHttpService = HttpService.getInstance(this);
		
		initView();
		getData();
	}
	
	@SuppressLint("InflateParams")
	private void initView() {
		mHeaderView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.inspectioni_report_list_header, null);
		mBtnCreateNewReport = (Button) mHeaderView.findViewById(R.id.btn_new_inspection);
		
		mListViewReport = (ListView) findViewById(R.id.listView_inspection_report_list);
		// Passing false for isSelectable stops the header from acting as a list item. It still
		// takes position 0, which onItemClick has to allow for.
		mListViewReport.addHeaderView(mHeaderView, null, false);
		mReportInfoList = new ArrayList<InspectionReportInfo>();
		// The adapter keeps this same list object, so response() clears and refills it in place.
		// Assigning a new list to mReportInfoList would leave the adapter showing the old one.
		mReportAdapter = new InspectionReportAdapter(this, mReportInfoList);
		mListViewReport.setAdapter(mReportAdapter);
		
		setListener();
	}
	
	private void setListener() {
		mBtnCreateNewReport.setOnClickListener(this);
		mListViewReport.setOnItemClickListener(this);
	}
	
	private void getData() {
		// The uid comes from the application singleton. The result arrives later on mHandler as
		// MSGCODE_HTTP_RESPONSE or MSGCODE_HTTP_ERROR, tagged with NOTIFY_GET_REPORT_LIST.
		mHttpService.getInspectionReportList(mHandler, NOTIFY_GET_REPORT_LIST, HaoyishengApplication.getInstance().getUid());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the create screen triggers a refetch; a cancelled create leaves
		// the list as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ADD_INSPECTION_REPORT:
				getData();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The no-looper Handler constructor binds to the thread that builds the activity, which is the
	 * main thread, so response() may touch views. Returning false also lets the Handler's own
	 * handleMessage run, and the base class version does nothing.
	 */
	private Handler mHandler= new Handler(new Handler.Callback() {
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
			return false;
		}
	});
	
	private void response(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		String result = (String) queuedRequest.result;
		JSONObject json = null;
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A body that does not parse is handled as a network error and leaves the list unchanged.
		if (json == null) {
			responseError(message);
			return;
		}
		
		// optInt gives 0 when status_code is missing, so a body without that key is treated as
		// success.
		int status_code = json.optInt("status_code");
		if (status_code != 0) {
			String status_message = json.optString("status_message");
			Toast.makeText(this, status_message, Toast.LENGTH_SHORT).show();
		} else {
			switch (id) {
			case NOTIFY_GET_REPORT_LIST: {
				System.out.println(json.toString()); 
				// The list is cleared before parsing starts. If a JSONException stops the loop
				// partway, the list keeps only the reports parsed so far; for example, if the
				// third element is not an object, two rows are shown. notifyDataSetChanged still
				// runs.
				mReportInfoList.clear();
				InspectionReportInfo info = null;
				JSONObject object = null;
				List<String> urlsList = null;
				JSONArray jsonArray = null;
				JSONArray urlJson = null;
				try {
					// The reports sit under "quickly_asks" as a JSON array. If the key is missing,
					// getString throws and the list stays empty.
					jsonArray = new JSONArray(json.getString("quickly_asks"));
					int length = jsonArray.length();
					for (int i = 0; i < length ; i++) {
						info = new InspectionReportInfo();
						object = jsonArray.getJSONObject(i);
						// The opt getters fall back to 0 or "" for missing keys. getView treats an
						// age of 0 and an empty string as blank.
						info.setId(object.optInt("id"));
						info.setSex(object.optString("sex"));
						info.setAge(object.optInt("age"));
						info.setDesc(object.optString("description"));
						info.setType(object.optString("report_type"));
						info.setTimeStr(object.optString("ctime_iso"));
						info.setReplyNums(object.optInt("comments_count"));
						info.setImageCount(object.optInt("images_count"));
						
						// A report without images_url gets an empty list.
						urlJson = new JSONArray(object.optString("images_url", "[]"));
						urlsList = new ArrayList<String>();
						for (int j = 0; j < urlJson.length(); j++) {
							urlsList.add(urlJson.getString(j));
						}
						info.setUrlsList(urlsList);
						mReportInfoList.add(info);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mReportAdapter.notifyDataSetChanged();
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
	 * Rows are read straight from the shared list by position. onItemClick reads mReportInfoList
	 * directly instead of going through getItem.
	 */
	private class InspectionReportAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater = null;
		private List<InspectionReportInfo> reportList;
		
		public InspectionReportAdapter(Context context, List<InspectionReportInfo> reportList) {
			this.reportList = reportList;
			this.mLayoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return reportList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// A recycled row already carries its ViewHolder as its tag, so findViewById runs only
			// once per inflated row.
			if(convertView == null){
				mHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.item_inspectioin_report, parent, false);
				mHolder.mTextViewSex = (TextView) convertView.findViewById(R.id.textView_inspection_sex);
				mHolder.mTextViewAge = (TextView) convertView.findViewById(R.id.textView_inspection_age);
				mHolder.mTextViewDesc = (TextView) convertView.findViewById(R.id.textView_inspection_desc);
				mHolder.mTextViewCommitTime = (TextView) convertView.findViewById(R.id.textView_inspection_time);
				mHolder.mTextViewReportType = (TextView) convertView.findViewById(R.id.textView_inspection_type);
				mHolder.mTextViewReplyNums = (TextView) convertView.findViewById(R.id.textView_inspection_nums);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			InspectionReportInfo reportInfo = reportList.get(position);
			mHolder.mTextViewSex.setText("性别：" + (TextUtils.isEmpty(reportInfo.getSex()) ? "" : reportInfo.getSex()));
			// An age of 0 shows an empty value; any other value is appended as a number, so 35 is
			// shown after the label as "35".
			mHolder.mTextViewAge.setText("年龄：" + (reportInfo.getAge() == 0 ? "" : reportInfo.getAge()));
			mHolder.mTextViewReportType.setText("报告类型："+ (TextUtils.isEmpty(reportInfo.getType()) ? "" : reportInfo.getType()));
			// An empty description is replaced by fixed placeholder text instead of being left
			// blank.
			mHolder.mTextViewDesc.setText("描述:" + (TextUtils.isEmpty(reportInfo.getDesc()) ? "无任何描述" : reportInfo.getDesc()));
			mHolder.mTextViewCommitTime.setText(reportInfo.getTimeStr());
			mHolder.mTextViewReplyNums.setText("共收到" + reportInfo.getReplyNums() + "条回复");
			return convertView;
		}
		
		class ViewHolder {
			public TextView mTextViewSex;
			public TextView mTextViewAge;
			public TextView mTextViewReportType;
			public TextView mTextViewDesc;
			public TextView mTextViewCommitTime;
			public TextView mTextViewReplyNums;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_new_inspection:{
			Intent intent = new Intent(this, ActivityInspectionReport.class);
			startActivityForResult(intent, REQUEST_ADD_INSPECTION_REPORT);
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ActivityInspectionReportDetail.class);
		// The header occupies position 0, so position 1 maps to index 0. The report can be put
		// into the Intent only because InspectionReportInfo is Serializable or Parcelable, the
		// only object types putExtra accepts.
		intent.putExtra("inspectionReportInfo", mReportInfoList.get(position - 1));
		startActivity(intent);
	}
}
