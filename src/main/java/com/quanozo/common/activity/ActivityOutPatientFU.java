/*
 * Screen that lists the follow-up reports already recorded for a record passed in the launching
 * Intent. When fewer reports exist than the record's count, or no record was passed, it also
 * appends a footer form for adding the next report. The form gathers values from chooser screens
 * started for result, two radio groups, free text and uploaded images. Each picked or captured
 * image is downscaled, JPEG-compressed, Base64-encoded and uploaded, and the returned URL is kept
 * and shown as a thumbnail. Uploads and the final submission both go through HttpService and reply
 * through mHandler, which routes each reply by request id in response.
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
import android.graphics.BitmapFactory.Options;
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

/**
 * Serves as its own click listener only for the send button; onClick ignores every other view id.
 */
public class ActivityOutPatientFU extends ActivityBase implements
		OnClickListener {
	/**
	 * Inflated form added as a list footer. When the record is already full it is never inflated,
	 * and every form widget field below stays null.
	 */
	private View footView;
	private FollowUpDetailsAdapter adapter;
	private Activity mActivity;
	private ListView listview;
	private HttpService mHttpService;
	private TextView titleTv, lowPressureTv, highPressureTv, bloodTv,
			tempatureTv, sendBtn;
	private EditText descEt;
	private ImageView ivAddMedicalAddImage;
	private LinearBreakedLayout lblAddMedicalAddImage;
	private RadioButton rb00, rb01, rb10, rb11, rb12;
	private InputMethodManager im;
	private String lowPressure, highPressure, blood, tempature;
	private ProgressDialog pd;
	private RequestQueue mQueue;
	private ImageLoader.ImageCache imageCache;
	private ImageLoader imageLoader;
	/**
	 * URLs returned by successful image uploads, in upload order, sent with the report on submit.
	 * initData creates it after initFootView, before any upload can start.
	 */
	private ArrayList<String> currentStrings;
	/**
	 * followUpArray is read from the extra "id". When it is null the submit sends 0 as the record
	 * id.
	 */
	private FollowUpArray followUpArray, curFollowUpArray;

	/**
	 * Request codes for the four chooser screens. onActivityResult matches on them, so they must
	 * stay distinct from each other and from the image codes 101 and 102.
	 */
	private final static int REQUEST_CODE_LOW_PRESSURE = 1 << 12 | 1 << 8 | 1 << 4
			| 1;
	private final static int REQUEST_CODE_HIGH_PRESSURE = 1<<13|1<<9|1<<5|1<<1;
	private final static int REQUEST_CODE_BLOOD = 3<<12|3<<8|3<<4|3;
	private final static int REQUEST_CODE_TEMPATURE = 1<<14|1<<10|1<<6|1<<2;
	/**
	 * Ids passed to HttpService and read back from QueuedRequest.requestId; response switches on
	 * them, so the two must differ.
	 */
	private final static int NOTIFY_ADD_DETAIL = 1;
	private final static int MSG_FOR_UPLOAD_IMAGE = 1 << 12 | 1 << 8 | 1 << 5
			| 1 << 1;
	/**
	 * The handler is bound to the looper of the thread that constructs the activity. It closes the
	 * progress dialog before handling either outcome, so a request started after showPd leaves no
	 * dialog behind.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Constant.MSGCODE_HTTP_ERROR:
				dismissPd();
				responseError(msg);
				break;
			case Constant.MSGCODE_HTTP_RESPONSE:
				dismissPd();
				response(msg);
				break;
			}
		};
	};

	/**
	 * The request id picks the branch. A nonzero status_code is shown as a short toast
	 * and only the send listener is restored.
	 */
	private void response(Message message) {
		// The raw result must be a JSON string; a parse failure is treated the same as a network
		// error.
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		JSONObject json = null;
		try {
			json = new JSONObject((String) queuedRequest.result);
		} catch (JSONException e) {
			e.printStackTrace();
			responseError(message);
			return;
		}
		if (json.optInt("status_code") != 0) {
			Toast.makeText(mActivity, json.optString("status_message"), Toast.LENGTH_SHORT)
					.show();
			sendBtn.setOnClickListener(this);
		} else
			switch (id) {
			case NOTIFY_ADD_DETAIL:
				sendBtn.setOnClickListener(this);
				try {
					Toast.makeText(mActivity, "提交成功", Toast.LENGTH_LONG).show();
					finish();
				} catch (Exception e) {
				}
				break;
			case MSG_FOR_UPLOAD_IMAGE:
				try {
					// The result is parsed again to read the image's url. It is appended to
					// currentStrings before the thumbnail is added, so the URL list and the
					// thumbnails keep the same order.
					JSONObject imageJsonObject = new JSONObject(
							(String) queuedRequest.result);
					currentStrings.add(imageJsonObject.optString("url"));
					insertImageUrlToLBL(imageJsonObject.optString("url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
			}
	}

	/**
	 * Reattaches the send listener that onClick removes during a submission, so the user can
	 * retry. It also runs for failed image uploads, where the listener is already attached.
	 */
	private void responseError(Message message) {
		sendBtn.setOnClickListener(this);
		Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mHttpService = HttpService.getInstance(mActivity);
		im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		// The footer is added before setAdapter, because older ListView versions reject
		// addFooterView once an adapter is set.
		setContentView(R.layout.base_list_layout);
		followUpArray = (FollowUpArray) getIntent().getSerializableExtra("id");
		listview = (ListView) findViewById(R.id.base_list);
		if (followUpArray != null) {
			// left is how many reports may still be added. For example, count 3 with 2 details
			// gives 1 and shows the form, while 3 of 3 gives 0 and shows only the list.
			int left = followUpArray.count - followUpArray.followDetails.size();
			if (left > 0) {
				footView = LayoutInflater.from(mActivity).inflate(
						R.layout.activity_outpatient_fu, null, false);
				initFootView();
				listview.addFooterView(footView);
			}
			if (adapter == null) {
				adapter = new FollowUpDetailsAdapter(mActivity,
						followUpArray.followDetails);
				listview.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

		} else {
			// With no record there is nothing to list, so the form is shown alone over a null
			// adapter.
			footView = LayoutInflater.from(mActivity).inflate(
					R.layout.activity_outpatient_fu, null, false);
			initFootView();
			listview.addFooterView(footView);
			listview.setAdapter(null);
		}
		// Runs after the footer is built and creates the URL list and image loader that later
		// callbacks use.
		initData();

	}

	/**
	 * Needs footView already inflated. It binds the form widgets, wires each one to its chooser or
	 * action, and selects the first option in each radio group.
	 */
	private void initFootView() {
		titleTv = (TextView)footView.findViewById(R.id.titleTv);
		sendBtn = (TextView) footView.findViewById(R.id.sendBtn);
		descEt = (EditText) footView.findViewById(R.id.desc1_view);
		lblAddMedicalAddImage = (LinearBreakedLayout) footView
				.findViewById(R.id.lbl_add_medical_add_image);
		ivAddMedicalAddImage = (ImageView) footView
				.findViewById(R.id.iv_add_medical_add_image);
		rb00 = (RadioButton) footView.findViewById(R.id.machineTime0);
		rb01 = (RadioButton) footView.findViewById(R.id.machineTime1);
		rb00.setChecked(true);
		rb10 = (RadioButton) footView.findViewById(R.id.change0);
		rb11 = (RadioButton) footView.findViewById(R.id.change1);
		rb12 = (RadioButton) footView.findViewById(R.id.change2);
		rb10.setChecked(true);
		highPressureTv = (TextView) footView.findViewById(R.id.tv_add_high_persure_choose);
		lowPressureTv = (TextView) footView.findViewById(R.id.tv_add_low_persure_choose);
		bloodTv = (TextView) footView.findViewById(R.id.tv_add_blood_choose);
		tempatureTv = (TextView) footView.findViewById(R.id.tv_add_temperature_choose);
		// The new report is numbered one past the existing details; two recorded details give 报告3.
		titleTv.setText("报告"+(followUpArray == null ? 1 : followUpArray.followDetails.size()+1));
		
		// Each value field opens a chooser for result, and the reply reaches onActivityResult
		// under the code used here. High and low pressure share one chooser and differ only by
		// request code.
		highPressureTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ActivityChoosePressure.class);
				startActivityForResult(intent, REQUEST_CODE_HIGH_PRESSURE);
			}
		});
		lowPressureTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ActivityChoosePressure.class);
				startActivityForResult(intent, REQUEST_CODE_LOW_PRESSURE);
			}
		});
		bloodTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ActivityChooseBlood.class);
				startActivityForResult(intent, REQUEST_CODE_BLOOD);
			}
		});
		tempatureTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ActivityChooseTemperature.class);
				startActivityForResult(intent, REQUEST_CODE_TEMPATURE);
			}
		});
		// Hides the keyboard and, below the image limit, shows two popups together at the bottom:
		// a backdrop and the photo-source menu.
		ivAddMedicalAddImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				im.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// insertImageUrlToLBL keeps two fixed children after the thumbnails, so 10
				// children means 8 uploaded images.
				if (lblAddMedicalAddImage != null
						&& lblAddMedicalAddImage.getChildCount() >= 10) {
					Toast.makeText(mActivity, "最多添加8张", Toast.LENGTH_SHORT)
							.show();
				} else {
					final BkPopWindow bkPopWindow = new BkPopWindow(mActivity);
					final HeadViewPop sharePopWindow = new HeadViewPop(mActivity);
					if (bkPopWindow != null && !bkPopWindow.isShowing()) {
						bkPopWindow.showAtLocation(
								(View) findViewById(R.id.sv_content),
								Gravity.BOTTOM, 0, 0);
					}
					if (sharePopWindow != null && !sharePopWindow.isShowing()) {
						sharePopWindow.showAtLocation(
								(View) findViewById(R.id.sv_content),
								Gravity.BOTTOM, 0, 0);
					}
					// Each popup dismisses the other when it closes, so closing either one removes
					// both.
					bkPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							if (sharePopWindow != null && sharePopWindow.isShowing()) {
								sharePopWindow.dismiss();
							}
						}
					});
					sharePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							if (bkPopWindow != null && bkPopWindow.isShowing()) {
								bkPopWindow.dismiss();
							}
						}
					});
					// The menu's camera and album choices start requests 102 and 101; cancel adds
					// no extra action.
					sharePopWindow
							.setCancelCallBack(new HeadViewPop.CancelCallBack() {

								@Override
								public void cancel() {
								}

								@Override
								public void takePhoto() {
									startCaptureImage();
								}

								@Override
								public void takeAlbum() {
									startChooseImage();
								}
							});

				}
			}
		});
		sendBtn.setOnClickListener(this);
		// One indeterminate dialog covers both uploads and submission. No cancel listener is set,
		// so cancelling it only hides it.
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage("请稍候...");
		initRadioButton();
	}

	/**
	 * Sets the title and creates the activity's own Volley queue and thumbnail loader; onDestroy
	 * stops the queue.
	 */
	public void initData() {
		setTitle("门诊后观察随访");
		currentStrings = new ArrayList<String>();
		mQueue = Volley.newRequestQueue(mActivity);
		imageCache = ImageCache.getInstance();
		imageLoader = new ImageLoader(mQueue, imageCache);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each chooser returns its value under its own extra key, and both pressure fields use
		// "perssure". The value is kept for submission and shown in its field.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_LOW_PRESSURE) {
			lowPressure = data.getStringExtra("perssure");
			lowPressureTv.setText("血压低值：" + lowPressure);
		} 
		else if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_HIGH_PRESSURE) {
			highPressure = data.getStringExtra("perssure");
			highPressureTv.setText("血压高值：" + highPressure);
		} 
		else if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_BLOOD) {
			blood = data.getStringExtra("blood");
			bloodTv.setText("血糖：" + blood);
		} 
		else if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_TEMPATURE) {
			tempature = data.getStringExtra("tempature");
			tempatureTv.setText("温度：" + tempature);
		} 
		else {
			// The remaining OK results are image sources: 101 from the picker and 102 from the
			// camera.
			if (resultCode == Activity.RESULT_OK) {
				Bitmap bitmap;
				switch (requestCode) {
				case 101:
					String picPath = getRealPathFromURI(data.getData());
					// A bounds-only decode reads the size without allocating pixels. The real
					// decode then uses RGB_565 and halves each side when either side exceeds 2560,
					// so 3000x2000 decodes to 1500x1000.
					Options pre = new Options();
					pre.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(picPath, pre);
					Options options = new Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					if (pre.outHeight > 2560 || pre.outWidth > 2560) {
						options.inSampleSize = 2;
					}
					// On API 11 and below this adds one more halving case: both sides between 2301
					// and 2560, for example 2400x2400 becoming 1200x1200.
					if (Build.VERSION.SDK_INT <= 11) {
						if (pre.outHeight > 2300 && pre.outWidth > 2300) {
							options.inSampleSize = 2;
						}
					}
					bitmap = BitmapFactory.decodeFile(picPath, options);
					// If the decode returns null, the upload is skipped and no dialog is shown.
					if (bitmap == null) break;
					showPd();
					// The bitmap is shrunk and compressed by getDataFromBitmap, then
					// Base64-encoded and uploaded. The reply arrives as MSG_FOR_UPLOAD_IMAGE.
					mHttpService.uploadImg(mHandler,
							MSG_FOR_UPLOAD_IMAGE, Base64.encodeToString(
									getDataFromBitmap(bitmap), false),
									"image/jpeg");
					break;
				case 102:
					System.out.println("CAPTURE_IMAGE");
					// The camera wrote to the fixed path given in startCaptureImage, so the photo
					// is read from that file rather than from data.
					File file = new File(
							getHeadNameForCaptureImage());
					if (isSDCardMounted()) {
						if (file.exists()) {
							Options pre1 = new Options();
							pre1.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(
									file.getAbsolutePath(), pre1);
							Options options1 = new Options();
							options1.inPreferredConfig = Bitmap.Config.RGB_565;
							if (pre1.outHeight > 2560
									|| pre1.outWidth > 2560) {
								options1.inSampleSize = 2;
							}
							if (Build.VERSION.SDK_INT <= 11) {
								if (pre1.outHeight > 2300 && pre1.outWidth > 2300) {
									options1.inSampleSize = 2;
								}
							}
							bitmap = BitmapFactory.decodeFile(
									file.getAbsolutePath(), options1);
							showPd();
							mHttpService.uploadImg(
									mHandler, MSG_FOR_UPLOAD_IMAGE,
									Base64.encodeToString(
											getDataFromBitmap(bitmap),
											false), "image/jpeg");
						}
					}

					break;
				default:
					break;
				}
			}
		}

	}

	private void startChooseImage() {
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		/* 取得相片后返回本画面 */
		startActivityForResult(intent, 101);
	}

	/**
	 * Deletes any earlier capture at the fixed path and passes that path as EXTRA_OUTPUT so the
	 * camera writes the photo there. Without mounted storage, no output path is given. If no
	 * camera app can be started, a toast is shown instead.
	 */
	private void startCaptureImage() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (isSDCardMounted()) {
			File file = new File(getHeadNameForCaptureImage());
			if (file.exists())
				file.delete();
			Uri uri = Uri.fromFile(file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		}
		try {
			startActivityForResult(intent,
					102);
		} catch (Exception e) {
			Toast.makeText(this, "打开相机失败", Toast.LENGTH_LONG).show();
		}
	}

	public static boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Writing and reading a capture use this same path, so each new photo replaces the previous
	 * one.
	 */
	private String getHeadNameForCaptureImage() {
		return HaoYiShengConstant.IMG_HEAD_PICTURE_CAMERA + "/" + "HeadPicture.jpg";
	}

	@SuppressLint("NewApi")
	private String getRealPathFromURI(Uri contentUri) {
		System.out.println(contentUri);
		String filePath = null;
		if (Build.VERSION.SDK_INT >= 19
				&& DocumentsContract.isDocumentUri(mActivity, contentUri)
				&& DocumentsContract.getDocumentId(contentUri).startsWith("image:")) {
			// Image document ids have the form "image:id", e.g. "image:42" gives "42". That value is
			// matched against the MediaStore _ID. If no row matches, null is returned.
			String wholeID = DocumentsContract.getDocumentId(contentUri);
			String id = wholeID.split(":")[1];
			String[] column = { MediaStore.Images.Media.DATA };
			String sel = MediaStore.Images.Media._ID + "=?";
			Cursor cursor = mActivity
					.getContentResolver()
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							column, sel, new String[] { id }, null);
			int columnIndex = cursor.getColumnIndex(column[0]);
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
		} else if (contentUri.getScheme().equals("file")) {
			// For a file URI, the scheme-specific part is the decoded text after "file:".
			filePath = contentUri.getSchemeSpecificPart();
		} else {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = mActivity.getContentResolver().query(contentUri,
					projection, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filePath = cursor.getString(column_index);
			cursor.close();
		}
		return filePath;
	}

	/**
	 * Scales the bitmap so its longer side is at most 720, then encodes it as JPEG. Quality is
	 * lowered step by step until the bytes fit in 256 KB or quality reaches 0.
	 */
	private byte[] getDataFromBitmap(Bitmap bitmap) {
		Bitmap newbitmap;
		// A bitmap under 720 on both sides keeps its size as a copy. Otherwise the longer side
		// becomes 720 and the other keeps the aspect ratio: 1440x960 becomes 720x480, and 960x1440
		// or 720x720 goes to the else branch, giving 480x720 and 720x720.
		if (bitmap.getWidth() < 720 && bitmap.getHeight() < 720) {
			newbitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
					bitmap.getHeight(), true);
		} else {
			if ((float) bitmap.getWidth() / bitmap.getHeight() > 1) {
				newbitmap = Bitmap
						.createScaledBitmap(bitmap,
								720,
								(int) (bitmap.getHeight() * 720.0f / bitmap
										.getWidth()), true);
			} else {
				newbitmap = Bitmap.createScaledBitmap(bitmap,
						(int) (bitmap.getWidth() * 720.0f / bitmap.getHeight()),
						720, true);
			}
		}
		System.out.println(newbitmap.getWidth() + "x" + newbitmap.getHeight());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int qu = 100;
		newbitmap.compress(Bitmap.CompressFormat.JPEG, qu, os);
		System.out.println(os.toByteArray().length);
		// Quality falls by 10 while above 10, then by 1: 90, 80, … 10, 9, … 0. That is at most 19
		// re-encodes, and the loop stops at 0 even if the data is still over 256 KB.
		while (os.toByteArray().length > 256 * 1024 && qu > 0) {
			if (qu > 10)
				qu -= 10;
			else
				qu--;
			System.out.println(qu);
			os = new ByteArrayOutputStream();
			newbitmap.compress(Bitmap.CompressFormat.JPEG, qu, os);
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
	 * The isShowing guard makes repeated calls harmless, as it does in dismissPd.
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
	 * Splits the buttons into two groups by listener. rb00 and rb01 set medicine_normal, and rb10
	 * to rb12 set the symptom status read in onClick.
	 */
	private void initRadioButton() {
		rb00.setOnClickListener(rb0listener);
		rb01.setOnClickListener(rb0listener);
		rb10.setOnClickListener(rb1listener);
		rb11.setOnClickListener(rb1listener);
		rb12.setOnClickListener(rb1listener);
	}

	/**
	 * A clicked RadioButton stays checked, and this unchecks the rest of its group. Together with
	 * the defaults from initFootView, exactly one button per group stays checked.
	 */
	private OnClickListener rb0listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (rb00.getId() != v.getId()) {
				rb00.setChecked(false);
			}
			if (rb01.getId() != v.getId()) {
				rb01.setChecked(false);
			}
		}
	};
	private OnClickListener rb1listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (rb10.getId() != v.getId()) {
				rb10.setChecked(false);
			}
			if (rb11.getId() != v.getId()) {
				rb11.setChecked(false);
			}
			if (rb12.getId() != v.getId()) {
				rb12.setChecked(false);
			}
		}
	};

	/**
	 * Adds a 70dp thumbnail just before the last two children of the image row, keeping those
	 * fixed views at the end. The thumbnail requests the URL with a suffix appended, while a tap
	 * opens the plain URL.
	 */
	private void insertImageUrlToLBL(final String url) {
		if (lblAddMedicalAddImage != null) {
			NetworkImageView image = new NetworkImageView(mActivity);
			LinearBreakedLayout.LayoutParams lp = new LinearBreakedLayout.LayoutParams(
					DeviceUtil.convertDipToPx(mActivity, 70),
					DeviceUtil.convertDipToPx(mActivity, 70));
			image.setLayoutParams(lp);
			image.setImageUrl(url + "@128w_128h.jpg", imageLoader);
			image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowBigImageCommon.launchForShowPicOnly(mActivity, url);
				}
			});
			lblAddMedicalAddImage.addView(image,
					lblAddMedicalAddImage.getChildCount() - 2);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendBtn:
			boolean medicine_normal;
			if (rb00.isChecked()) {
				medicine_normal = true;
			} else {
				medicine_normal = false;
			}
			String symptom_status = null;
			if (rb10.isChecked()) {
				symptom_status = "减轻";
			} else if (rb11.isChecked()) {
				symptom_status = "无变化";
			} else if (rb12.isChecked()) {
				symptom_status = "加重";
			}
			showPd();
			// The listener is removed while the request runs so repeated taps cannot submit twice;
			// response and responseError reattach it.
			sendBtn.setOnClickListener(null);
			// Only URLs from uploads that have already succeeded are sent, so an image still
			// uploading is left out.
			mHttpService.addFollowUpDetail(mHandler, NOTIFY_ADD_DETAIL,
					followUpArray == null ? 0 : followUpArray.id, medicine_normal, null, null, null,
					symptom_status, descEt.getEditableText().toString(),
					tempature, blood, highPressure, lowPressure, null,
					currentStrings);
			break;

		default:
			break;
		}
	}

	/**
	 * Lists existing reports. Every row shows the record's docotr nick and hospital plus a label
	 * numbered by position with the detail's ctime. Tapping a row opens ActivityOutPatientDetail
	 * with that FollowDetail.
	 */
	class FollowUpDetailsAdapter extends ArrayAdapter<FollowDetail> {
		private LayoutInflater layoutInflater;
		private Context mContext;

		public FollowUpDetailsAdapter(Context context, List<FollowDetail> infos) {
			super(context, 0, infos);
			mContext = context;
			layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled: a new view stores its TextViews in a ViewHolder tag, and a reused
			// view reads them back.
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
			viewHolder.nameTv
					.setText(followUpArray.docotr.getNick());
			viewHolder.hospitalTv
					.setText(followUpArray.docotr.getHospital());
			viewHolder.descTv.setText("报告"+(position+1)+":"+getItem(position).ctime);
			// The listener is set again on every bind so a recycled row opens the item now at its
			// position.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mActivity,
							ActivityOutPatientDetail.class);
					intent.putExtra("info", info);
					mContext.startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView nameTv, hospitalTv, descTv;
		}
	}

	/**
	 * Stops the queue created in initData that serves the thumbnail loader.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}
}
