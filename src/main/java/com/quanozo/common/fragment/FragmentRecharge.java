/*
 * Shows an account balance, a recharge picker and a list of past transactions, and starts a
 * UnionPay payment for the chosen amount. On view creation it builds a list whose header holds
 * four preset radio buttons, an amount field and the balance label, then asks HttpService for the
 * transaction list. onResume asks for the balance. Both replies arrive on mHandler and are parsed
 * in response() by request id. The charge button fetches a payment number on a background thread
 * and hands it to chargeHandler, which shows an error or launches the payment screen.
 */
package com.quanozo.common.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quanozo.common.adapter.AdapterRecharge;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.Charge;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.DeviceUtil;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRecharge extends FragmentBase {
	/**
	 * Replaced by a fresh list on each successful list reply and null until then.
	 */
	private List<Charge> list = null;
	private AdapterRecharge mAdapter;
	private HttpService mHttpService;

	private ListView mListView;
	private View headerView;
	/**
	 * Preset amount buttons. Only one stays checked because uncheckOthers clears the rest by hand,
	 * and touching the amount field clears all four.
	 */
	private RadioButton rb0, rb1, rb2, rb3;
	private TextView chargeBtn;
	private TextView mAccount;
	private EditText mEditText;
	private Fragment mFragment;
	/**
	 * Request ids that response() switches on.
	 */
	private final int NOTIFY_GET_CHARGE_LIST = 1, NOTIFY_ACCOUNT = 2;
	private Activity mActivity;

	/**
	 * Receives HttpService replies. As a no-argument Handler it runs on the looper of the thread
	 * that builds the fragment, so response() can touch views. Messages that arrive before
	 * onCreate sets mActivity are dropped.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			if (mActivity != null) {
				switch (msg.what) {
				case Constant.MSGCODE_HTTP_ERROR:
					Toast.makeText(mActivity, "得不到交易列表数据", Toast.LENGTH_SHORT)
							.show();
					break;
				case Constant.MSGCODE_HTTP_RESPONSE:
					response(msg);
					break;
				default:
					break;
				}
			}
		}
	};

	private void response(Message msg) {
		// The queued request carries the id passed to HttpService and the raw JSON body as a
		// String.
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) msg.obj;
		int id = queuedRequest.requestId;
		String res = (String) queuedRequest.result;

		switch (id) {
		case NOTIFY_GET_CHARGE_LIST:
			try {
				JSONObject object = new JSONObject(res);
				final int status_code = object.optInt("status_code");
				final String status_message = object
						.optString("status_message");
				// A status_code of 0 means success, and any other value shows status_message
				// instead. A missing status_code reads as 0 through optInt.
				if (status_code == 0) {
					// getJSONArray throws if the array is missing, which lands in the catch and
					// leaves the adapter's old list on screen.
					final JSONArray array = object
							.getJSONArray("accounting_journals");
					list = new ArrayList<Charge>();

					for (int i = 0; i < array.length(); i++) {
						// Missing fields fall back to optInt's 0 and optString's empty string, so
						// a partial entry still becomes a Charge.
						final JSONObject json = array.getJSONObject(i);
						Charge charge = new Charge();
						charge.setId(json.optInt("id"));
						charge.setMoney(json.optInt("money"));
						charge.setProject(json.optString("project"));
						charge.setTime(json.optString("datetime_iso"));
						list.add(charge);
					}

					mAdapter.setList(list);
					mAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(mActivity, status_message,
							Toast.LENGTH_SHORT).show();
				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}

			break;
		case NOTIFY_ACCOUNT:
			try {
				JSONObject object = new JSONObject(res);
				final int status_code = object.optInt("status_code");
				final String status_message = object
						.optString("status_message");
				if (status_code == 0) {
					// Only a changed balance rewrites the shared static value and the label.
					// getInt throws on a missing balance, which the catch below handles. A
					// non-zero status is ignored without a message.
					if (HaoyishengApplication.accountMoney != object
							.getInt("balance")) {
						HaoyishengApplication.accountMoney = object
								.getInt("balance");
						if (mAccount != null) {
							mAccount.setText(HaoyishengApplication
									.getAccountBalance() + "元");
						}
					}
				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		default:
			break;
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached because both handlers and the listeners need a Context. It stays null until
		// onCreate runs.
		mActivity = getActivity();
		mFragment = this;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.base_list_layout, container,
				false);
		mHttpService = HttpService.getInstance(mActivity);
		// Order matters here. The adapter must exist and the header views must be found before
		// setView wires them, and the list request goes out last, once the list is ready to be
		// filled.
		initData();
		initView(inflater, v);
		setView();
		mHttpService.chargeList(mHandler, NOTIFY_GET_CHARGE_LIST, 0, 100);
		return v;
	}

	private void initData() {
		mAdapter = new AdapterRecharge(mActivity, null);
	}

	private void initView(final LayoutInflater inflater, final View v) {
		mListView = (ListView) v.findViewById(R.id.base_list);
		// Inflated without a parent because addHeaderView attaches it to the list later.
		headerView = inflater.inflate(R.layout.fragment_recharge_header, null,
				false);
		rb0 = (RadioButton) headerView.findViewById(R.id.rb_recharge0);
		rb1 = (RadioButton) headerView.findViewById(R.id.rb_recharge1);
		rb2 = (RadioButton) headerView.findViewById(R.id.rb_recharge2);
		rb3 = (RadioButton) headerView.findViewById(R.id.rb_recharge3);
		chargeBtn = (TextView) headerView.findViewById(R.id.chargeBtn);
		mEditText = (EditText) headerView
				.findViewById(R.id.et_fragment_recharge_money);
		mAccount = (TextView) headerView.findViewById(R.id.account);
		// Shows the cached balance at once, and onResume then asks the server for a fresh one.
		mAccount.setText(HaoyishengApplication.getAccountBalance() + "元");
	}

	private void setView() {
		// Added before setAdapter because older ListView versions refuse header views once an
		// adapter is set.
		mListView.addHeaderView(headerView);
		mListView.setDividerHeight(0);
		mListView.setAdapter(mAdapter);

		// Makes the first preset the default, so with an empty amount field getCheckedMoney
		// returns "2000".
		rb0.setChecked(true);

		mEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Touching the amount field clears every preset so the typed value is the only
				// choice. Returning false lets the field still take focus and open the keyboard.
				rb0.setChecked(false);
				rb1.setChecked(false);
				rb2.setChecked(false);
				rb3.setChecked(false);
				return false;
			}

		});

		rb0.setOnClickListener(listener);
		rb1.setOnClickListener(listener);
		rb2.setOnClickListener(listener);
		rb3.setOnClickListener(listener);

		chargeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// An empty result means nothing is typed and no preset is checked.
				if (TextUtils.isEmpty(getCheckedMoney())) {
					Toast.makeText(mActivity, "请选择或输入充值金额",
							Toast.LENGTH_SHORT).show();
				} else {
					// The request runs off the UI thread because network calls are blocked there.
					// The result goes back through chargeHandler.
					new Thread(new Runnable() {

						@Override
						public void run() {
							String paymentNumber = null;
							try {
								// The amount is appended as text. For example, the default preset
								// gives CHARGE_URL followed by 2000.
								final String url = Constant.CHARGE_URL
										+ getCheckedMoney();
								// 创建URL对象
								final URL myURL = new URL(url);
								// 创建URL链接对象。
								final URLConnection ucon = myURL
										.openConnection();
								// 120000 ms gives a two-minute connect timeout.
								ucon.setConnectTimeout(120000);
								ucon.setRequestProperty("X-AUTH-TOKEN",
										HaoyishengApplication.getToken());
								// 使用InputStream，从URLConnection读取数据
								final InputStream is = ucon.getInputStream();
								final ByteArrayOutputStream baos = new ByteArrayOutputStream();
								int bs;
								// Copies the body one byte at a time until read returns -1 at end
								// of stream. toString then decodes the bytes with the platform
								// default charset.
								while (true) {
									bs = is.read();
									if (bs != -1) {
										baos.write(bs);
									} else {
										break;
									}
								}
								String body = baos.toString();
								// 关闭流
								is.close();
								baos.close();
								paymentNumber = new JSONObject(body)
										.getString("payment_number");
								HaoyishengApplication.tn = paymentNumber;
							} catch (final Exception e) {
								e.printStackTrace();
							}
							// paymentNumber is still null when the request fails or the reply has no
							// payment number. chargeHandler shows an error for null.
							final Message msg = chargeHandler.obtainMessage();
							msg.obj = paymentNumber;
							chargeHandler.sendMessage(msg);
						}
					}).start();
				}

			}
		});
	}

	/**
	 * Typed text wins over the presets and is scaled by 100 by appending two zeros, so typing 50
	 * returns "5000", the same value as rb1. The presets map to 2000, 5000, 10000 and 20000. With
	 * no text and nothing checked, the result is empty.
	 */
	private String getCheckedMoney() {
		String chargeMoney = "";
		if (mEditText.getText() != null
				&& !TextUtils.isEmpty(mEditText.getText())) {
			chargeMoney = mEditText.getText().toString() + "00";
		} else {
			if (rb0.isChecked()) {
				chargeMoney = "2000";
			} else if (rb1.isChecked()) {
				chargeMoney = "5000";
			} else if (rb2.isChecked()) {
				chargeMoney = "10000";
			} else if (rb3.isChecked()) {
				chargeMoney = "20000";
			}
		}
		return chargeMoney;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requests the balance every time the fragment comes back to the foreground, so the label
		// catches up with server-side changes.
		mHttpService.getAccountMoney(mHandler, NOTIFY_ACCOUNT,
				HaoyishengApplication.getInstance().getUid());
	}

	/**
	 * Picking a preset clears the typed amount so getCheckedMoney falls back to the presets. It
	 * also hides the keyboard and unchecks the other three buttons.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			mEditText.clearFocus();
			mEditText.setText("");
			DeviceUtil.hideInputMethod(mActivity, v);
			uncheckOthers(v.getId());
		}
	};

	/**
	 * Matches buttons by view id, so the button whose id equals the argument keeps its state.
	 */
	private void uncheckOthers(final int id) {
		if (rb0.getId() != id) {
			rb0.setChecked(false);
		}
		if (rb1.getId() != id) {
			rb1.setChecked(false);
		}
		if (rb2.getId() != id) {
			rb2.setChecked(false);
		}
		if (rb3.getId() != id) {
			rb3.setChecked(false);
		}
	}

	/**
	 * Bound to the thread that built the fragment, so the background charge request can show a
	 * dialog or open the payment screen through it.
	 */
	private Handler chargeHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			String tn = "";
			// A null or empty payment number means the request or parse failed, and the user gets
			// an alert with a single dismiss button.
			if (msg.obj == null || ((String) msg.obj).length() == 0) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						mActivity);
				builder.setTitle("错误提示");
				builder.setMessage("网络连接失败,请重试!");
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else {
				tn = (String) msg.obj;
				// Hands the payment number and Constant.MODE to the UnionPay library, which opens
				// its PayActivity.
				UPPayAssistEx.startPayByJAR(mActivity, PayActivity.class, null,
						null, tn, Constant.MODE);
			}
		}
	};

	/**
	 * Public entry point for other code to redraw the cached balance and reload the list. The null
	 * checks skip whichever part onCreateView has not built yet.
	 */
	public void refresh() {
		if (mAccount != null) {
			mAccount.setText(HaoyishengApplication.getAccountBalance() + "元");
		}
		if (mHttpService != null) {
			mHttpService.chargeList(mHandler, NOTIFY_GET_CHARGE_LIST, 0, 100);
		}
	}

}
