/*
 * Lets the user pick one of their medical records and return it, or start a new one. The list has
 * a header that opens the add-record screen and a footer button that hands the adapter's selection
 * back under "record". Records are requested in onResume, so the list loads on first show and
 * again after returning from another screen. Replies go through mHandler to response, which
 * refills mDatas in place for the adapter.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.adapter.AdapterChooseRecord;
import com.quanozo.common.model.Person;
import com.quanozo.common.model.Record;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.JsonUtil;
import com.quanozo.masses.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChooseRecord extends ActivityBase {
    private static final int REQUEST_FOR_GET_RECORDS = 0x01;
    private Activity mActivity;
    private ListView mListView;
    private AdapterChooseRecord mAdapter;
    private ArrayList<Record> mDatas;
    private HttpService mHttpService;
    private View headerView, footerView;
    private TextView button;

    /**
     * Bound to the main thread where the activity is created, so responses update the list and
     * show toasts on the UI thread.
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
        // optInt gives 0 for a missing status_code, which counts as success; other codes show the
        // server's status_message and keep the current list.
        if (json.optInt("status_code") != 0) {
            // 错误. 提示
            Toast.makeText(mActivity, json.optString("status_message"), Toast.LENGTH_SHORT).show();
            return;
        } else {

            switch (id) {
                case REQUEST_FOR_GET_RECORDS:
                    // Cleared and refilled rather than reassigned, because the adapter was built
                    // on this same list.
                    mDatas.clear();
                    mDatas.addAll(JsonUtil.getRecords((String) q.result));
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
        Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        setContentView(R.layout.base_list_layout);

        mHttpService = HttpService.getInstance(mActivity);
        // initData runs before initView so mAdapter exists when the footer listener is created;
        // the listener reads it only at click time.
        initData();
        initView();
        setView();
    }

    private void initData() {
        mDatas = new ArrayList<Record>();
        mAdapter = new AdapterChooseRecord(mActivity, mDatas);
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.base_list);
        headerView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_health_record_header, null, false);
        footerView = LayoutInflater.from(mActivity).inflate(R.layout.activity_choose_record_footer, null, false);
        button = (TextView) footerView.findViewById(R.id.tv_choose_record_sure);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A selected record is required; with none, the screen stays open and a toast asks
                // the user to choose one.
                if (null != mAdapter && null != mAdapter.getSelectd()) {
                    Intent intent = new Intent();
                    intent.putExtra("record", mAdapter.getSelectd());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(ActivityChooseRecord.this, "您还没选中病历", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void setView() {
        // Header and footer are added before setAdapter, which older Android versions require for
        // a ListView.
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mAdapter);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No person is passed: a new record starts with none chosen.
                ActivityAddMedicalRecord.launch(mActivity, (Person) null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so a request goes out each time the screen returns
        // to the foreground and each reply replaces the whole list.
        mHttpService.getRecords(mHandler,REQUEST_FOR_GET_RECORDS);
    }
}
