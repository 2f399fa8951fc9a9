/*
 * Lets the user drill down a region hierarchy and returns the chosen Region to the caller. It
 * first requests regions for id 0 and lists them. Each tap either returns the tapped region, at
 * depth 2 or more, or requests that region's children and replaces the list. Replies arrive on
 * mHandler, which passes them to response or responseError; both dismiss the progress dialog shown
 * before each request. The last tapped region is kept in mCurRegion, so the top-left button and
 * the back key return it rather than only closing the screen.
 */
package com.quanozo.common.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.model.Region;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegion extends ActivityBase {

    private ListView mListView;

    /**
     * Replaced on each successful fetch with the current level's entries; the adapter and the
     * click listener both index into it by list position.
     */
    private List<Region> mRegions;

    private ProgressDialog pd;

    /**
     * Last tapped region, null until the first tap. Back navigation returns it, so backing out
     * partway yields the upper-level region that was tapped.
     */
    private Region mCurRegion;

    private HttpService mHttpService;

    /**
     * Request code passed to getRegion and checked in response and responseError.
     */
    private static final int GET_REGION = 0x08;

    // what == 0: request failed, what == 1: request succeeded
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
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region);
        initUI();
        fillData();
        setListener();
    }

    private void initUI() {
        mListView = (ListView) findViewById(R.id.lv_region);
        setLeftTopButton(R.string.back, R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the back key: returns mCurRegion, or shows a toast and stays open
                // if nothing was tapped.
                setRes(mCurRegion);

            }
        });
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        // Cancelling only hides the dialog; the pending request still runs and its reply still
        // replaces the list.
        pd.setCancelable(true);
        pd.setMessage("请稍后...");
        mHttpService = HttpService.getInstance(this);
    }

    private void fillData() {
        showPd();
        // Starts from id 0; the same call is made later with a tapped region's id to fetch its
        // children.
        mHttpService.getRegion(mHandler, GET_REGION, 0);
    }

    private void setListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Region region = mRegions.get(position);
                mCurRegion = region;
                // Depth 2 or more ends the drill-down. For example, tapping a depth-1 entry
                // requests its children, and tapping one of those at depth 2 returns it.
                if (region == null || region.deepth >= 2) {
                    setRes(region);
                } else {
                    showPd();
                    // The tapped region is already stored in mCurRegion, so backing out while this
                    // level loads returns it.
                    mHttpService.getRegion(mHandler, GET_REGION, region.id);
                }
            }
        });
    }

    /**
     * A parse failure goes to responseError. That method fails to parse the same text as well, so
     * it shows its default message. The dialog is hidden before dispatch so it closes both on
     * success and on a server error code.
     */
    private void response(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        int requestId = qr.requestId;
        String res = (String) qr.result;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(res);
        } catch (JSONException e1) {
            e1.printStackTrace();
            responseError(msg);
            return;
        }
        int code = jsonObject.optInt("status_code");
        String message = jsonObject.optString("status_message");

        hidePd();
        switch (requestId) {
            case GET_REGION:
                if (code == 0) {
                    mRegions = parseJson(jsonObject);
                    // A new adapter is set for each level, built over the mRegions just assigned.
                    mListView.setAdapter(new RegionAdapter());
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /**
     * Tries to read a status_message from the failed result. If the result is not JSON, the empty
     * JSONObject created first stays in place and optString falls back to the default message.
     * This includes a null result, which String.valueOf turns into the text "null".
     */
    private void responseError(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        int requestId = qr.requestId;
        String res = String.valueOf(qr.result);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(res);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String message = jsonObject.optString("status_message", "网络异常");
        System.out.println("responseError " + qr.result);
        hidePd();
        switch (requestId) {
            case GET_REGION:
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void hidePd() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    private void showPd() {
        if (pd != null && !pd.isShowing()) {
            pd.show();
        }
    }


    /**
     * Reads mRegions live, so it is only attached after mRegions holds the new level, as response
     * does.
     */
    private class RegionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRegions.size();
        }

        @Override
        public Object getItem(int position) {
            return mRegions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position; regions are identified by their own id field.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RegionViewHolder rh;
            Region region = mRegions.get(position);
            // Inflates and tags a holder only for new rows; recycled rows reuse the holder stored
            // in the tag.
            if (convertView == null) {
                rh = new RegionViewHolder();
                convertView = View.inflate(ActivityRegion.this,
                        R.layout.lv_region_item, null);
                rh.textView = (TextView) convertView.findViewById(R.id.item_tv);
                rh.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
                convertView.setTag(rh);
            } else {
                rh = (RegionViewHolder) convertView.getTag();
            }
            rh.textView.setText(region.name);
            rh.tv_id.setText(String.valueOf(region.id));
            return convertView;

        }
    }

    private static class RegionViewHolder {
        TextView textView;
        TextView tv_id;
    }


    /**
     * Copies the reply's top-level name into every child's parentName and reads name, id and
     * deepth for each child. Missing fields fall back to optString's empty string and optInt's 0.
     */
    private List<Region> parseJson(JSONObject jsonObject) {
        List<Region> regions = new ArrayList<Region>();
        String parentName = jsonObject.optString("name");
        JSONArray jsonArray = jsonObject.optJSONArray("sub_regions");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject regionJsonObject = jsonArray.optJSONObject(i);
            Region region = new Region();
            region.parentName = parentName;
            region.name = regionJsonObject.optString("name");
            region.id = regionJsonObject.optInt("id");
            region.deepth = regionJsonObject.optInt("deepth");

            regions.add(region);
        }
        return regions;
    }

    /**
     * Returns the region under key "region" with RESULT_OK and finishes. A null region only shows
     * a toast and keeps the screen open, so this path never sends a result without a region.
     */
    private void setRes(Region region) {
        if (region == null) {
            Toast.makeText(this, "请先选择一个地区", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("region", region);
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Back always goes through setRes, so with nothing tapped yet the screen stays open.
     */
    @Override
    public void onBackPressed() {
        setRes(mCurRegion);
    }
}
