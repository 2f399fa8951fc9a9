/*
 * Shows one person's details in a list header, with that person's health records as the list rows
 * below it. The person id comes from the launching intent. onCreate builds the views and sends the
 * person request, and only a successful person reply triggers the records request. Both replies
 * arrive through mHandler and are sorted by request id in response. A modify broadcast or any
 * RESULT_OK result calls refresh, which repeats the same two-step fetch.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.adapter.AdapterHealthRecord;
import com.quanozo.common.model.Person;
import com.quanozo.common.model.Record;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.JsonUtil;
import com.quanozo.common.utils.StringUtil;
import com.quanozo.masses.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPersonDetail extends ActivityBase {

	/**
	 * Intent extra key that launch writes and onCreate reads.
	 */
	private static final String KEY_FOR_PERSON = "key_for_person";
	/**
	 * Request ids handed to HttpService and echoed back in QueuedRequest.requestId, so response
	 * can tell the two replies apart.
	 */
	private static final int REQUEST_FOR_GET_PERSON_DETAIL = 0x11;
	private static final int REQUEST_FOR_GET_RECORDS = 0x12;

	private Activity mActivity;
	private ListView mListView;

	private View headerView;
	private TextView tvHeaderAge;
	private TextView tvHeaderAllergies;
	private TextView tvHeaderName;
	private TextView tvHeaderSex;

	private int currentPersonId;
	private Person mPerson;
	private ArrayList<Record> mRecords;
	private AdapterHealthRecord mAdapter;
	private HttpService mHttpService;

	/**
	 * Created with the no-argument constructor during construction on the main thread, so it binds
	 * to the main looper and both reply paths run on the UI thread.
	 */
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

	/**
	 * Listens for the action registered in onCreate and reloads the person, and through the
	 * chained request also the records.
	 */
	private BroadcastReceiver mRecordModifyChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			refresh();
		}
	};

	/**
	 * optInt returns 0 when status_code is absent, so such a reply counts as success. A non-zero
	 * code shows the server's status_message and leaves the current data untouched. An unparseable
	 * body is passed to responseError.
	 */
	private void response(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;

		JSONObject json = null;
		System.out.println(queuedRequest.result);
		try {
			json = new JSONObject((String) queuedRequest.result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			responseError(message);
			return;
		}
		if (json.optInt("status_code") != 0) {
			Toast.makeText(mActivity, json.optString("status_message"),
					Toast.LENGTH_SHORT).show();
		} else {
			switch (id) {
			case REQUEST_FOR_GET_PERSON_DETAIL:
				mPerson = JsonUtil.getPerson((String) queuedRequest.result);
				inflateHeaderData();
				// The records are requested only after the person arrives, so every load fetches
				// the person first and the records second.
				mHttpService.getRecords(mHandler, REQUEST_FOR_GET_RECORDS,
						currentPersonId);
				// The modify button is set only after a successful load, so ActivityPersonInfo
				// always receives a fetched mPerson.
				setRightTopButton(R.string.modify_patient, R.drawable.ic_empty,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityPersonInfo.launch(mActivity, mPerson);
							}
						});
				break;
			case REQUEST_FOR_GET_RECORDS:
				// The list is refilled in place because the adapter holds this same instance, and
				// replacing the field would leave the adapter showing the old rows.
				mRecords.clear();
				mRecords.addAll(JsonUtil.getRecords((String) queuedRequest.result));
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	private void responseError(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int requestId = queuedRequest.requestId;

		// Every request id falls to the default branch, so all failures show the same toast.
		switch (requestId) {
		default:
			Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.base_list_layout);
		mHttpService = HttpService.getInstance(mActivity);
		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing, and the request is still sent with that id.
		currentPersonId = intent.getIntExtra(KEY_FOR_PERSON, 0);
		setTitle("");

		IntentFilter recordModifyChangedFilter = new IntentFilter(
				"action_for_modify_record");
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mRecordModifyChangedReceiver,
				recordModifyChangedFilter);
		// initView must run before setView, which attaches the header it inflates, and initData
		// must run before setView, which needs mAdapter.
		initView();
		initData();
		setView();
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.base_list);

		headerView = LayoutInflater.from(mActivity).inflate(
				R.layout.activity_person_detail_header, null, false);
		tvHeaderAge = (TextView) headerView
				.findViewById(R.id.tv_person_detail_age);
		tvHeaderAllergies = (TextView) headerView
				.findViewById(R.id.tv_person_detail_allergies);
		tvHeaderName = (TextView) headerView
				.findViewById(R.id.tv_person_detail_name);
		tvHeaderSex = (TextView) headerView
				.findViewById(R.id.tv_person_detail_sex);
	}

	private void initData() {
		mRecords = new ArrayList<Record>();
		mAdapter = new AdapterHealthRecord(mActivity, mRecords);
		mHttpService.getPerson(mHandler, REQUEST_FOR_GET_PERSON_DETAIL,
				currentPersonId);
	}

	private void inflateHeaderData() {
		// A person without a positive id leaves the header text as it was.
		if (mPerson != null && mPerson.id > 0) {
			tvHeaderAge.setText("年龄：" + mPerson.age + "岁");
			tvHeaderAllergies.setText("过敏史："
					+ StringUtil.toString(mPerson.allergies));
			tvHeaderName.setText("姓名：" + mPerson.name);
			tvHeaderSex.setText("性别：" + StringUtil.transferSex(mPerson.sex));
		}
	}

	private void setView() {
		// On older platform versions a header view must be added before setAdapter is called.
		mListView.addHeaderView(headerView);
		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(0);
	}

	public static void launch(Context context, int personId) {
		Intent i = new Intent();
		i.setClass(context, ActivityPersonDetail.class);
		i.putExtra(KEY_FOR_PERSON, personId);
		context.startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any activity result with RESULT_OK reloads the data, whatever the requestCode.
		if (resultCode == RESULT_OK) {
			refresh();
		}
	}

	private void refresh() {
		mHttpService.getPerson(mHandler, REQUEST_FOR_GET_PERSON_DETAIL,
				currentPersonId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRecordModifyChangedReceiver);
	}
}
