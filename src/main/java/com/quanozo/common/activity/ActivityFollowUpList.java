/*
 * Fetches the follow-up report list for the type passed in the launching intent, parses the JSON
 * reply into FollowUpArray objects (each holding a doctor User and its FollowDetail entries), and
 * shows them in a ListView under a header whose button opens the screen for creating a new report.
 * onCreate reads the type and builds the views, and every onResume calls initData, which sends the
 * request with mHandler as the reply target. The handler routes replies to response or
 * responseError. response refills the shared followUpArrays list that the adapter displays.
 * Tapping a row opens one of two detail screens, chosen by the entry's own type.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.model.FollowDetail;
import com.quanozo.common.model.FollowUpArray;
import com.quanozo.common.model.User;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * TODO 随诊日志列表
 * <p/>
 * 
 */

public class ActivityFollowUpList extends ActivityBase {
	private ListView listview;
	private FollowUpListAdapter adapter;
	/**
	 * Backing list shared with the adapter: response clears and refills this same instance and
	 * then notifies, so it must never be replaced by a new list.
	 */
	private ArrayList<FollowUpArray> followUpArrays = new ArrayList<FollowUpArray>();
	private TextView createBtn;
	private View headerView;
	private Activity mActivity;
	private HttpService mHttpService;
	/**
	 * Request id sent with getFollowUpList and returned as QueuedRequest.requestId, which is how
	 * response knows which reply it is handling.
	 */
	private final int NOTIFY_GET_FOLLOWUPLIST = 1;
	/**
	 * A no-argument Handler binds to the thread that builds it, here the main thread during
	 * activity construction, so response and responseError may touch views directly.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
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
		}

	};

	private void response(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		JSONObject json = null;
		try {
			// A body that does not parse as JSON is reported the same way as a network failure.
			json = new JSONObject((String) queuedRequest.result);
		} catch (JSONException e) {
			e.printStackTrace();
			responseError(message);
			return;
		}
		// optInt returns 0 when status_code is absent, so a reply without it is treated as
		// success; any non-zero code only shows the server's status_message.
		int code = json.optInt("status_code");
		String statusMessage = json.optString("status_message");
		if (code != 0) {
			Toast.makeText(mActivity, statusMessage, Toast.LENGTH_SHORT).show();
		} else {
			switch (id) {
			case NOTIFY_GET_FOLLOWUPLIST:
				// Cleared before refilling so that the fetch repeated on each resume does not
				// append duplicates.
				followUpArrays.clear();

				try {
					JSONArray followUpJsons = json.optJSONArray("follow_ups");
					for (int i = 0; i < followUpJsons.length(); i++) {
						FollowUpArray followUpArray = new FollowUpArray();
						followUpArray.id = followUpJsons.getJSONObject(i).optInt("id");
						followUpArray.type = followUpJsons.getJSONObject(i)
								.optString("follow_up_type");
						followUpArray.days = followUpJsons.getJSONObject(i).optInt("days");
						followUpArray.count = followUpJsons.getJSONObject(i).optInt("count");
						// Strict getters such as getJSONArray throw when a key is missing, which
						// ends the whole loop; entries already added stay in followUpArrays, and
						// the catch below still shows them.
						JSONArray urlsJson = followUpJsons.getJSONObject(i).getJSONArray("images_url");
						for (int j = 0; j < urlsJson.length(); j++) {
							followUpArray.urls.add(urlsJson.getString(j));
						}
						// 处理医生
						User doctor = new User();
						JSONObject doctorJson = followUpJsons.getJSONObject(i).getJSONObject("doctor");
						doctor.setUid(doctorJson.optString("id"));
						doctor.setUsername(doctorJson.optString("loginname"));
						doctor.setOnLine(doctorJson.optBoolean("online"));
						// realname defaults to null, and an empty value is also turned into null
						// further down, so the nick is either real text or null.
						doctor.setNick(doctorJson.optString("realname", null));
						// The optString fallback is used only when the key is absent; a present
						// but empty value passes through, which is why the isEmpty checks below
						// apply the same placeholders again.
						doctor.setHospital(doctorJson.optString("hospital", "医院信息缺失"));
						doctor.setDepartment(doctorJson.optString("department", "科室信息缺失"));
						doctor.setTitle(doctorJson.optString("title", "职称信息缺失"));
						doctor.setAvatar_url(doctorJson.optString("avatar_url", ""));
						// 增加价格
						doctor.setUnrgentPrice(doctorJson.optInt("urgency_ask_price"));
						doctor.setOutPatientPrice(doctorJson.optInt("outpatient_ask_price"));
						doctor.setInHospitalPrice(doctorJson.optInt("hospital_ask_price"));
						if (TextUtils.isEmpty(doctor.getNick())) {
							doctor.setNick(null);
						}

						if (TextUtils.isEmpty(doctor.getHospital())) {
							doctor.setHospital("医院信息缺失");
						}

						if (TextUtils.isEmpty(doctor.getDepartment())) {
							doctor.setDepartment("科室信息缺失");
						}

						if (TextUtils.isEmpty(doctor.getTitle())) {
							doctor.setTitle("职称信息缺失");
						}
						followUpArray.docotr = doctor;
						// 随访List
						JSONArray detailJsons = followUpJsons.getJSONObject(i).getJSONArray("items");
						for (int x = 0; x < detailJsons.length(); x++) {
							FollowDetail detail = new FollowDetail();
							// Every report field except urine, images_count and is_receive is read
							// with a throwing getter, so one incomplete item aborts the rest of
							// the parse.
							detail.id = detailJsons.getJSONObject(x).getInt("id");
							JSONArray imageJson = detailJsons.getJSONObject(x).getJSONArray("images_url");
							for (int z = 0; z < imageJson.length(); z++) {
								detail.urls.add(imageJson.getString(z));
							}
							detail.medicineNormal = detailJsons.getJSONObject(x).getBoolean("medicine_normal");
							detail.woundStatus = detailJsons.getJSONObject(x).getString("wound_status");
							detail.painStatus = detailJsons.getJSONObject(x).getString("pain_status");
							detail.foodStatus = detailJsons.getJSONObject(x).getString("food_status");
							detail.urine = detailJsons.getJSONObject(x).optString("urine");
							detail.symptomStatus = detailJsons.getJSONObject(x).getString("symptom_status");
							detail.description = detailJsons.getJSONObject(x).getString("description");
							detail.bodyGlucose = detailJsons.getJSONObject(x).getString("blood_glucose");
							detail.bodyTemperature = detailJsons.getJSONObject(x).getString("body_temperature");
							detail.bodyLowPlessure = detailJsons.getJSONObject(x).getString("low_blood_pressure");
							detail.bodyHighPlessure = detailJsons.getJSONObject(x).getString("high_blood_pressure");
							detail.ctime = detailJsons.getJSONObject(x).getString("ctime_iso");
							detail.images_count = detailJsons.getJSONObject(x).optInt("images_count");
							detail.isReceive = detailJsons.getJSONObject(x).optBoolean("is_receive");
							followUpArray.followDetails.add(detail);
						}
						followUpArrays.add(followUpArray);
					}
					// No adapter exists until the first successful reply, because initView sets a
					// null adapter. It is created here once and only notified on later refreshes.
					if (adapter == null) {
						adapter = new FollowUpListAdapter(mActivity, followUpArrays);
						listview.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// After a parse failure the already cleared or partly refilled list is
					// redrawn; if no adapter exists yet, nothing is shown.
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the same network-error toast whatever the request id.
	 */
	private void responseError(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int requestId = queuedRequest.requestId;
		Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
	}

	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mHttpService = HttpService.getInstance(this);
		setContentView(R.layout.base_list_layout);
		// The type extra decides the title, the request sent in initData and the extra passed on
		// to the create screen.
		type = this.getIntent().getStringExtra("type");
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume refreshes the list when the user comes back from the create or
		// detail screens.
		initData();
	}

	public void initView() {
		listview = (ListView) findViewById(R.id.base_list);
		headerView = LayoutInflater.from(mActivity).inflate(R.layout.follow_up_list_header, null, false);
		createBtn = (TextView) headerView.findViewById(R.id.createBtn);
		createBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ActivityFollowUpBrief.class);
				intent.putExtra("type", type);
				mActivity.startActivity(intent);
			}
		});
		// On older ListView versions a header must be added before any adapter is set, so it is
		// attached here before the null adapter and before any real one.
		listview.addHeaderView(headerView);
		listview.setAdapter(null);
	}

	public void initData() {
		// Only "in_hospital" selects the inpatient title; any other type gets the outpatient
		// title.
		if (type.equals("in_hospital")) {
			setTitle("住院后观察期随访报告");
		} else {
			setTitle("门诊后观察期随访报告");
		}
		mHttpService.getFollowUpList(mHandler, NOTIFY_GET_FOLLOWUPLIST, type);

	}

	/**
	 * Passes 0 as the resource id because getView inflates item_followup_list itself and never
	 * uses ArrayAdapter's default view.
	 */
	class FollowUpListAdapter extends ArrayAdapter<FollowUpArray> {
		private LayoutInflater layoutInflater;
		private Context mContext;

		public FollowUpListAdapter(Context context, List<FollowUpArray> infos) {
			super(context, 0, infos);
			mContext = context;
			layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View holder pattern: the three TextViews are looked up once per inflated row and
			// kept in its tag, so recycled rows skip findViewById.
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.item_followup_list, null);
				viewHolder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				viewHolder.hospitalTv = (TextView) convertView.findViewById(R.id.hospitalTv);
				viewHolder.countTv = (TextView) convertView.findViewById(R.id.countTv);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final FollowUpArray followUpArray = getItem(position);
			viewHolder.nameTv.setText(getItem(position).docotr.getNick());
			viewHolder.hospitalTv.setText(getItem(position).docotr.getHospital());
			// Reports still due are the required count minus the reports already filed. For
			// example, count 5 with 3 details gives left = 2 and the "2 still unfilled" text. With
			// 5 or more details, left is 0 or less and the row says all are complete.
			int left = getItem(position).count - getItem(position).followDetails.size();
			if (left > 0) {
				viewHolder.countTv.setText("需要填写" + getItem(position).count + "份报告，还剩" + left
						+ "份报告未填写");
			} else {
				viewHolder.countTv.setText("需要填写" + getItem(position).count + "份报告，全部已经完成");
			}
			// The listener is set again on every bind so that a recycled row opens its current
			// item and not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// "in_hospital" entries open ActivityAfterFU and all others open
					// ActivityOutPatientFU. The whole FollowUpArray goes under the "id" key, which
					// putExtra accepts only as a Serializable or Parcelable.
					if (followUpArray.type.equals("in_hospital")) {
						Intent intent = new Intent();
						intent.setClass(mContext, ActivityAfterFU.class);
						intent.putExtra("id", followUpArray);
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setClass(mContext, ActivityOutPatientFU.class);
						intent.putExtra("id", followUpArray);
						startActivity(intent);
					}

				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView nameTv;
			public TextView hospitalTv;
			public TextView countTv;
		}

	}
}
