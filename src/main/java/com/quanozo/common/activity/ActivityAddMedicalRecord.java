/*
 * Screen for creating a new medical record or editing an existing one, chosen by whether the
 * launching intent carries a record extra. The user picks a patient, fills in doctor, hospital,
 * date and description, and attaches pictures from the camera or the gallery. Each picture is
 * downsampled, scaled, JPEG-compressed, Base64-encoded and uploaded at once through HttpService.
 * Every network answer arrives on mHandler, which closes the progress dialog and routes by request
 * id. An upload adds the returned URL to currentStrings and shows a thumbnail, and a save sends
 * that URL list with the form and finishes with RESULT_OK, so pictures must finish uploading
 * before saving to be included.
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.Person;
import com.quanozo.common.model.Record;
import com.quanozo.common.utils.Base64;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.DeviceUtil;
import com.quanozo.common.utils.HaoYiShengConstant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.common.utils.StringUtil;
import com.quanozo.common.view.BkPopWindow;
import com.quanozo.common.view.HeadViewPop;
import com.quanozo.common.widget.LinearBreakedLayout;
import com.quanozo.masses.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddMedicalRecord extends ActivityBase {
	/**
	 * Request codes given to startActivityForResult by the two launch methods, so the caller's
	 * onActivityResult can tell an add from an edit.
	 */
	private static final int REQUEST_FOR_ADD_MEDICAL = 0x00001111;
	private static final int REQUEST_FOR_MODIFY_MEDICAL = 0x00001112;
	/**
	 * Request ids passed to HttpService; they come back as requestId on the QueuedRequest that
	 * response() switches on. MSG_FOR_UPLOAD_IMAGE is used the same way for picture uploads.
	 */
	private static final int REQUEST_FOR_ADD_RECORD = 1;
	private static final int REQUEST_FOR_MODIFY_RECORD = 2;
	private static final int MSG_FOR_UPLOAD_IMAGE = 0x00001122;
	private Activity mActivity;
	private RelativeLayout rlAddMedicalAdd;
	private TextView tvSave;
	private TextView tvName;
	private EditText etMedicalRecordTime;
	private EditText etMedicalRecordDoctorName;
	private EditText etMedicalRecordHospitalName;
	private EditText etMedicalRecordDesc;
	/**
	 * Patient the record belongs to: passed in, taken from the record in edit mode, or picked on
	 * the chooser screen. Saving is refused while it is null.
	 */
	private Person currentPerson;
	private Record currentRecord;
	private LinearBreakedLayout lblAddMedicalAddImage;
	private ImageView ivAddMedicalAddImage;
	/**
	 * URLs of uploaded pictures, in upload order; sent with the save request and kept in step with
	 * the thumbnails in lblAddMedicalAddImage.
	 */
	private ArrayList<String> currentStrings;
	private RequestQueue mQueue;
	private ImageLoader.ImageCache imageCache;
	private ImageLoader imageLoader;
	/**
	 * True when launched with a record extra. It selects the edit title, prefilled fields,
	 * modifyRecord instead of addRecord, and long-press removal of pictures.
	 */
	private boolean isModify;
	private ProgressDialog pd;
	private InputMethodManager im;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.MSGCODE_HTTP_RESPONSE:
				dismissPd();
				response(msg);
				break;
			case Constant.MSGCODE_HTTP_ERROR:
				dismissPd();
				responseError(msg);
				break;
			default:
				break;
			}
		}

	};
	private HttpService mHttpService;

	/**
	 * A body that is not JSON is reported like a network error. A nonzero status_code shows the
	 * server's status_message and keeps the screen open. Only status_code 0 is dispatched by
	 * request id, and that includes a missing code, because optInt defaults to 0.
	 */
	private void response(Message msg) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) msg.obj;
		int id = queuedRequest.requestId;
		JSONObject json = null;
		System.out.println(queuedRequest.result);
		try {
			json = new JSONObject((String) queuedRequest.result);
		} catch (JSONException e1) {
			e1.printStackTrace();
			responseError(msg);
			return;
		}
		if (json.optInt("status_code") != 0) {
			Toast.makeText(mActivity, json.optString("status_message"),
					Toast.LENGTH_SHORT).show();
		} else {
			switch (id) {
			case MSG_FOR_UPLOAD_IMAGE:
				try {
					// The body is parsed again to read the uploaded picture's url. The URL is
					// stored in currentStrings first and then gets a thumbnail.
					JSONObject imageJsonObject = new JSONObject(
							(String) queuedRequest.result);
					currentStrings.add(imageJsonObject.optString("url"));
					insertImageUrlToLBL(imageJsonObject.optString("url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_FOR_ADD_RECORD:
				setResult(RESULT_OK);
				finish();
				break;
			case REQUEST_FOR_MODIFY_RECORD:
				// An edit is announced with this broadcast action in addition to the RESULT_OK the
				// caller receives.
				Intent i = new Intent();
				i.setAction("action_for_modify_record");
				mActivity.sendBroadcast(i);
				
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	}

	private void responseError(Message msg) {
		Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mHttpService = HttpService.getInstance(mActivity);
		// The person extra comes from launch(Activity, Person). A record extra overrides it with
		// the record's own person and switches to edit mode.
		if (getIntent().getSerializableExtra("person") != null) {
			currentPerson = (Person) getIntent().getSerializableExtra("person");
		}
		if (getIntent().getSerializableExtra("record") != null) {
			currentRecord = (Record) getIntent().getSerializableExtra("record");
			currentPerson = currentRecord.getPerson();
			isModify = true;
		} else {
			isModify = false;
		}
		
		im = (InputMethodManager) getSystemService(mActivity.INPUT_METHOD_SERVICE);
		setContentView(R.layout.activity_add_medical_record);
		if (isModify) {
			setTitle(R.string.modify_medical_record);
		} else {
			setTitle(R.string.add_medical_record);
		}
		// The Volley queue and image loader serve the thumbnails; the queue is stopped in
		// onDestroy.
		currentStrings = new ArrayList<String>();
		mQueue = Volley.newRequestQueue(mActivity);
		imageCache = ImageCache.getInstance();
		imageLoader = new ImageLoader(mQueue, imageCache);

		setRightTopText("病历样本", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityDemoRecord.launch(mActivity);
			}
		});

		// initView must run first, because setView uses the views it looks up.
		initView();
		setView();
	}

	private void initView() {
		rlAddMedicalAdd = (RelativeLayout) findViewById(R.id.rl_add_medical_add);
		tvSave = (TextView) findViewById(R.id.tv_save);
		tvName = (TextView) findViewById(R.id.tv_add_medical_choose);
		etMedicalRecordTime = (EditText) findViewById(R.id.et_medical_record_time);
		etMedicalRecordDoctorName = (EditText) findViewById(R.id.et_medical_record_doctor_name);
		etMedicalRecordHospitalName = (EditText) findViewById(R.id.et_medical_record_hospital_name);
		etMedicalRecordDesc = (EditText) findViewById(R.id.et_medical_record_desc);
		lblAddMedicalAddImage = (LinearBreakedLayout) findViewById(R.id.lbl_add_medical_add_image);
		ivAddMedicalAddImage = (ImageView) findViewById(R.id.iv_add_medical_add_image);

		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage("请稍候...");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 17: patient chosen
		if (resultCode == RESULT_OK && requestCode == 17) {
			currentPerson = (Person) data.getSerializableExtra("person");
			if (currentPerson != null) {
				tvName.setText(StringUtil.toString(currentPerson.name));
			} else {
				tvName.setText("");
			}
		} else if (resultCode == RESULT_OK) {
			Bitmap bitmap = null;
			switch (requestCode) {
			case 101:
				// The first decode uses inJustDecodeBounds, so it only fills pre.outWidth and
				// pre.outHeight without allocating pixels.
				String picPath = getRealPathFromURI(data.getData());
				BitmapFactory.Options pre = new BitmapFactory.Options();
				pre.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picPath, pre);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// Large images decode at half size in each dimension. For example, a 3000x2000
				// photo is wider than 2560 and decodes as 1500x1000. On API 11 and lower, having
				// both sides above 2300 also triggers halving.
				if (pre.outHeight > 2560 || pre.outWidth > 2560) {
					options.inSampleSize = 2;
				}
				if (android.os.Build.VERSION.SDK_INT <= 11) {
					if (pre.outHeight > 2300 && pre.outWidth > 2300) {
						options.inSampleSize = 2;
					}
				}
				bitmap = BitmapFactory.decodeFile(picPath, options);
				// A file that cannot be decoded is skipped, with no dialog and no upload.
				if (bitmap == null) break;
				showPd();
				mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE,
						Base64.encodeToString(getDataFromBitmap(bitmap), false),
						"image/jpeg");
				break;
			case 102:
				System.out.println("CAPTURE_IMAGE");
				// The camera wrote to the fixed path given as EXTRA_OUTPUT in startCaptureImage.
				// It is read back only when external storage is mounted and the file exists.
				File file = new File(getHeadNameForCaptureImage());
				if (isSDCardMounted()) {
					if (file.exists()) {
						BitmapFactory.Options pre2 = new BitmapFactory.Options();
						pre2.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), pre2);
						BitmapFactory.Options options2 = new BitmapFactory.Options();
						options2.inPreferredConfig = Bitmap.Config.RGB_565;
						// Same size rules as the gallery branch above.
						if (pre2.outHeight > 2560 || pre2.outWidth > 2560) {
							options2.inSampleSize = 2;
						}
						if (android.os.Build.VERSION.SDK_INT <= 11) {
							if (pre2.outHeight > 2300 && pre2.outWidth > 2300) {
								options2.inSampleSize = 2;
							}
						}
						bitmap = BitmapFactory.decodeFile(
								file.getAbsolutePath(), options2);
						showPd();
						mHttpService
								.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE,
										Base64.encodeToString(
												getDataFromBitmap(bitmap), false),
										"image/jpeg");
					}
				}
				break;
			}
		}
	}

	/**
	 * In edit mode the form is filled from the record and every stored URL gets a thumbnail. In
	 * add mode the patient row opens the chooser instead.
	 */
	private void setView() {
		if (isModify) {
			etMedicalRecordDoctorName.setText(StringUtil
					.toString(currentRecord.doctorName));
			etMedicalRecordHospitalName.setText(StringUtil
					.toString(currentRecord.hospital));
			etMedicalRecordTime.setText(StringUtil.toString(currentRecord.date));

			etMedicalRecordDesc.setText(StringUtil
					.toString(currentRecord.description));
			tvName.setText(StringUtil.toString(currentRecord.name));
			// currentStrings now refers to the record's own list, so later uploads and long-press
			// removals change that list.
			currentStrings = currentRecord.imagesUrl;

			for (final String url : currentStrings) {
				insertImageUrlToLBL(url);
			}
		} else {
			rlAddMedicalAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityChoosePatient.launch(mActivity,currentPerson == null?0:currentPerson.id,true);
				}
			});
			if (currentPerson != null) {
				tvName.setText(currentPerson.name);
			} else {
				tvName.setText("");
			}

		}
		tvSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: patient, doctor name, date. The first missing one is
				// reported and nothing is sent. Hospital and description may be empty.
				if (currentPerson == null) {
					Toast.makeText(mActivity, "患者不能为空", Toast.LENGTH_SHORT).show();
				} else if (TextUtils
						.isEmpty(etMedicalRecordDoctorName.getText())) {
					Toast.makeText(mActivity, "医生姓名不能为空", Toast.LENGTH_SHORT)
							.show();
				} else if (TextUtils.isEmpty(etMedicalRecordTime.getText())) {
					Toast.makeText(mActivity, "就诊日期不能为空", Toast.LENGTH_SHORT)
							.show();
				} else {
					// The patient id is stored on the application before the request goes out.
					HaoyishengApplication.getInstance().setCurrentPersonId(currentPerson.id);
					showPd();
					if (isModify) {
						mHttpService.modifyRecord(
								mHandler,
								REQUEST_FOR_MODIFY_RECORD,
								currentRecord.id,
								etMedicalRecordDoctorName.getText().toString(),
								etMedicalRecordHospitalName.getText()
										.toString(),
								etMedicalRecordTime.getText().toString(),
								etMedicalRecordDesc.getText().toString(),
								currentStrings);
					} else {
						mHttpService
								.addRecord(
										mHandler,
										REQUEST_FOR_ADD_RECORD,
										currentPerson.id,
										etMedicalRecordDoctorName.getText()
												.toString(),
										etMedicalRecordHospitalName.getText()
												.toString(),
										etMedicalRecordTime.getText()
												.toString(),
										etMedicalRecordDesc.getText()
												.toString(), currentStrings);
					}
				}
			}
		});

		etMedicalRecordTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				im.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// The picker always opens on today's date, not on the date already in the field.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				int year = c.get(Calendar.YEAR);
				int monthOfYear = c.get(Calendar.MONTH);
				int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Builds year-month-day with two-digit month and day. The picker's month
						// is zero-based, so month index 2 and day 5 become "03" and "05".
						String tmpYear = new StringBuilder(String
								.valueOf(year)).toString();
						String tmpMonth = null;
						if (monthOfYear + 1 < 10) {
							tmpMonth = "0" + (monthOfYear + 1);
						} else {
							tmpMonth = new StringBuilder(
									String.valueOf(monthOfYear + 1)).toString();
						}
						String tmpDay = null;
						if (dayOfMonth < 10) {
							tmpDay = "0" + dayOfMonth;
						} else {
							tmpDay = new StringBuilder(String
									.valueOf(dayOfMonth)).toString();
						}

						etMedicalRecordTime.setText(new StringBuilder(tmpYear)
								.append("-").append(tmpMonth).append("-")
								.append(tmpDay).toString());

					}
				}, year, monthOfYear, dayOfMonth).show();
			}
		});

		ivAddMedicalAddImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				im.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// The child count includes the layout's own trailing children as well as the
				// thumbnails inserted ahead of them.
				if (lblAddMedicalAddImage != null
						&& lblAddMedicalAddImage.getChildCount() >= 10) {
					Toast.makeText(mActivity, "最多添加8张", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Two popups open together at the bottom of the content view. Each one's
					// dismiss listener closes the other, so they always close as a pair.
					final BkPopWindow bkPopWindow = new BkPopWindow(mActivity);
					final HeadViewPop sharePopWindow = new HeadViewPop(mActivity);
					if (bkPopWindow != null && !bkPopWindow.isShowing()) {
						bkPopWindow.showAtLocation(
								(View) findViewById(R.id.sv_content),
								Gravity.BOTTOM | Gravity.CENTER_VERTICAL, 0, 0);
					}
					if (sharePopWindow != null && !sharePopWindow.isShowing()) {
						sharePopWindow.showAtLocation(
								(View) findViewById(R.id.sv_content),
								Gravity.BOTTOM | Gravity.CENTER_VERTICAL, 0, 0);
					}

					bkPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							if (sharePopWindow != null
									&& sharePopWindow.isShowing()) {
								sharePopWindow.dismiss();
							}
						}
					});
					sharePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							if (bkPopWindow != null
									&& bkPopWindow.isShowing()) {
								bkPopWindow.dismiss();
							}
						}
					});

					// The camera choice leads to request 102 and the album choice to 101, both
					// handled in onActivityResult. Cancel does nothing here.
					HeadViewPop.CancelCallBack back = new HeadViewPop.CancelCallBack() {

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

					};
					sharePopWindow.setCancelCallBack(back);
				}
			}
		});
	}

	/**
	 * showPd and dismissPd check the current state first, so repeated calls do nothing extra.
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
	 * Opens in add mode with an optional preselected person; the result returns under
	 * REQUEST_FOR_ADD_MEDICAL.
	 */
	public static void launch(Activity activity, Person currentPerson) {
		Intent i = new Intent();
		i.setClass(activity, ActivityAddMedicalRecord.class);
		i.putExtra("person", currentPerson);
		activity.startActivityForResult(i, REQUEST_FOR_ADD_MEDICAL);
	}

	/**
	 * Opens in edit mode for the given record; the result returns under
	 * REQUEST_FOR_MODIFY_MEDICAL.
	 */
	public static void launch(Activity activity, Record currentRecord) {
		Intent i = new Intent();
		i.setClass(activity, ActivityAddMedicalRecord.class);
		i.putExtra("record", currentRecord);
		activity.startActivityForResult(i, REQUEST_FOR_MODIFY_MEDICAL);
	}

	/**
	 * Opens a picker for images; the result arrives with request code 101.
	 */
	private void startChooseImage() {
		Intent choose = new Intent();
		choose.setAction(Intent.ACTION_PICK);
		choose.setType("image/*");
		choose.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(choose, 101);
	}

	/**
	 * Any old file is deleted first, so a file found later in onActivityResult is the new capture.
	 * Without mounted storage no output path is given. A failure to start the camera is caught and
	 * shown as a toast.
	 */
	private void startCaptureImage() {
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri;
		if (isSDCardMounted()) {
			File imageFile = new File(getHeadNameForCaptureImage());
			if (imageFile.exists()) {
				imageFile.delete();
			}
			uri = Uri.fromFile(imageFile);
			capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		try {
			startActivityForResult(capture, 102);
		} catch (Exception e) {
			Toast.makeText(this, "打开相机失败", Toast.LENGTH_LONG).show();
		}
	}

	public static boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Always the same path under IMG_HEAD_PICTURE_CAMERA, so each capture replaces the previous
	 * one.
	 */
	private String getHeadNameForCaptureImage() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append(HaoYiShengConstant.IMG_HEAD_PICTURE_CAMERA)
				.append("/").append("HeadPicture.jpg");
		return stringBuilder.toString();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private String getRealPathFromURI(Uri contentUri) {
		System.out.println(contentUri);
		String filePath = null;
		// On API 19+ an image document URI has an id of the form "image:id". The part after the
		// colon, for example "42" from "image:42", is looked up as a MediaStore _ID.
		if (Build.VERSION.SDK_INT >= 19
				&& DocumentsContract.isDocumentUri(mActivity, contentUri)
				&& DocumentsContract.getDocumentId(contentUri).startsWith("image:")) {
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
		} else if (contentUri.getScheme().equals("file")) {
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
	 * 等比缩放处理图片
	 * 
	 * @param bitmap
	 * @return
	 */
	private byte[] getDataFromBitmap(Bitmap bitmap) {
		Bitmap child = null;
		if (bitmap.getWidth() < 720 && bitmap.getHeight() < 720) {
			child = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
					bitmap.getHeight(), true);
		} else {
			if ((float) bitmap.getWidth() / bitmap.getHeight() > 1f) {
				child = Bitmap.createScaledBitmap(bitmap, 720,
						(int) (bitmap.getHeight() * 720f / bitmap.getWidth()),
						true);
			} else {
				child = Bitmap.createScaledBitmap(bitmap,
						(int) (bitmap.getWidth() * 720f / bitmap.getHeight()),
						720, true);
			}
		}

		System.out.println(child.getWidth() + "x" + child.getHeight());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int qu = 100;
		child.compress(Bitmap.CompressFormat.JPEG, qu, os);
		System.out.println(os.toByteArray().length);
		// Quality steps are 100, 90, ..., 10, then 9, 8, ... down to 0, re-encoding into a fresh
		// stream each time until the JPEG fits in 256 KiB. The loop ends at 0 even if the data is
		// still larger.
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
	 * Inserts a 70dp square thumbnail ahead of the layout's last two children. The thumbnail loads
	 * the URL with a fixed suffix appended, while a tap opens the plain URL.
	 */
	private void insertImageUrlToLBL(final String url) {
		if (lblAddMedicalAddImage != null) {
			final NetworkImageView imageView = new NetworkImageView(mActivity);
			imageView.setLayoutParams(new LinearBreakedLayout.LayoutParams(DeviceUtil.convertDipToPx(
					mActivity, 70), DeviceUtil.convertDipToPx(mActivity, 70)));
			imageView.setImageUrl(url + "@128w_128h.jpg", imageLoader);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowBigImageCommon.launchForShowPicOnly(mActivity, url);
				}
			});

			// Long-press removal exists only in edit mode. It drops the URL from currentStrings
			// along with its view, so the next save leaves it out.
			if (isModify) {
				imageView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (currentStrings != null
								&& currentStrings.contains(url)) {
							currentStrings.remove(url);
							lblAddMedicalAddImage.removeView(imageView);
						}
						return true;
					}
				});
			}
			lblAddMedicalAddImage.addView(imageView,
					lblAddMedicalAddImage.getChildCount() - 2);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue created in onCreate, so its dispatchers no longer run once the
		// screen is gone.
		mQueue.stop();
	}
}
