/*
 * Shows the medical records of one selected person at a time in a list, with a header row that
 * opens the add-record screen and a popup list for switching person. Loading runs as two chained
 * requests, persons first and then records, both answered through mHandler into response(). The
 * records reply filters mTotal by currentPersonId into mDatas, which the adapter shares, then
 * rebuilds the popup and sets the top title checkbox. currentPersonId is read from the application
 * object when the view is created and written back when a person is picked in the popup.
 * Broadcasts registered in onCreate, an OK activity result and refresh() each restart the chain by
 * fetching persons again.
 */
package com.quanozo.common.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.activity.ActivityAddMedicalRecord;
import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityPersonInfo;
import com.quanozo.common.adapter.AdapterHealthRecord;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.Person;
import com.quanozo.common.model.Record;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.DeviceUtil;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.JsonUtil;
import com.quanozo.masses.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHealthRecord extends FragmentBase {
	
	/**
	 * Request ids passed to HttpService and echoed back in QueuedRequest.requestId, so response()
	 * can tell which reply arrived.
	 */
	private static final int REQUEST_FOR_GET_RECORDS = 1;
	private static final int REQUEST_FOR_GET_PERSONS = 2;
	
	private View headerView;
	private ListView mListView;	
	/**
	 * This list object is the one handed to AdapterHealthRecord, so it is cleared and refilled in
	 * place; assigning a new list would leave the adapter showing the old one.
	 */
	private ArrayList<Record> mDatas;
	private ArrayList<Person> mPersons;
	/**
	 * All records from the last records reply, across every person; replaced as a whole on each
	 * reply and then filtered into mDatas.
	 */
	private ArrayList<Record> mTotal;
	private AdapterHealthRecord mAdapter;
	private Fragment mFragment;
	private ActivityMain mActivity;
	private HttpService mHttpService;
	/**
	 * Id of the person whose records are shown; 0 or less means no choice yet, which the next
	 * records reply resolves to the first loaded person.
	 */
	private int currentPersonId;
	
	/**
	 * Created with no looper argument, so it binds to the thread that constructs the fragment, and
	 * response() and responseError() run there and can update views.
	 */
	private Handler mHandler = new Handler() {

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
			default:
				break;
			}
		}

	};

	/**
	 * Parses the reply, treats unparseable text as an error, and stops on a nonzero status_code
	 * after toasting status_message, so a failed persons reply never starts the records request.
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
			// Persons are reloaded before records so that the currentPersonId fallback and the
			// popup built below see the current person list.
			mPersons.clear();
			mPersons.addAll(JsonUtil.getPersons((String) queuedRequest.result));
			mHttpService.getRecords(mHandler, REQUEST_FOR_GET_RECORDS);
			break;
		case REQUEST_FOR_GET_RECORDS:

			mTotal = JsonUtil.getRecords((String) queuedRequest.result);
			mDatas.clear();
			// Example: with no saved choice (0) and persons with ids 7 and 9, currentPersonId
			// becomes 7; with no persons it stays 0 and the title block below is skipped.
			if(0 >= currentPersonId){
				if(mPersons.size()>0){
					currentPersonId = mPersons.get(0).id;
				}else{
					currentPersonId = 0;
				}
			}
			// mDatas was already cleared, so a reply with no records leaves the list empty.
			if(mTotal.size() > 0){
				mDatas.addAll(getRecordsById(currentPersonId));
			}
			System.out.println(mDatas);
			mAdapter.notifyDataSetChanged();
			
			// The popup is rebuilt on every records reply so it lists the freshly loaded persons;
			// the previous PopupWindow object is simply replaced.
			initPop();
			
			// If no loaded person has currentPersonId, tmpPerson stays a blank new Person and its
			// default name becomes the title.
			if(currentPersonId != 0){
				Person tmpPerson = new Person();
				for(Person p : mPersons){
					System.out.println(p.name);
					if(p.id == currentPersonId){
						tmpPerson = p;
					}
				}
				
				// Checking the title box shows the popup and unchecking hides it; the popup's
				// dismiss listener unchecks the box, keeping the two in step.
				mActivity.setMidTopCheckBox(tmpPerson.name, R.drawable.selector_arrow_up_down, new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							showPop(buttonView);
						}else{
							hidePop();
						}
						
					}
				});
			}
			break;
		}
	}

	/**
	 * Reached for transport errors and for replies that are not a JSON object; the same toast is
	 * shown whichever request failed.
	 */
	private void responseError(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCreate");
		mFragment = this;
		// The cast requires the host to be ActivityMain; setMidTopCheckBox and setMidTopUncheck
		// are called on it later.
		mActivity = (ActivityMain) getActivity();
		mHttpService = HttpService.getInstance(mActivity);
		
		// Both receivers are registered on the activity for the fragment's lifetime and
		// unregistered in onDestroy; each one triggers refresh().
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_for_modify_record");
		mActivity.registerReceiver(mRecordModifyChangedReceiver, filter);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("action_for_modify_person");
		mActivity.registerReceiver(mPersonModifyChangedReceiver, filter2);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mActivity.unregisterReceiver(mRecordModifyChangedReceiver);
		mActivity.unregisterReceiver(mPersonModifyChangedReceiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView");
		View v = inflater.inflate(R.layout.base_list_layout, container, false);
		
		// initData must run before setView, because it creates the adapter that setView installs;
		// it also starts the first persons request.
		initData();
		initView(inflater, v);
		setView(v);

		return v;
	}

	private void initData() {
		// Restores the person last picked in the popup, which is kept on the application object
		// rather than in this fragment.
		currentPersonId = HaoyishengApplication.getInstance().getCurrentPersonId();
		mTotal = new ArrayList<Record>();
		mDatas = new ArrayList<Record>();
		mPersons = new ArrayList<Person>();
		mAdapter = new AdapterHealthRecord(mActivity, mDatas);
	
		mHttpService.getPersons(mHandler, REQUEST_FOR_GET_PERSONS);
	}
	
	private void initView(LayoutInflater inflater, View v) {
		mListView = (ListView) v.findViewById(R.id.base_list);
		
		headerView = inflater.inflate(R.layout.fragment_health_record_header, null, false);
	}

	private void setView(View v) {
		// The header is added before setAdapter, an order older ListView versions require.
		mListView.addHeaderView(headerView);
		headerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getPersonById returns null when no loaded person matches, for example before the
				// persons reply arrives, and that null is passed on.
				ActivityAddMedicalRecord.launch(mActivity, getPersonById(currentPersonId));
			}
		});
		mListView.setDividerHeight(0);
		mListView.setAdapter(mAdapter);
	}
	
	private PopupWindow mPopupWindow;
	
	/**
	 * Builds the person-switching popup: rows from AdapterPopContents over mPersons, plus a footer
	 * row that hides the popup and opens ActivityPersonInfo.
	 */
	private void initPop(){
		View contentView = LayoutInflater.from(mActivity).inflate(R.layout.pop_top_content, null);
		
		//添加footer view
		TextView footerView = new TextView(mActivity);
		footerView.setGravity(Gravity.CENTER_VERTICAL);
		footerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		footerView.setTextColor(Color.parseColor("#616161"));
		footerView.setPadding(DeviceUtil.convertDipToPx(mActivity,8), DeviceUtil.convertDipToPx(mActivity,8), DeviceUtil.convertDipToPx(mActivity,8), DeviceUtil.convertDipToPx(mActivity,8));
		footerView.setText("添加患者");
		Drawable addDrawable = mActivity.getResources().getDrawable(R.drawable.add);
		addDrawable.setBounds(0, 0, addDrawable.getIntrinsicWidth(), addDrawable.getIntrinsicHeight());
		footerView.setCompoundDrawables(addDrawable, null, null, null);
		footerView.setCompoundDrawablePadding(DeviceUtil.convertDipToPx(mActivity, 12));
		footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hidePop();
				ActivityPersonInfo.launch(mActivity);
			}
		});
		
		
		ListView popListView = (ListView) contentView.findViewById(R.id.base_list);
		
		// The adapter wraps mPersons itself, so it sees later clear and addAll calls on that list.
		AdapterPopContents adapter = new AdapterPopContents(mActivity, mPersons);
		popListView.addFooterView(footerView);
		popListView.setAdapter(adapter);
		
		mPopupWindow = new PopupWindow(contentView, DeviceUtil.convertDipToPx(mActivity, 160), ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with outside-touchable lets a touch outside the popup
		// dismiss it on older platform versions.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		contentView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				hidePop();				
			}
		});
		// Every dismissal, including outside touches, unchecks the title box.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				mActivity.setMidTopUncheck();
			}
		});
	}
	
	/**
	 * The anchor argument is not used; the popup is placed at the top centre of the window, 60dp
	 * down, and only once initPop has run and while it is hidden.
	 */
	private void showPop(View anchor){
		if(mPopupWindow != null && !mPopupWindow.isShowing() && mActivity != null){
			mPopupWindow.showAtLocation((View) mActivity.findViewById(R.id.base_list), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DeviceUtil.convertDipToPx(mActivity, 60));
		}
	}
	
	private void hidePop(){
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
		}
	}
	
	/**
	 * Any started activity returning RESULT_OK reloads persons and then records; other results are
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode == Activity.RESULT_OK){
			mHttpService.getPersons(mHandler, REQUEST_FOR_GET_PERSONS);
		}
	}
	
	/**
	 * Linear search returning the first match, or null when the id is absent.
	 */
	private Person getPersonById(int personId){
		for(Person p : mPersons){
			if(p.id == personId){
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Derives distinct persons from mTotal: the first record seen for each personId supplies the
	 * fields. Example: records with personIds 3, 5, 3 give persons 3 and 5.
	 */
	private ArrayList<Person> getPersons(){
		ArrayList<Person> result = new ArrayList<Person>();
		if(mTotal != null){
			for(Record r : mTotal ){
				boolean neededToAddPerson = true;
				for(Person p : result){
					if(p.id == r.personId){
						neededToAddPerson = false;
					}
				}
				if(neededToAddPerson){
					Person tmp = new Person();
					tmp.age = r.age;
					tmp.allergies = r.allergies;
					tmp.id = r.personId;
					tmp.name = r.name;
					tmp.sex = r.sex;
					result.add(tmp);
				}
			}
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * Keeps mTotal's order; an id with no records gives an empty list.
	 */
	private ArrayList<Record> getRecordsById(int personId){
		ArrayList<Record> result = new ArrayList<Record>();
		for(Record r : mTotal){
			if(r.personId == personId){
				result.add(r);
			}
		}
		return result;
	}
	
	/**
	 * Popup row adapter; each call to getView builds a new TextView rather than reusing
	 * convertView.
	 */
	private class AdapterPopContents extends ArrayAdapter<Person>{

		private ArrayList<Person> mDatas;
		public AdapterPopContents(Context context,
				ArrayList<Person> datas) {
			super(context, 0, datas);
			mDatas = datas;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Person person = mDatas.get(position);		
			TextView textView = new TextView(mActivity);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			textView.setTextColor(Color.parseColor("#616161"));
			textView.setPadding(DeviceUtil.convertDipToPx(mActivity,8), DeviceUtil.convertDipToPx(mActivity,8), DeviceUtil.convertDipToPx(mActivity,8), DeviceUtil.convertDipToPx(mActivity,8));
			textView.setText(person.name);
			textView.setGravity(Gravity.CENTER);
			// Picking a person stores its id in the fragment and the application object, then
			// reloads persons and records so the list and title follow the choice.
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					currentPersonId = person.id;
					HaoyishengApplication.getInstance().setCurrentPersonId(currentPersonId);
					mHttpService.getPersons(mHandler, REQUEST_FOR_GET_PERSONS);
					hidePop();
				}
			});
			
			return textView;
		}

		@Override
		public int getCount() {
			return mDatas==null?0:mDatas.size();
		}
		
		

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private BroadcastReceiver mRecordModifyChangedReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};
	
	private BroadcastReceiver mPersonModifyChangedReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};
	
	/**
	 * The mActivity check skips the reload when onCreate has not yet run; otherwise it starts the
	 * same persons-then-records chain as the other triggers.
	 */
	public void refresh(){
		if(mActivity != null){
			mHttpService.getPersons(mHandler, REQUEST_FOR_GET_PERSONS);
		}
	}
	
}
