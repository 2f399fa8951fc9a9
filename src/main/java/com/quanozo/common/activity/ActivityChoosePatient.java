/*
 * Lists the people fetched from the server and lets the user choose one or manage them, with an
 * add button in the top bar. onCreate reads the launch extras, registers a broadcast receiver,
 * builds the empty list and adapter, fires the first request and binds the list. Every later
 * reload, whether from the broadcast or from a RESULT_OK of a launched screen, goes through
 * refresh. Its reply reaches mHandler and then response, which replaces the list contents in
 * place. The receiver registered in onCreate is unregistered in onDestroy.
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
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.quanozo.common.adapter.AdapterChoosePatient;
import com.quanozo.common.model.Person;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.JsonUtil;
import com.quanozo.masses.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChoosePatient extends ActivityBase {
    private static final String KEY_FOR_LAUNCH_PATIENT_ID = "patientId";
    private static final String KEY_FOR_LAUNCH_USAGE = "usage";
    /**
     * Passed to the adapter; it is 0 when the launch intent carries no id.
     */
    private int patientId;

    /**
     * Request code that launch uses when starting this screen for a result; callers match it in
     * their own onActivityResult.
     */
    private static final int REQUEST_FOR_START_ACTIVITY = 0x11;
    private static final int REQUEST_FOR_GET_PERSONS = 0x01;
    // 是否用于选择联系人
    private boolean useForChoose = true;
    private Activity mActivity;
    private AdapterChoosePatient mAdapter;
    private ArrayList<Person> mDatas;
    private ListView mListView;
    private HttpService mHttpService;

    /**
     * Created on the main thread together with the activity, so replies are handled on the UI
     * thread, where the toasts and adapter updates below are allowed.
     */
    private Handler mHandler = new Handler() {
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
    private BroadcastReceiver mPersonModifyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private void response(Message message) {
        HttpManager.QueuedRequest q = (HttpManager.QueuedRequest) message.obj;
        int id = q.requestId;
        JSONObject json = null;
        System.out.println(q.result);
        try {
            json = new JSONObject((String) q.result);
        } catch (JSONException e) {
            e.printStackTrace();
            responseError(message);
            return;
        }
        // A missing status_code reads as 0 through optInt and counts as success; any other value
        // shows the server's status_message and leaves the list unchanged.
        if (json.optInt("status_code") != 0) {
            // 错误. 提示
            Toast.makeText(mActivity, json.optString("status_message"), Toast.LENGTH_SHORT).show();
            return;
        } else {

            switch (id) {
                case REQUEST_FOR_GET_PERSONS:
                    // The contents are replaced rather than the list reassigned, because the
                    // adapter holds this same ArrayList.
                    mDatas.clear();
                    mDatas.addAll(JsonUtil.getPersons((String) q.result));
                    mAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }

    }

    private void responseError(Message message) {
        HttpManager.QueuedRequest q = (HttpManager.QueuedRequest) message.obj;
        int id = q.requestId;
        Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mHttpService = HttpService.getInstance(mActivity);
        setContentView(R.layout.base_list_layout);
        patientId = getIntent().getIntExtra(KEY_FOR_LAUNCH_PATIENT_ID, 0);
        useForChoose = getIntent().getBooleanExtra(KEY_FOR_LAUNCH_USAGE, true);

        // Any broadcast with this action reloads the list, so edits made elsewhere show up while
        // the screen is open.
        IntentFilter mPersonModifyChangedFilter = new IntentFilter("action_for_modify_person");
        registerReceiver(mPersonModifyChangedReceiver, mPersonModifyChangedFilter);

        initView();
        initData();
        setView();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.base_list);
    }

    private void initData() {
        mDatas = new ArrayList<Person>();
        // The request is sent before setView binds the adapter; its reply is handled by mHandler
        // only after onCreate returns, when the adapter is already attached.
        mAdapter = new AdapterChoosePatient(mActivity, mDatas, patientId, useForChoose);
        mHttpService.getPersons(mHandler, REQUEST_FOR_GET_PERSONS);
    }

    private void setView() {
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);

        setRightTopButton(R.string.add_patient, R.drawable.selector_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityPersonInfo.launch(mActivity);
            }
        });
    }

    public static void launch(Activity activity, int patientId, boolean useForChoose) {
        Intent i = new Intent();
        i.setClass(activity, ActivityChoosePatient.class);
        i.putExtra(KEY_FOR_LAUNCH_PATIENT_ID, patientId);
        i.putExtra(KEY_FOR_LAUNCH_USAGE, useForChoose);
        activity.startActivityForResult(i, REQUEST_FOR_START_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from a screen this activity started triggers a reload; a cancelled
        // result leaves the list as it is.
        if (resultCode == RESULT_OK) {
            refresh();
        }
    }

    private void refresh() {
        mHttpService.getPersons(mHandler, REQUEST_FOR_GET_PERSONS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mPersonModifyChangedReceiver);
    }
}
