/*
 * Lists the current user's quick questions and leads to creating a new one or opening one in
 * detail. Each onResume calls initData, which asks HttpService for the list under the
 * application's uid; the answer returns through mHandler to response(). response() refills
 * fastAsks from the JSON and either creates FastAskAdapter on the first result or notifies it
 * afterwards. The header's button starts ActivityFastAsk for a result, and a RESULT_OK reply
 * triggers another fetch. Tapping a row passes that FastAskInfo to ActivityFastAskDetail under
 * "fastask".
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.FastAskInfo;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速提问列表
 */
public class ActivityFastQuestionList extends ActivityBase {

    private ListView listview;
    private Activity mActivity;
    private HttpService mHttpService;
    private View headerView;

    private TextView createBtn;

    private FastAskAdapter adapter;

    /**
     * Backing list for FastAskAdapter; response() always refills this same instance.
     */
    private List<FastAskInfo> fastAsks = new ArrayList<FastAskInfo>();

    /**
     * Request id matched in response() against QueuedRequest.requestId.
     */
    private final int NOTIFY_GET_QUICKFASTLIST = 1;
    /**
     * Request code for ActivityFastAsk; it shares the value 1 with the request id above, but the
     * two are compared in different places.
     */
    private final int REQUEST_ADD_QUICKFAST = 1;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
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
     * Parses request.result as JSON; text that is not JSON is reported as a network error.
     */
    private void response(Message message) {
        HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) message.obj;
        int id = request.requestId;
        JSONObject json = null;
        try {
            json = new JSONObject((String) request.result);
        } catch (JSONException e) {
            e.printStackTrace();
            responseError(message);
            return;
        }
        // optInt treats a missing status_code as 0, so only a non-zero code shows status_message
        // and stops here.
        if (json.optInt("status_code") != 0) {
            Toast.makeText(mActivity, json.optString("status_message"), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (id) {
            case NOTIFY_GET_QUICKFASTLIST:
                System.out.println(json.toString());
                // Cleared before parsing, so if "quickly_asks" is missing (getString throws) the
                // list ends up empty, and a failure partway through leaves only the items parsed
                // before it.
                fastAsks.clear();
                try {
                    JSONArray array = new JSONArray(json.getString("quickly_asks"));
                    int length = array.length();

                    for (int i = 0; i < length; i++) {
                        FastAskInfo info = new FastAskInfo();
                        JSONObject object = array.getJSONObject(i);
                        info.id = object.optInt("id");
                        info.desc0 = object.optString("description");
                        info.desc1 = object.optString("burst_reason");
                        info.desc2 = object.optString("medicine");
                        info.desc3 = object.optString("surgery");
                        info.desc4 = object.optString("genetic_disease");
                        info.lastTime = object.optString("last_time");
                        info.timeStr = object.optString("ctime_iso");
                        info.replyNums = object.optInt("comments_count");
                        info.department = object.optString("department");
                        info.images_count = object.optInt("images_count");

                        // The "[]" fallback makes a missing images_url give no URLs instead of
                        // throwing.
                        JSONArray urlJson = new JSONArray(object.optString("images_url", "[]"));
                        int image_nums = urlJson.length();
                        for (int j = 0; j < image_nums; j++) {
                            info.urls.add(urlJson.getString(j));
                        }

                        fastAsks.add(info);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The adapter is created on the first successful response, after the header is
                // already in place, and later responses only notify it because fastAsks is
                // refilled in place.
                if (adapter == null) {
                    adapter = new FastAskAdapter(mActivity, fastAsks);
                    listview.setAdapter(adapter);
                    return;
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    private void responseError(Message message) {
        Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mHttpService = HttpService.getInstance(mActivity);
        setContentView(R.layout.base_list_layout);
        initView();
    }


    @Override
    protected void onResume() {
        // Every return to this screen fetches the list again, which keeps reply counts current
        // after viewing a detail.
        super.onResume();
        initData();
    }


    @SuppressLint("InflateParams")
    public void initView() {
        setTitle("快速提问查看");
        listview = (ListView) findViewById(R.id.base_list);
        headerView = LayoutInflater.from(mActivity).inflate(R.layout.quick_ask_list_header, null);
        createBtn = (TextView) headerView.findViewById(R.id.createBtn);
        // The request code lets onActivityResult reload the list only when the creation screen
        // reports success.
        createBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mActivity.startActivityForResult(new Intent(mActivity, ActivityFastAsk.class), REQUEST_ADD_QUICKFAST);
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent i = new Intent();
                i.setClass(mActivity, ActivityFastAskDetail.class);
                // Position 0 is the header, so position minus 1 indexes the adapter.
                i.putExtra("fastask", (Serializable) adapter.getItem(position - 1));
                mActivity.startActivity(i);
            }
        });
        // The header is added as not selectable, so taps on it do not reach the item listener and
        // position 0 never gets there.
        listview.addHeaderView(headerView, null, false);
    }

    public void initData() {
        // Uses the uid held by HaoyishengApplication; the result arrives on mHandler with
        // NOTIFY_GET_QUICKFASTLIST.
        mHttpService.getFastAskList(mHandler, NOTIFY_GET_QUICKFASTLIST, HaoyishengApplication.getInstance().getUid());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the ActivityFastAsk request triggers a reload; a cancel leaves the
        // list as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ADD_QUICKFAST) {
                initData();
            }
        }
    }

    class FastAskAdapter extends ArrayAdapter<FastAskInfo> {
        private Context mContext;

        private LayoutInflater layoutInflater;

        public FastAskAdapter(Context context, List<FastAskInfo> objects) {
            super(context, 0, objects);
            mContext = context;
            layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.item_fast_ask, parent, false);
                holder.timeTv = (TextView) convertView.findViewById(R.id.timeTv);
                holder.countTv = (TextView) convertView.findViewById(R.id.countTv);
                holder.descTv = (TextView) convertView.findViewById(R.id.descTv);
                holder.departmentTv = (TextView) convertView.findViewById(R.id.departmentTv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.departmentTv.setText("科室：" + getItem(position).department);
            holder.timeTv.setText(getItem(position).timeStr);
            holder.countTv.setText("共收到" + Integer.toString(getItem(position).replyNums) + "条回复");
            holder.descTv.setText("问题描述：" + getItem(position).desc0);
            return convertView;
        }

        class ViewHolder {
            public TextView timeTv;
            public TextView countTv;
            public TextView descTv;
            public TextView departmentTv;
        }
    }


}
