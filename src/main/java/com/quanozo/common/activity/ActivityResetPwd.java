/*
 * Changes the account password. The screen collects the old, new and confirmation passwords,
 * checks them locally, and sends MD5 hashes of the old and new ones to HttpService.changePwd
 * tagged RESET_PWD. The reply returns through mHandler to processResponse, which closes the screen
 * on status 0 or shows the server message otherwise. Transport errors only dismiss the progress
 * dialog.
 */
package com.quanozo.common.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HYSUtil;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityResetPwd extends ActivityBase implements View.OnClickListener {

    private TextView tv_reset;
    private HttpService mHttpService;
    private ProgressDialog pd;
    private int mSec = 60;

    private String mNewPwd;
    private String mOldPwd;
    private String mNewConfirmPwd;

    private EditText et_newpwd;
    private EditText et_oldpwd;
    private EditText et_newconfirmpwd;


    private static final int GET_CAPTCHA = 4;
    /**
     * Request code passed to changePwd and matched in processResponse and responseError.
     */
    private static final int RESET_PWD = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        initUI();
    }

    private void initUI() {
        setTitle("修改密码");
        tv_reset = (TextView) findViewById(R.id.tv_reset);
        et_newpwd = (EditText) findViewById(R.id.et_newpwd);
        et_oldpwd = (EditText) findViewById(R.id.et_oldpwd);
        et_newconfirmpwd = (EditText) findViewById(R.id.et_newconfirmpwd);
        tv_reset.setOnClickListener(this);

        mHttpService = HttpService.getInstance(this);
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.setMessage("请稍后...");
    }

    // what == 0: request failed, what == 1: request succeeded
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.MSGCODE_HTTP_ERROR:
                    responseError(msg);
                    break;
                case Constant.MSGCODE_HTTP_RESPONSE:
                    processResponse(msg);
                    break;
            }
        }
    };

    /**
     * A JSON parse failure goes to responseError, which for RESET_PWD only hides the dialog.
     */
    private void processResponse(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        int requestId = qr.requestId;
        String res = (String) qr.result;
        System.out.println("res " + res);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(res);
        } catch (JSONException e1) {
            e1.printStackTrace();
            responseError(msg);
            return;
        }
        String message = jsonObject.optString("status_message");
        int code = jsonObject.optInt("status_code");
        hidePd();
        switch (requestId) {
            case RESET_PWD:
                // Status 0 shows a toast and closes the screen; a missing status_code also reads
                // as 0 through optInt.
                if (code == 0) {
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * Logs the raw result and dismisses the dialog for RESET_PWD; no toast is shown.
     */
    private void responseError(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        int requestId = qr.requestId;
        System.out.println("responseError " + qr.result);
        switch (requestId) {
            case RESET_PWD:
                hidePd();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The fields are read again on every click, so the hashed values stored in mNewPwd and
        // mOldPwd by an earlier attempt are overwritten before use and never hashed twice.
        mNewPwd = et_newpwd.getText().toString().trim();
        mOldPwd = et_oldpwd.getText().toString().trim();
        mNewConfirmPwd = et_newconfirmpwd.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_reset:
                // Checks run in this order and stop at the first failure: old, new and
                // confirmation must be non-empty, new must equal confirmation, then the length
                // rule. Length counts the trimmed text; for example " 12345 " trims to 5
                // characters and is rejected.
                if (TextUtils.isEmpty(mOldPwd)) {
                    Toast.makeText(this, "请先填写旧密码", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mNewPwd)) {
                    Toast.makeText(this, "请先填写新密码", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mNewConfirmPwd)) {
                    Toast.makeText(this, "请先填写确认密码", Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.equals(mNewPwd, mNewConfirmPwd)) {
                    Toast.makeText(this, "新密码不一致", Toast.LENGTH_SHORT).show();
                } else if (mNewPwd.length() < 6) {
                    Toast.makeText(this, "新密码不能小于6位", Toast.LENGTH_SHORT).show();
                } else {
                    showPd();
                    // HYSUtil.MD5 replaces the plain values, so only hashes reach changePwd, and
                    // the confirmation is not sent.
                    mNewPwd = HYSUtil.MD5(mNewPwd);
                    mOldPwd = HYSUtil.MD5(mOldPwd);
                    mHttpService.changePwd(mHandler, RESET_PWD, mOldPwd, mNewPwd);
                }
                break;

            default:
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so it is not left attached to the finishing
        // window.
        hidePd();
    }
}
