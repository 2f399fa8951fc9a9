/*
 * Lets a patient review earlier follow-up reports and file the next one after discharge. The list
 * shows earlier reports passed in a FollowUpArray extra. A footer form collects the new report
 * from four radio groups, five values picked in other activities, two text fields and uploaded
 * photos. Photos are picked from the album or taken with the camera, downscaled, compressed as
 * JPEG and sent as Base64. Each returned URL is kept for the report and shown as a thumbnail.
 * Every HTTP reply comes back through mHandler, and response() routes it by request id; a
 * successful submit closes the screen.
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.model.FollowDetail;
import com.quanozo.common.model.FollowUpArray;
import com.quanozo.common.utils.Base64;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.DeviceUtil;
import com.quanozo.common.utils.HaoYiShengConstant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.common.view.BkPopWindow;
import com.quanozo.common.view.HeadViewPop;
import com.quanozo.common.widget.LinearBreakedLayout;
import com.quanozo.masses.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAfterFU extends ActivityBase {
	/**
	 * Request codes for the five picker activities; onActivityResult tells the results apart only
	 * by these distinct values.
	 */
	private static final int REQUEST_CODE_LOW_PRESSURE = 0x1111;
	private static final int REQUEST_CODE_HIGH_PRESSURE = 0x2222;
	private static final int REQUEST_CODE_BLOOD = 0x3333;
	private static final int REQUEST_CODE_TEMPATURE = 0x4444;
	private static final int REQUEST_CODE_WOUND = 0x5555;
	private final static int REQUEST_MODIFY_TEMPATURE = 0x01;
	/**
	 * Sent as the request id of image uploads, so response() can recognise their replies next to
	 * NOTIFY_ADD_DETAIL.
	 */
	private static final int MSG_FOR_UPLOAD_IMAGE = 0x1122;
	private Activity mActivity;
	private ListView listview;
	private RequestQueue mQueue;
	private ImageLoader.ImageCache imageCache;
	private ImageLoader imageLoader;
	private HttpService mHttpService;
	private InputMethodManager im;
	private EditText descEt, urineEt;
	private LinearBreakedLayout lblAddMedicalAddImage;
	private ImageView ivAddMedicalAddImage;
	/**
	 * URLs of uploaded images, in upload order; the whole list is sent with the report. Created in
	 * initData, so it exists before any upload reply arrives.
	 */
	private ArrayList<String> currentStrings;
	private View footView;
	private RadioButton rb00, rb01, rb10, rb11, rb12, rb13, rb20, rb21, rb22,
			rb30, rb31, rb32;
	private ProgressDialog pd;
	private TextView sendBtn, titleTv;
	private TextView highPressureTv, lowPressureTv, bloodTv, tempatureTv,
			woundTv;
	private FollowUpArray followUpArray;
	private FollowUpDetailsAdapter adapter;
	/**
	 * Values returned by the picker activities; each stays null, and is sent as null, until the
	 * user picks it.
	 */
	private String highPressure, lowPressure, blood, tempature, wound;

	private static final int NOTIFY_ADD_DETAIL = 1;

	/**
	 * Parses the reply body as JSON. A body that does not parse is handled as a network error. A
	 * non-zero status_code only shows the server's status_message. Otherwise the reply is routed
	 * by the request id the call was made with.
	 */
	private void response(Message msg) {
		HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) msg.obj;
		int reqId = request.requestId;
		JSONObject object = null;
		try {
			object = new JSONObject((String) request.result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (object == null) {
			responseError(msg);
			return;
		}
		if (object.optInt("status_code") != 0) {
			Toast.makeText(mActivity, object.optString("status_message"),
					Toast.LENGTH_SHORT).show();
		} else {
			switch (reqId) {
			case NOTIFY_ADD_DETAIL:
				try {
					Toast.makeText(mActivity, "提交成功", Toast.LENGTH_LONG).show();
					finish();
				} catch (Exception e) {
				}
				break;
			// The reply's "url" is stored for the report and also shown as a thumbnail in the
			// form.
			case MSG_FOR_UPLOAD_IMAGE:
				JSONObject imageJsonObject;
				try {
					imageJsonObject = new JSONObject((String) request.result);
					currentStrings.add(imageJsonObject.optString("url"));
					insertImageUrlToLBL(imageJsonObject.optString("url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	/**
	 * Shows a generic network error toast for any failed or unparsable reply, whatever its request
	 * id.
	 */
	private void responseError(Message msg) {
		HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) msg.obj;
		int reqId = request.requestId;
		Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Receives both result codes posted by HttpService. It hides the progress dialog before
	 * handling either, so the dialog never stays up after a reply.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// request failed
			case Constant.MSGCODE_HTTP_ERROR:
				dismissPd();
				responseError(msg);
				break;
			case Constant.MSGCODE_HTTP_RESPONSE:
				dismissPd();
				response(msg);
				break;
			}
		}
	};
	
	/**
	 * Makes each group act like a radio group. Every sibling but the clicked one is unchecked. A
	 * clicked RadioButton stays checked, so one choice remains on.
	 */
	private RadioButton.OnClickListener rb0listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(rb00.getId() != v.getId())
				rb00.setChecked(false);
			if(rb01.getId() != v.getId())       
				rb01.setChecked(false);
		}
	};
	/**
	 * Same pattern for the four-choice group.
	 */
	private RadioButton.OnClickListener rb1listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(rb10.getId() != v.getId())
				rb10.setChecked(false);
			if(rb11.getId() != v.getId())
				rb11.setChecked(false);
			if(rb12.getId() != v.getId())
				rb12.setChecked(false);
			if(rb13.getId() != v.getId())
				rb13.setChecked(false);
		}
	};
	
	private RadioButton.OnClickListener rb2listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(rb20.getId() != v.getId())
				rb20.setChecked(false);
			if(rb21.getId() != v.getId())
				rb21.setChecked(false);
			if(rb22.getId() != v.getId())
				rb22.setChecked(false);			
		}
	};
	
	private RadioButton.OnClickListener rb3listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(rb30.getId() != v.getId())
				rb30.setChecked(false);
			if(rb31.getId() != v.getId())
				rb31.setChecked(false);
			if(rb32.getId() != v.getId())
				rb32.setChecked(false);			
		}
	};

	/**
	 * Builds the list and the optional footer form, then calls initData. The form's thumbnails and
	 * upload replies need the objects initData creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mHttpService = HttpService.getInstance(mActivity);
		im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.base_list_layout);
		// The extra key is "id", but it carries the whole FollowUpArray, not an id.
		followUpArray = (FollowUpArray) getIntent().getSerializableExtra("id");
		listview = (ListView) findViewById(R.id.base_list);
		// The footer form is only added when reports remain due. For example, count 5 with 3
		// details gives left 2, so the form shows. With no FollowUpArray extra, the form always
		// shows and the list has no rows.
		if (followUpArray != null) {
			int left = followUpArray.count - followUpArray.followDetails.size();
			if (left > 0) {
				footView = LayoutInflater.from(mActivity).inflate(
						R.layout.activity_after_fu, null, false);
				initFootView();
				listview.addFooterView(footView);
			}
			// The adapter is backed by followDetails, so it only exists when followUpArray is
			// non-null. getView relies on that.
			if (adapter == null) {
				adapter = new FollowUpDetailsAdapter(mActivity,
						followUpArray.followDetails);
				listview.setAdapter(adapter);
			} else
				adapter.notifyDataSetChanged();
		} else {
			footView = LayoutInflater.from(mActivity).inflate(
					R.layout.activity_after_fu, null, false);
			initFootView();
			listview.addFooterView(footView);
			// Without a FollowUpArray the list gets no adapter, so only the footer form is shown.
			listview.setAdapter(null);
		}

		initData();
	}

	/**
	 * Looks up the form's views and sets its defaults. It wires the picker, photo and send
	 * buttons, and builds the progress dialog. It must run after footView is inflated, and the
	 * radio fields it fills are read by the listeners that initRadioButton attaches.
	 */
	private void initFootView() {
		titleTv = (TextView) footView.findViewById(R.id.titleTv);
		sendBtn = (TextView) footView.findViewById(R.id.sendBtn);
		descEt = (EditText) footView.findViewById(R.id.desc1_view);
		urineEt = (EditText) footView.findViewById(R.id.urineEt);
		lblAddMedicalAddImage = (LinearBreakedLayout) footView
				.findViewById(R.id.lbl_add_medical_add_image);
		ivAddMedicalAddImage = (ImageView) footView
				.findViewById(R.id.iv_add_medical_add_image);
		rb00 = (RadioButton) footView.findViewById(R.id.machineTime0);
		rb01 = (RadioButton) footView.findViewById(R.id.machineTime1);
		// The first button of each group starts checked, so every group has a value even if the
		// user touches nothing.
		rb00.setChecked(true);
		rb10 = (RadioButton) footView.findViewById(R.id.break0);
		rb11 = (RadioButton) footView.findViewById(R.id.break1);
		rb12 = (RadioButton) footView.findViewById(R.id.break2);
		rb13 = (RadioButton) footView.findViewById(R.id.break3);
		rb10.setChecked(true);
		rb20 = (RadioButton) footView.findViewById(R.id.food0);
		rb21 = (RadioButton) footView.findViewById(R.id.food1);
		rb22 = (RadioButton) footView.findViewById(R.id.food2);
		rb20.setChecked(true);
		rb30 = (RadioButton) footView.findViewById(R.id.change0);
		rb31 = (RadioButton) footView.findViewById(R.id.change1);
		rb32 = (RadioButton) footView.findViewById(R.id.change2);
		rb30.setChecked(true);

		highPressureTv = (TextView) footView
				.findViewById(R.id.tv_add_high_persure_choose);
		lowPressureTv = (TextView) footView
				.findViewById(R.id.tv_add_low_persure_choose);
		bloodTv = (TextView) footView
				.findViewById(R.id.tv_add_blood_choose);
		tempatureTv = (TextView) footView
				.findViewById(R.id.tv_add_temperature_choose);
		woundTv = (TextView) footView
				.findViewById(R.id.tv_add_wound_choose);
		// Numbers the new report after the earlier ones. For example, 2 earlier details give
		// "报告3", and no FollowUpArray gives "报告1".
		titleTv.setText("报告" + (followUpArray == null ? 1
				: followUpArray.followDetails.size() + 1));
		// Each picker is started for a result. onActivityResult stores the returned value and
		// shows it on this same TextView.
		woundTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent();
				mIntent.setClass(mActivity, ActivityChooseWound.class);
				startActivityForResult(mIntent, REQUEST_CODE_WOUND);

			}
		});
		highPressureTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent();
				mIntent.setClass(mActivity, ActivityChoosePressure.class);
				startActivityForResult(mIntent, REQUEST_CODE_HIGH_PRESSURE);

			}
		});
		lowPressureTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent();
				mIntent.setClass(mActivity, ActivityChoosePressure.class);
				startActivityForResult(mIntent, REQUEST_CODE_LOW_PRESSURE);

			}
		});
		bloodTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent();
				mIntent.setClass(mActivity, ActivityChooseBlood.class);
				startActivityForResult(mIntent, REQUEST_CODE_BLOOD);

			}
		});
		tempatureTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent();
				mIntent.setClass(mActivity, ActivityChooseTemperature.class);
				startActivityForResult(mIntent, REQUEST_CODE_TEMPATURE);

			}
		});
		ivAddMedicalAddImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏输入法
				im.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// New thumbnails are inserted before the last two children of the layout. With
				// those two fixed children, 10 children means the 8 images the toast allows.
				if (lblAddMedicalAddImage != null
						&& lblAddMedicalAddImage.getChildCount() >= 10) {
					Toast.makeText(mActivity, "最多添加8张", Toast.LENGTH_SHORT)
							.show();
				} else {
					final BkPopWindow bkPopWindow = new BkPopWindow(mActivity);

					final HeadViewPop sharePopWindow = new HeadViewPop(
							mActivity);

					if (bkPopWindow != null && !bkPopWindow.isShowing()) {
						bkPopWindow.showAtLocation(
								(View) findViewById(R.id.sv_content), Gravity.BOTTOM,
								0, 0);
					}
					if (sharePopWindow != null && !sharePopWindow.isShowing()) {
						sharePopWindow.showAtLocation(
								(View) findViewById(R.id.sv_content), Gravity.BOTTOM,
								0, 0);
					}
					// The two pop-ups are shown together, and dismissing either one also dismisses
					// the other.
					bkPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							if (sharePopWindow != null
									&& sharePopWindow.isShowing())
								sharePopWindow.dismiss();
						}
					});
					sharePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							if (bkPopWindow != null && bkPopWindow.isShowing())
								bkPopWindow.dismiss();

						}
					});
					sharePopWindow.setCancelCallBack(new HeadViewPop.CancelCallBack() {
						@Override
						public void takePhoto() {
							startCaptureImage();
						}

						@Override
						public void takeAlbum() {
							startChooseImage();
						}

						@Override
						public void cancel() {
						}
					});

				}
			}
		});
		// Maps each group's checked button to the text label sent to the server. Medicine is true
		// only when rb00 is checked. Picker fields never chosen go as null, and with no
		// FollowUpArray the follow-up id is 0.
		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean medicine = false;
				String woundStatus = null;
				String diet = null;
				String symptom = null;
				if (rb00.isChecked())
					medicine = true;
				if (rb10.isChecked())
					woundStatus = "无伤口";
				else if (rb11.isChecked())
					woundStatus = "未见好转";
				else if (rb12.isChecked())
					woundStatus = "愈合中";
				else if (rb13.isChecked())
					woundStatus = "基本愈合";
				if (rb20.isChecked())
					diet = "少量清淡";
				else if (rb21.isChecked())
					diet = "正常饮食";
				else if (rb22.isChecked())
					diet = "较多";
				if (rb30.isChecked())
					symptom = "减轻";
				else if (rb31.isChecked())
					symptom = "无变化";
				else if (rb32.isChecked())
					symptom = "加重";
				// The reply arrives in mHandler with request id NOTIFY_ADD_DETAIL. On success,
				// response() shows a toast and finishes the activity.
				mHttpService.addFollowUpDetail(mHandler, NOTIFY_ADD_DETAIL,
						followUpArray == null ? 0 : followUpArray.id, medicine, woundStatus, wound, diet,
						symptom, descEt.getEditableText().toString(),
						tempature, blood, highPressure, lowPressure, urineEt
								.getEditableText().toString(), currentStrings);

			}
		});
		// Shown only while an image upload runs; mHandler dismisses it when the reply arrives.
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage("请稍候...");
		initRadioButton();
	}

	/**
	 * Lists earlier reports. Each row shows the doctor from followUpArray, which is the same for
	 * every row, and the report number with its time.
	 */
	class FollowUpDetailsAdapter extends ArrayAdapter<FollowDetail> {
		private LayoutInflater layoutInflater; // 布局装载器对象
		private Context mContext;

		public FollowUpDetailsAdapter(Context context, List<FollowDetail> info) {
			super(context, 0, info);
			this.mContext = context;
			layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // 初始化布局装载器，用于对布局控件动态的载入
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are recycled. A new row gets its ViewHolder stored as a tag, and a reused row
			// reads it back instead of searching again.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.item_followdetail_list, null);
				viewHolder.nameTv = (TextView) convertView
						.findViewById(R.id.nameTv);
				viewHolder.hospitalTv = (TextView) convertView
						.findViewById(R.id.hospitalTv);
				viewHolder.descTv = (TextView) convertView
						.findViewById(R.id.descTv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final FollowDetail info = getItem(position);
			viewHolder.nameTv.setText(followUpArray.docotr.getNick());
			viewHolder.hospitalTv.setText(followUpArray.docotr.getHospital());
			// Report numbers start at 1, so position 0 shows "报告1".
			viewHolder.descTv.setText("报告" + (position + 1) + ":"
					+ getItem(position).ctime);
			// The listener is set again on every bind, so a recycled row opens the detail it now
			// shows.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mActivity, ActivityHospitalDetail.class);
					intent.putExtra("info", info);
					mContext.startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView nameTv;
			public TextView hospitalTv;
			public TextView descTv;
		}

	}

	/**
	 * Creates the Volley queue and image loader for the thumbnails, and the URL list used by
	 * uploads. onDestroy stops this queue.
	 */
	public void initData() {
		setTitle("出院后观察随访");
		currentStrings = new ArrayList<String>();
		mQueue = Volley.newRequestQueue(mActivity);
		imageCache = ImageCache.getInstance();
		imageLoader = new ImageLoader(mQueue, imageCache);
	}

	/**
	 * Handles two kinds of result. The five picker codes store a returned string extra and label
	 * the matching TextView. Codes 101 and 102 bring an album or camera image to upload. Any
	 * result that is not RESULT_OK is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOW_PRESSURE) {
			// Both pressure pickers return their value under the same extra key.
			lowPressure = data.getStringExtra("perssure");
			lowPressureTv.setText("血压低值：" + lowPressure);
		} else if (resultCode == RESULT_OK
				&& requestCode == REQUEST_CODE_HIGH_PRESSURE) {
			highPressure = data.getStringExtra("perssure");
			highPressureTv.setText("血压高值：" + highPressure);
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_BLOOD) {
			blood = data.getStringExtra("blood");
			bloodTv.setText("血糖：" + blood);
		} else if (resultCode == RESULT_OK
				&& requestCode == REQUEST_CODE_TEMPATURE) {
			tempature = data.getStringExtra("tempature");
			tempatureTv.setText("温度：" + tempature);
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_WOUND) {
			wound = data.getStringExtra("wound");
			woundTv.setText("疼痛度：" + wound);
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// image chosen from the album
			case 101:
				String picPath = null;
				picPath = getRealPathFromURI(data.getData());
				// The first decode only reads the dimensions into pre, without loading pixels.
				BitmapFactory.Options pre = new BitmapFactory.Options();
				pre.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picPath, pre);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 keeps 2 bytes per pixel instead of the 4 of ARGB_8888.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// Halves each side when either exceeds 2560. For example, 3000x2000 decodes as
				// 1500x1000.
				if (pre.outHeight > 2560
						|| pre.outWidth > 2560)
					options.inSampleSize = 2;
				// On API 11 and below, an image larger than 2300 on both sides is also halved.
				if (Build.VERSION.SDK_INT <= 11
						&& pre.outHeight > 2300
						&& pre.outWidth > 2300) {
					options.inSampleSize = 2;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(picPath, options);
				// A path that cannot be decoded ends the case without an upload or progress
				// dialog.
				if (bitmap == null) break;
				showPd();
				mHttpService
						.uploadImg(
								mHandler,
								MSG_FOR_UPLOAD_IMAGE,
								Base64.encodeToString(getDataFromBitmap(bitmap),
										false), "image/jpeg");
				break;
			// image taken with the camera
			case 102:
				System.out.println("CAPTURE_IMAGE");
				// The camera wrote to this fixed path, given through EXTRA_OUTPUT in
				// startCaptureImage. The photo is used only if storage is mounted and the file
				// exists.
				File file = new File(getHeadNameForCaptureImage());
				if (ActivityAfterFU.isSDCardMounted() && file.exists()) {
					BitmapFactory.Options pre1 = new BitmapFactory.Options();
					pre1.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), pre1);
					BitmapFactory.Options options1 = new BitmapFactory.Options();
					options1.inPreferredConfig = Bitmap.Config.RGB_565;
					if (pre1.outHeight > 2560
							|| pre1.outWidth > 2560)
						options1.inSampleSize = 2;
					if (Build.VERSION.SDK_INT <= 11
							&& (pre1.outHeight > 2300
									&& pre1.outWidth > 2300)) {
						options1.inSampleSize = 2;
					}
					Bitmap bitmap1 = BitmapFactory.decodeFile(
							file.getAbsolutePath(), options1);
					showPd();
					mHttpService.uploadImg(
							mHandler,
							MSG_FOR_UPLOAD_IMAGE,
							Base64.encodeToString(getDataFromBitmap(bitmap1),
									false), "image/jpeg");
				}
				break;
			}
		}
	}

	private void startChooseImage() {
		Intent intentChooseImage = new Intent();
		intentChooseImage.setAction(Intent.ACTION_PICK);
		intentChooseImage.setType("image/*");
		intentChooseImage.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intentChooseImage, 101);
	}

	/**
	 * Starts the camera as request 102. When storage is mounted, the camera is told to write to
	 * the fixed capture path.
	 */
	private void startCaptureImage() {
		Intent intentCaptureImage = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		if (isSDCardMounted()) {
			File imageFile = new File(getHeadNameForCaptureImage());
			// Deleting an older file means the exists check in case 102 only passes for a file
			// written after this launch.
			if (imageFile.exists()) {
				imageFile.delete();
			}
			Uri imageUri = Uri.fromFile(imageFile);
			intentCaptureImage.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}
		try {
			// If no activity can take the intent, the failure is caught and a toast reports that
			// the camera could not open.
			startActivityForResult(intentCaptureImage, 102);
		} catch (Exception e) {
			Toast.makeText(ActivityAfterFU.this, "打开相机失败", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * True only when external storage is in the mounted read-write state.
	 */
	public static boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	private String getHeadNameForCaptureImage() {
		return HaoYiShengConstant.IMG_HEAD_PICTURE_CAMERA + "/" + "HeadPicture.jpg";
	}

	/**
	 * Resolves a picked image's URI to a file path by one of three routes. An image document URI
	 * on API 19+ is looked up by id in MediaStore. A file URI uses its scheme-specific part. Any
	 * other URI has its DATA column queried directly. The document route returns null when no
	 * MediaStore row matches.
	 */
	@SuppressLint("NewApi")
	private String getRealPathFromURI(Uri contentUri) {
		System.out.println(contentUri);
		String filePath = null;
		if (Build.VERSION.SDK_INT >= 19
				&& DocumentsContract.isDocumentUri(mActivity, contentUri)
				&& DocumentsContract.getDocumentId(contentUri).startsWith("image:")) {
			// Image document ids have the form "image:id", e.g. "image:42" yields "42". That value is
			// then looked up as a MediaStore _ID.
			String wholeID = DocumentsContract.getDocumentId(contentUri);

			String id = wholeID.split(":")[1];
			String[] column = { MediaStore.Images.Media.DATA };
			String sel = MediaStore.Images.Media._ID + "=?";
			Cursor cursor = mActivity.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
					new String[] { id }, null);
			int columnIndex = cursor.getColumnIndex(column[0]);
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
		} else {
			if (contentUri.getScheme().equals("file")) {
				filePath = contentUri.getSchemeSpecificPart();
			} else {
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = mActivity.getContentResolver().query(
						contentUri, projection, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				filePath = cursor.getString(column_index);
				cursor.close();
			}
		}
		return filePath;
	}

	/**
	 * Scales the image so its longer side is at most 720, then compresses it as JPEG. The quality
	 * is lowered until the data is at most 256 KB (262144 bytes) or the quality reaches 0.
	 */
	private byte[] getDataFromBitmap(Bitmap bitmap) {
		Bitmap child;
		// An image under 720 on both sides is copied at its own size.
		if (bitmap.getWidth() < 720 && bitmap.getHeight() < 720) {
			child = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
					bitmap.getHeight(), true);
		} else {
			// Landscape images get width 720 with the height scaled by the same factor, e.g.
			// 1500x1000 becomes 720x480. Square and portrait images get height 720, e.g. 800x800
			// becomes 720x720.
			if (((float) bitmap.getWidth()) / ((float) bitmap.getHeight()) > 1) {
				child = Bitmap
						.createScaledBitmap(
								bitmap,
								720,
								(int) ((float) 720
										* (float) bitmap.getHeight() / (float) bitmap
										.getWidth()), true);
			} else {
				child = Bitmap.createScaledBitmap(bitmap, (int) ((float) 720
						* (float) bitmap.getWidth() / (float) bitmap
						.getHeight()), 720, true);
			}
		}
		System.out.println(child.getWidth() + "x" + child.getHeight());
		// Quality steps are 100, 90 … 10, then 9, 8 … 0. The loop stops at 0, so the last result
		// is returned even if it is still over the limit.
		int qu = 100;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		child.compress(Bitmap.CompressFormat.JPEG, qu, os);
		System.out.println(os.toByteArray().length);
		// lower the JPEG quality until the data fits in 256 KB
		while (os.toByteArray().length > 256 * 1024 && qu > 0) {
			if (qu > 10) {
				qu -= 10;
			} else {
				qu -= 1;
			}
			System.out.println(qu);
			os = new ByteArrayOutputStream();
			child.compress(Bitmap.CompressFormat.JPEG, qu, os);
		}
		byte[] data = os.toByteArray();
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Adds a 70dp thumbnail for an uploaded image before the layout's last two children. The
	 * thumbnail loads the URL with a suffix appended, and a tap opens the plain URL.
	 */
	private void insertImageUrlToLBL(final String url) {
		if (lblAddMedicalAddImage != null) {
			NetworkImageView imageView = new NetworkImageView(mActivity);
			imageView.setLayoutParams(new LinearBreakedLayout.LayoutParams(DeviceUtil
					.convertDipToPx(mActivity, 70), DeviceUtil.convertDipToPx(
					mActivity, 70)));
			imageView.setImageUrl(url + "@128w_128h.jpg", imageLoader);
			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ShowBigImageCommon.launchForShowPicOnly(mActivity, url);
				}
			});
			lblAddMedicalAddImage.addView(imageView,
					lblAddMedicalAddImage.getChildCount() - 2);
		}
	}

	/**
	 * Both dialog helpers check the current state first, so repeated calls do nothing extra.
	 */
	private void showPd() {
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
	}

	private void dismissPd() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
	/**
	 * Links each button to its group's listener; groups 1, 2 and 3 use the same pattern as group
	 * 0.
	 */
	private void initRadioButton(){
		rb00.setOnClickListener(rb0listener);
		rb01.setOnClickListener(rb0listener);
		rb10.setOnClickListener(rb1listener);
		rb11.setOnClickListener(rb1listener);
		rb12.setOnClickListener(rb1listener);
		rb13.setOnClickListener(rb1listener);
		rb20.setOnClickListener(rb2listener);
		rb21.setOnClickListener(rb2listener);
		rb22.setOnClickListener(rb2listener);
		rb30.setOnClickListener(rb3listener);
		rb31.setOnClickListener(rb3listener);
		rb32.setOnClickListener(rb3listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue created in initData, so no more thumbnail requests are handled
		// after the activity is gone.
		mQueue.stop();
	}
}
