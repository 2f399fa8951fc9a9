/*
 * Runs a top-up payment flow. The user picks one of four preset amounts or types an amount. The
 * charge button fetches a payment number on a background thread, using Constant.CHARGE_URL plus
 * the amount and an auth-token header. chargeHandler then opens the UnionPay payment screen with
 * that number. When that screen returns, onActivityResult reads pay_result. On success it reports
 * the payment number that HaoyishengApplication.tn shares between these steps, and response stores
 * the new balance and closes the screen.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecharge extends ActivityBase {
	private TextView chargeBtn;
	private TextView mAccount;
	private EditText mEditText;
	private RadioButton rb0;
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	/**
	 * Request id for the charge notification, the only id that response handles.
	 */
	private static final int NOTIFY_CHARGE = 1;
	private HttpService mHttpService;
	private Activity mActivity;

	private Handler mHttpHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.MSGCODE_HTTP_ERROR:
				Toast.makeText(mActivity, msg.obj.toString(), Toast.LENGTH_LONG)
						.show();
				break;
			case Constant.MSGCODE_HTTP_RESPONSE:
				response(msg);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Shared by all four preset buttons to keep at most one of them checked.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			uncheckOthers(v.getId());
		}
	};

	/**
	 * For NOTIFY_CHARGE, status_code 0 copies "balance" into HaoyishengApplication.accountMoney,
	 * shows the message, updates the label and finishes the activity. Any other code only shows
	 * the message, and parse errors are only logged.
	 */
	private void response(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		String res = (String) queuedRequest.result;
		
		int status_code;
		String msg;
		switch (id) {
		case NOTIFY_CHARGE:
			try {
				JSONObject object = new JSONObject(res);
				status_code = object.optInt("status_code");
				msg = object.optString("status_message");
				if (status_code == 0) {
					HaoyishengApplication.accountMoney = object.getInt("balance");	
					Toast.makeText(ActivityRecharge.this, msg, Toast.LENGTH_SHORT).show();
					mAccount.setText(HaoyishengApplication.getAccountBalance()+"元");
					this.finish();
				}else{					
					Toast.makeText(ActivityRecharge.this, msg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.fragment_recharge_header);
		setTitle("充值");
		initView();
		setView();
		// Obtained after setView, which is safe because it is used only in onActivityResult, after
		// a payment has been started.
		mHttpService = HttpService.getInstance(this);
		
	}

	private void initView() {
		rb0 = (RadioButton) findViewById(R.id.rb_recharge0);
		rb1 = (RadioButton) findViewById(R.id.rb_recharge1);
		rb2 = (RadioButton) findViewById(R.id.rb_recharge2);
		rb3 = (RadioButton) findViewById(R.id.rb_recharge3);
		chargeBtn = (TextView) findViewById(R.id.chargeBtn);
		mAccount = (TextView) findViewById(R.id.account);
		mEditText = (EditText) findViewById(R.id.et_fragment_recharge_money);
	}

	private void setView() {
		findViewById(R.id.ll_recharge_top0).setVisibility(View.GONE);
		findViewById(R.id.ll_recharge_top1).setVisibility(View.GONE);
		mAccount.setText(HaoyishengApplication.getAccountBalance()+"元");
		rb0.setChecked(true);
		rb0.setOnClickListener(listener);
		rb1.setOnClickListener(listener);
		rb2.setOnClickListener(listener);
		rb3.setOnClickListener(listener);
		chargeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs on a worker thread because the main thread must not block on network I/O,
				// and the result is posted to chargeHandler to get back to the UI thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						String data = null;
						try {
							String url = Constant.CHARGE_URL + getCheckedMoney();
							URL myURL = new URL(url);
							URLConnection ucon = myURL.openConnection();
							// 120000 ms gives a two-minute connect timeout.
							ucon.setConnectTimeout(120000);
							ucon.setRequestProperty("X-AUTH-TOKEN",HaoyishengApplication.getToken());
							InputStream is = ucon.getInputStream();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int i = -1;
							// Reads one byte at a time until read returns -1 at end of stream, and
							// baos.toString decodes the bytes with the platform default charset.
							while ((i = is.read()) != -1) {
								baos.write(i);
							}
							String response = baos.toString();
							is.close();
							baos.close();
							JSONObject object = new JSONObject(response);
							data = object.getString("payment_number");
							// Kept globally so that onActivityResult can send the same payment
							// number after the payment screen returns.
							HaoyishengApplication.tn = data;
						} catch (Exception e) {
							e.printStackTrace();
						}
						Message msg = chargeHandler.obtainMessage();
						msg.obj = data;
						chargeHandler.sendMessage(msg);
					}
				}).start();
			}

		});
	}

	private Handler chargeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both a null and an empty payment number show the error dialog and start no payment.
			if (msg.obj == null || ((String) msg.obj).length() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("错误提示");
				builder.setMessage("网络连接失败,请重试!");
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				return;
			}
			String tn = (String) msg.obj;
			// Starts the UnionPay payment screen with Constant.MODE, and its outcome comes back
			// through onActivityResult.
			UPPayAssistEx.startPayByJAR(ActivityRecharge.this, PayActivity.class, null, null, tn, Constant.MODE); 
		}

	};

	/**
	 * A typed "50" returns "5000", the same string that checking rb1 yields.
	 */
	private String getCheckedMoney() {
		String chargeMoney = "2000";
		// a typed amount takes precedence; "00" converts it to the smallest currency unit
		if(mEditText.getText() != null && !TextUtils.isEmpty(mEditText.getText())){
			chargeMoney = mEditText.getText().toString() + "00";
			return chargeMoney;
		}
		// The buttons are tested in order, so the first checked one wins, and with none checked
		// the amount stays "2000".
		if (rb0.isChecked())
			chargeMoney = "2000";
		else if (rb1.isChecked())
			chargeMoney = "5000";
		else if (rb2.isChecked())
			chargeMoney = "10000";
		else if (rb3.isChecked())
			chargeMoney = "20000";
		return chargeMoney;
	}

	/**
	 * Clicking rb2 clears rb0, rb1 and rb3 and leaves rb2 checked by its own click.
	 */
	private void uncheckOthers(int id) {
		if (rb0.getId() != id)
			rb0.setChecked(false);
		if (rb1.getId() != id)
			rb1.setChecked(false);
		if (rb2.getId() != id)
			rb2.setChecked(false);
		if (rb3.getId() != id)
			rb3.setChecked(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No result data means nothing to report, so no dialog is shown.
		if (data == null) {
			return;
		}
		String msg = "";
		String payResult = data.getExtras().getString("pay_result");
		if (payResult.equalsIgnoreCase("success")) {
			msg = "支付成功！";
			// Only on success is the server told of the payment, using the number stored when it
			// was fetched.
			mHttpService.charge(mHttpHandler, NOTIFY_CHARGE, HaoyishengApplication.tn);
		} else if (payResult.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (payResult.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}
		// A pay_result other than the three known values still shows the dialog, with an empty
		// message.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("支付结果通知");
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
