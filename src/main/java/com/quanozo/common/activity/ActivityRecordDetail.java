/*
 * Shows one medical record fetched by id. The id arrives as an intent extra, initData asks
 * HttpService for the record with mHandler as callback, and the handler routes the reply to
 * response, which parses it into mRecord and calls setView to fill the text fields and up to eight
 * thumbnail slots. Thumbnails load through a Volley ImageLoader built on a RequestQueue owned by
 * this screen and the shared ImageCache. After a successful load a top-right button opens the
 * record for editing, and an OK result from a returning activity reruns initData so the page is
 * fetched and drawn again.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.quanozo.common.model.Record;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.common.utils.JsonUtil;
import com.quanozo.common.utils.StringUtil;
import com.quanozo.masses.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecordDetail extends ActivityBase {
    /**
     * Request code passed to getRecord and read back from QueuedRequest.requestId, so response can
     * tell which request a reply belongs to.
     */
    private static final int REQUEST_FOR_GET_RECORD_DETAIL = 0x11;

    /**
     * Intent extra key written by launch and read in onCreate.
     */
    private static final String KEY_FOR_RECORD = "key_for_record";

    private TextView tvRecordDoctor;
    private TextView tvRecordHospital;
    private TextView tvRecordTime;
    private TextView tvRecordPatient;
    private TextView tvRecordContent;

    /**
     * Eight fixed thumbnail slots; setView maps imagesUrl index i to slot i, so at most the first
     * eight URLs can appear.
     */
    private NetworkImageView ivRecordImage0,ivRecordImage1,ivRecordImage2,ivRecordImage3,ivRecordImage4,ivRecordImage5,ivRecordImage6,ivRecordImage7;

    private HttpService mHttpService;

    /**
     * Starts as an empty Record from initData and is replaced whole by response once the reply is
     * parsed; the edit button and image click listeners read it at click time.
     */
    private Record mRecord;

    private Activity mActivity;

    /**
     * Falls back to 0 when the extra is missing, and initData then sends no request.
     */
    private int currentRecordId;

    /**
     * Owned by this screen: created in initData, stopped before being replaced on a refetch, and
     * stopped in onDestroy.
     */
    private RequestQueue mQueue;

    private ImageLoader.ImageCache imageCache;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_record_detail);
        mHttpService = HttpService.getInstance(mActivity);
        currentRecordId = getIntent().getIntExtra(KEY_FOR_RECORD, 0);
        setTitle("详情");
        initView();
        initData();
    }

    private void initView() {
        tvRecordDoctor = (TextView) findViewById(R.id.tv_record_doctor);
        tvRecordHospital = (TextView) findViewById(R.id.tv_record_hospital);
        tvRecordTime = (TextView) findViewById(R.id.tv_record_time);
        tvRecordPatient = (TextView) findViewById(R.id.tv_record_patient);
        tvRecordContent = (TextView) findViewById(R.id.tv_record_content);
        ivRecordImage0 = (NetworkImageView) findViewById(R.id.iv_record_image_0);
        ivRecordImage1 = (NetworkImageView) findViewById(R.id.iv_record_image_1);
        ivRecordImage2 = (NetworkImageView) findViewById(R.id.iv_record_image_2);
        ivRecordImage3 = (NetworkImageView) findViewById(R.id.iv_record_image_3);
        ivRecordImage4 = (NetworkImageView) findViewById(R.id.iv_record_image_4);
        ivRecordImage5 = (NetworkImageView) findViewById(R.id.iv_record_image_5);
        ivRecordImage6 = (NetworkImageView) findViewById(R.id.iv_record_image_6);
        ivRecordImage7 = (NetworkImageView) findViewById(R.id.iv_record_image_7);
    }

    private void initData() {
        mRecord = new Record();
        // Ids of 0 or below send no request, so the layout keeps its default text and no edit
        // button is added.
        if (currentRecordId > 0) {
            mHttpService.getRecord(mHandler, REQUEST_FOR_GET_RECORD_DETAIL,  currentRecordId);
        }
        // The first call finds no queue; on a refetch from onActivityResult the old queue is
        // stopped before the new one replaces it, so only one queue is left running.
        if (mQueue != null) mQueue.stop();
        mQueue = Volley.newRequestQueue(mActivity);
        imageCache = ImageCache.getInstance();
        // The loader is rebuilt on the new queue so the NetworkImageViews bound by the next
        // setView use it.
        imageLoader = new ImageLoader(mQueue, imageCache);
    }

    private void setView() {
        tvRecordContent.setText("基本病情：" + StringUtil.toString(mRecord.description));
        tvRecordDoctor.setText("医生：" + StringUtil.toString(mRecord.doctorName));
        tvRecordHospital.setText(StringUtil.toString(mRecord.hospital));
        // Joins name, sex as converted by StringUtil.transferSex, age and allergies, separated by
        // spaces.
        tvRecordPatient.setText("患者：" + mRecord.name + " " + StringUtil.transferSex(mRecord.sex) + " " + mRecord.age + "岁 "
                + StringUtil.toString(mRecord.allergies));
        tvRecordTime.setText("就诊时间：" + StringUtil.toString(mRecord.date));
        // Slots of photos removed by an edit are hidden again.
        for (View v : new View[] {ivRecordImage0, ivRecordImage1, ivRecordImage2, ivRecordImage3, ivRecordImage4, ivRecordImage5, ivRecordImage6, ivRecordImage7}) {
            v.setVisibility(View.GONE);
        }

        // A slot is shown only if imagesUrl has a non-empty entry at its index; a null entry just
        // skips that slot. If the list holds fewer than eight URLs, get throws
        // IndexOutOfBoundsException, the catch swallows it and the later slots stay hidden. For
        // example, three URLs fill slots 0 to 2 and the lookup of index 3 ends the block. A null
        // list fails at index 0 the same way, leaving every slot hidden.
        try {
            if (!TextUtils.isEmpty(mRecord.imagesUrl.get(0))) {
                ivRecordImage0.setVisibility(View.VISIBLE);
                // The thumbnail requests the URL with the fixed size suffix appended, while the
                // click handler passes the bare URL to ShowBigImageCommon for the full view.
                ivRecordImage0.setImageUrl(mRecord.imagesUrl.get(0) + "@128w_128h.jpg", imageLoader);
                ivRecordImage0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mRecord is read when the click happens, so after a refetch the listener
                        // opens the current record's image.
                        ShowBigImageCommon.launchForShowPicOnly(mActivity, mRecord.imagesUrl.get(0));
                    }
                });
            }
            if (!TextUtils.isEmpty(mRecord.imagesUrl.get(1))) {
                ivRecordImage1.setVisibility(View.VISIBLE);
                ivRecordImage1.setImageUrl(mRecord.imagesUrl.get(1) + "@128w_128h.jpg", imageLoader);
                ivRecordImage1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowBigImageCommon.launchForShowPicOnly(mActivity, mRecord.imagesUrl.get(1));
                    }
                });
            }
            if (!TextUtils.isEmpty(mRecord.imagesUrl.get(2))) {
                ivRecordImage2.setVisibility(View.VISIBLE);
                ivRecordImage2.setImageUrl(mRecord.imagesUrl.get(2) + "@128w_128h.jpg", imageLoader);
                ivRecordImage2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowBigImageCommon.launchForShowPicOnly(mActivity, mRecord.imagesUrl.get(2));
                    }
                });
            }
            if (!TextUtils.isEmpty(mRecord.imagesUrl.get(3))) {
                ivRecordImage3.setVisibility(View.VISIBLE);
                ivRecordImage3.setImageUrl(mRecord.imagesUrl.get(3) + "@128w_128h.jpg", imageLoader);
                ivRecordImage3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowBigImageCommon.launchForShowPicOnly(mActivity, mRecord.imagesUrl.get(3));
                    }
                });
            }
            if (!TextUtils.isEmpty(mRecord.imagesUrl.get(4))) {
                ivRecordImage4.setVisibility(View.VISIBLE);
                ivRecordImage4.setImageUrl(mRecord.imagesUrl.get(4) + "@128w_128h.jpg", imageLoader);
                ivRecordImage4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	ShowBigImageCommon.launchForShowPicOnly(mActivity, mRecord.imagesUrl.get(4));
                    }
                });
            }
            if (!TextUtils.isEmpty(mRecord.imagesUrl.get(5))) {
                ivRecordImage5.setVisibility(View.VISIBLE);
                ivRecordImage5.setImageUrl(mRecord.imagesUrl.get(5) + "@128w_128h.jpg", imageLoader);
                ivRecordImage5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	ShowBigImageCommon.launchForShowPicOnly(mActivity, mRecord.imagesUrl.get(5));
                    }
                });
            }
            if (!TextUtils.isEmpty(mRecord.imagesUrl.get(6))) {
                ivRecordImage6.setVisibility(View.VISIBLE);
                ivRecordImage6.setImageUrl(mRecord.imagesUrl.get(6) + "@128w_128h.jpg", imageLoader);
                ivRecordImage6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	ShowBigImageCommon.launchForShowPicOnly(mActivity, mRecord.imagesUrl.get(6));
                    }
                });
            }
            if (!TextUtils.isEmpty(mRecord.imagesUrl.get(7))) {
                ivRecordImage7.setVisibility(View.VISIBLE);
                ivRecordImage7.setImageUrl(mRecord.imagesUrl.get(7) + "@128w_128h.jpg", imageLoader);
                ivRecordImage7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	ShowBigImageCommon.launchForShowPicOnly(mActivity, mRecord.imagesUrl.get(7));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for other screens: stores the record id under KEY_FOR_RECORD for onCreate to
     * read back.
     */
    public static void launch(Context c, int id) {
        Intent i = new Intent();
        i.setClass(c, ActivityRecordDetail.class);
        i.putExtra(KEY_FOR_RECORD, id);
        c.startActivity(i);
    }

    /**
     * Handles a reply that arrived: qr.result is parsed as JSON, and a parse failure goes to
     * responseError for the generic toast. A non-zero status_code shows the server's
     * status_message. Zero dispatches on requestId, and so does a missing status_code, because
     * optInt defaults to 0.
     */
    private void response(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        int requestId = qr.requestId;
        JSONObject jsonObject = null;
        System.out.println(qr.result);
        try {
            jsonObject = new JSONObject((String) qr.result);
        } catch (JSONException e) {
            e.printStackTrace();
            responseError(msg);
            return;
        }

        int error = jsonObject.optInt("status_code");

        if (error != 0) {
            String errorMsg = jsonObject.optString("status_message");
            Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            switch (requestId) {
                case REQUEST_FOR_GET_RECORD_DETAIL:
                    // JsonUtil.getRecord parses the raw string again rather than the JSONObject
                    // above; its result replaces mRecord.
                    mRecord = JsonUtil.getRecord((String) qr.result);
                    // The edit button is added only after a record has loaded, so a skipped or
                    // failed fetch leaves no way to open the editor with the empty Record.
                    setRightTopButton(R.string.modify_medical_record, R.drawable.ic_empty, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityAddMedicalRecord.launch(mActivity, mRecord);
                        }
                    });
                    setView();
                    break;
            }
        }
    }

    /**
     * Shows the same fixed toast for every request id.
     */
    private void responseError(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        int requestId = qr.requestId;
        Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
    }

    // what == 0: request failed, what == 1: request succeeded
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what value are dropped; both handled cases expect a
            // HttpManager.QueuedRequest in msg.obj.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result triggers the refetch, and a cancelled child leaves the shown record as
        // it is. initData then resets mRecord, sends the request again and replaces the image
        // queue.
        if (resultCode == RESULT_OK) {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // initData always runs in onCreate, so mQueue is set here; stopping it halts pending
        // thumbnail loads.
        mQueue.stop();
    }
}
