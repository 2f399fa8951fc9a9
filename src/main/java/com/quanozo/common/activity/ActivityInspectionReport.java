/*
 * Collects an inspection report (sex, age, report type, free-text description, region and up to
 * eight images) and submits it through HttpService. Each image, whether taken with the camera or
 * picked from the gallery, is decoded in onActivityResult, shrunk and compressed by
 * getDataFromBitmap, and uploaded as Base64 JPEG. mHandler receives every HTTP reply and error,
 * and onResponse tells them apart by request id. A successful image upload adds its URL to
 * currentStrings and shows a thumbnail. commitReport later sends that list with the form fields
 * and finishes the activity on success. The save button's listener is removed while a submit is
 * pending and restored on error or a non-zero status.
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.Region;
import com.quanozo.common.utils.Base64;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.DeviceUtil;
import com.quanozo.common.utils.HaoYiShengConstant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.common.view.BkPopWindow;
import com.quanozo.common.view.HeadViewPop;
import com.quanozo.common.view.dialog.LoadingDialogShow;
import com.quanozo.common.widget.LinearBreakedLayout;
import com.quanozo.masses.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInspectionReport extends ActivityBase implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private final static String TAG = "ActivityInspectionReport";
	/**
	 * Request codes for startActivityForResult. NOTIFY_ADD_INSPECTION_REPORT and
	 * MSG_FOR_UPLOAD_IMAGE are HTTP request ids instead, so sharing the value 1 with this constant
	 * causes no clash.
	 */
	private final static int RESULT_CODE_CHOOSE_CITY = 1;

	private final static int NOTIFY_ADD_INSPECTION_REPORT = 1;

	private final static int MSG_FOR_UPLOAD_IMAGE = 0x1122;

	private final static int RESULT_FOR_CHOOSE_IMAGE = 101;
	private final static int CAPTURE_IMAGE = 102;

	private Button mBtnChangeLocation = null;
	private TextView mTextViewLocation = null;

	private RadioGroup mRadioGroupInspectionSex = null;
	private EditText mEditTextInspectionAge = null;
	private Spinner mSpinnerInspectionType = null;
	private LinearBreakedLayout mLinearBreakedLayoutInspectionImages = null;
	private ImageView mImgInspectionAddImage = null;
	private EditText mEditTextInspectionOtherDesc = null;
	private Button mBtnInspectionSave = null;

	private InputMethodManager mInputMethodManager = null;

	private Region mCurrentRegion = null;

	private ImageLoader mImageLoader = null;
	private ImageLoader.ImageCache mImageCache = null;
	private RequestQueue mQueue = null;

	private HttpService mHttpService = null;
	/**
	 * URLs of images uploaded so far, in upload order. An entry is added only after an upload
	 * reply with status_code 0, and the whole list is sent by commitReport.
	 */
	private List<String> currentStrings = null;

	private LoadingDialogShow mLoadingDialogShow = null;

	/**
	 * Stays empty until a sex radio button is checked; commitReport refuses to submit while it is
	 * empty.
	 */
	private String mSex = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("检查报告解读");
		setContentView(R.layout.activity_inspection_report);
		mInputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Default region, used until ActivityRegion returns another one. It must be set before
		// initView, which shows its name.
		mCurrentRegion = new Region();
		mCurrentRegion.id = 453;
		mCurrentRegion.name = "保定市";

		initView();
		
		currentStrings = new ArrayList<String>();
		mQueue = Volley.newRequestQueue(this);
		mImageCache = ImageCache.getInstance();
		mImageLoader = new ImageLoader(mQueue, mImageCache);
		mHttpService = HttpService.getInstance(this);
	}

	private void initView() {
		mBtnChangeLocation = (Button) findViewById(R.id.btn_change_location);
		mTextViewLocation = (TextView) findViewById(R.id.textView_location);
		mTextViewLocation.setText(mCurrentRegion.name);

		mRadioGroupInspectionSex = (RadioGroup) findViewById(R.id.radioGroup_inspection_sex);
		mEditTextInspectionAge = (EditText) findViewById(R.id.editText_inspection_age);
		mSpinnerInspectionType = (Spinner) findViewById(R.id.spinner_select_report_type);
		mLinearBreakedLayoutInspectionImages = (LinearBreakedLayout) findViewById(R.id.lbl_add_inspection_report_add_image);
		mImgInspectionAddImage = (ImageView) findViewById(R.id.img_add_inspection_report_add_image);
		mEditTextInspectionOtherDesc = (EditText) findViewById(R.id.editText_insepction_other_desc);
		mBtnInspectionSave = (Button) findViewById(R.id.btn_inspection_save);
		mLoadingDialogShow = new LoadingDialogShow(this);

		setListener();
	}

	private void setListener() {
		mBtnChangeLocation.setOnClickListener(this);
		mRadioGroupInspectionSex.setOnCheckedChangeListener(this);
		mImgInspectionAddImage.setOnClickListener(this);
		mBtnInspectionSave.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue that loads the thumbnail images.
		mQueue.stop();
		Log.d(TAG, "onDestroy is called!");
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_inspection_boy:
			mSex = "男";
			break;
		case R.id.radio_inspection_girl:
			mSex = "女";
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_add_inspection_report_add_image:
			addImage(v);
			break;
		case R.id.btn_inspection_save:
			commitReport();
			break;
		case R.id.btn_change_location:
			Intent intent = new Intent();
			intent.setClass(ActivityInspectionReport.this,
					ActivityRegion.class);
			startActivityForResult(intent, RESULT_CODE_CHOOSE_CITY);
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A region result is handled first. Any other successful result is dispatched by request
		// code to the camera or gallery branch.
		if (resultCode == RESULT_OK && requestCode == RESULT_CODE_CHOOSE_CITY) {
			mCurrentRegion = (Region) data.getSerializableExtra("region");
			mTextViewLocation.setText(mCurrentRegion.name);
		} else if(resultCode == RESULT_OK){
			switch (requestCode) {
			case CAPTURE_IMAGE:
				  System.out.println("CAPTURE_IMAGE");
				    // The camera wrote its picture to the fixed path that startCaptureImage passed
				    // as EXTRA_OUTPUT. If storage is unmounted or the file is missing, nothing is
				    // uploaded.
				    File file = new File(getHeadNameForCaptureImage());
					if (isSDCardMounted() && file.exists()) {
						Bitmap bitmap = null;
						BitmapFactory.Options pre = new BitmapFactory.Options();
						// This decode reads only the image dimensions and allocates no pixels. The
						// real decode below uses RGB_565, which takes 2 bytes per pixel.
						pre.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), pre);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						// Halves each side when either side exceeds 2560. For example, a 3000x2000
						// photo decodes as 1500x1000.
						if ((pre.outHeight > 2560 || pre.outWidth > 2560)) {
							options.inSampleSize = 2;
						}
						// On API 11 and lower, a picture whose sides both exceed 2300 is also
						// halved. For example, 2400x2400 decodes as 1200x1200, although neither
						// side passes 2560.
						if (Build.VERSION.SDK_INT <= 11) {
							if ((pre.outHeight > 2300 && pre.outWidth > 2300)) {
								options.inSampleSize = 2;
							}
						}
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
								options);
						
						// The loading dialog is dismissed by mHandler when the reply or error
						// arrives.
						mLoadingDialogShow.show();
						mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE, Base64
								.encodeToString(getDataFromBitmap(bitmap), false),
								"image/jpeg");
					}
				break;
			case RESULT_FOR_CHOOSE_IMAGE:
				Uri uri = data.getData();
				// decodeFile needs a filesystem path, so the returned URI is resolved to one
				// first.
				String picPath = getRealPathFromURI(uri);
				Bitmap bitmap = null;
				BitmapFactory.Options pre = new BitmapFactory.Options();
				pre.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picPath, pre);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				if ((pre.outHeight > 2560 || pre.outWidth > 2560)) {
					options.inSampleSize = 2;
				}
				if (Build.VERSION.SDK_INT <= 11) {
					if ((pre.outHeight > 2300 && pre.outWidth > 2300)) {
						options.inSampleSize = 2;
					}
				}
				bitmap = BitmapFactory
						.decodeFile(picPath, options);
				// No bitmap means the path could not be resolved or decoded, so nothing is
				// uploaded.
				if (bitmap == null) break;
				mLoadingDialogShow.show();
				mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE, Base64
						.encodeToString(getDataFromBitmap(bitmap), false),
						"image/jpeg");
				break;
			default:
				break;
			}
		}
	}

	private void addImage(View v) {
		mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		// New thumbnails are inserted before the layout's last two children. That makes 10
		// children equal to 8 images, the limit shown in the toast.
		if (mLinearBreakedLayoutInspectionImages != null
				&& mLinearBreakedLayoutInspectionImages.getChildCount() >= 10) {
			Toast.makeText(ActivityInspectionReport.this, "最多添加8张", Toast.LENGTH_SHORT)
					.show();
		} else {
			// A background popup and the chooser popup are shown together. Each one's dismiss
			// listener closes the other, so they always disappear as a pair.
			final BkPopWindow bkPopWindow=new BkPopWindow(this);
			final HeadViewPop sharePopWindow=new HeadViewPop(this);
			if (bkPopWindow!=null&&!bkPopWindow.isShowing()) {
				bkPopWindow.showAtLocation(mBtnInspectionSave, Gravity.BOTTOM,0, 0);
			}
			if(sharePopWindow!=null&&!sharePopWindow.isShowing()){
				sharePopWindow.showAtLocation(mBtnInspectionSave, Gravity.BOTTOM,0, 0);
			}
			bkPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if(sharePopWindow!=null&&sharePopWindow.isShowing()){
						sharePopWindow.dismiss();
					}
				}
			});
			sharePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if(bkPopWindow!=null&&bkPopWindow.isShowing()){
						bkPopWindow.dismiss();
					}
				}
			});
			// The chooser's buttons start the camera or the gallery. The result comes back in
			// onActivityResult under CAPTURE_IMAGE or RESULT_FOR_CHOOSE_IMAGE.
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
    private void startChooseImage() {
    	Intent choose = new Intent();
    	choose.setAction(Intent.ACTION_PICK);
    	choose.setType("image/*");
    	choose.setAction(Intent.ACTION_GET_CONTENT);
    	startActivityForResult(choose, RESULT_FOR_CHOOSE_IMAGE);
    }
    private void startCaptureImage() {
    	Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// The output file is set only when external storage is mounted. An old file is deleted
    	// first, so the exists() check in onActivityResult sees only the new capture.
    	if (isSDCardMounted()) {
			File imageFile = new File(getHeadNameForCaptureImage());
			if (imageFile.exists()) {
				imageFile.delete();
			}
			Uri uri = Uri.fromFile(imageFile);
			capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		// If no activity can handle the capture intent, a toast is shown instead of crashing.
		try {
			startActivityForResult(capture, CAPTURE_IMAGE);
		} catch (Exception e) {
			Toast.makeText(ActivityInspectionReport.this, "打开相机失败", Toast.LENGTH_LONG).show();
		}
    }

	public static boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	/**
	 * The capture file name is fixed, so each new photo replaces the previous one.
	 */
	private String getHeadNameForCaptureImage() {
		return HaoYiShengConstant.IMG_HEAD_PICTURE_CAMERA + "/"
				+ "HeadPicture.jpg";
	}
	@SuppressLint("NewApi")
	private String getRealPathFromURI(Uri contentUri) {
		System.out.println(contentUri);
		String urlpath = null;
		// An image document id from API 19+ has the form "image:number". The part after the colon is
		// looked up as a MediaStore image _ID.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(ActivityInspectionReport.this, contentUri)
				&& DocumentsContract.getDocumentId(contentUri).startsWith("image:")){
			String wholeID = DocumentsContract.getDocumentId(contentUri);
	        // For example, a document id of "image:1234" gives "1234", which is matched against
	        // MediaStore's _ID.
	        String id = wholeID.split(":")[1];
	 
	        String[] column = { MediaStore.Images.Media.DATA };
	        String sel = MediaStore.Images.Media._ID + "=?";
	        Cursor cursor = getContentResolver().
	          query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);
	        int columnIndex = cursor.getColumnIndex(column[0]);
	 
	        // If no row matches, urlpath stays null and the caller's decode yields no bitmap.
	        if (cursor.moveToFirst()) {
	          urlpath = cursor.getString(columnIndex);
	        }
	        cursor.close();
		}else{
		if (contentUri.getScheme().equals("file")) {
		    urlpath = contentUri.getSchemeSpecificPart();
		} else {
		    String[] projection = { MediaStore.Images.Media.DATA };
		    Cursor cursor = getContentResolver().query(contentUri, projection,
		            null, null, null);
		    int column_index = cursor
		            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    urlpath = cursor.getString(column_index);
		    cursor.close();
		}
		}
		return urlpath;
	}
	/**
	 * Caps the longer side at 720 and keeps the aspect ratio. For example, 1500x1000 becomes
	 * 720x480 (720*1000/1500) and 1000x1500 becomes 480x720. A bitmap with both sides under 720
	 * keeps its size, and a square of 720 or more becomes 720x720.
	 */
	private byte[] getDataFromBitmap(Bitmap bitmap) {
		Bitmap child = null;
		if (bitmap.getWidth() < 720 && bitmap.getHeight() < 720) {
			child = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
					bitmap.getHeight(), true);
		} else if (((float) bitmap.getWidth()) / bitmap.getHeight() > 1) {
			child = Bitmap.createScaledBitmap(bitmap, 720,
					(int) ((720 * bitmap.getHeight() / (float) bitmap
							.getWidth())), true);
		} else {
			child = Bitmap.createScaledBitmap(bitmap,
					(int) ((720 * bitmap.getWidth() / (float) bitmap
							.getHeight())), 720, true);
		}
		System.out.println(child.getWidth() + "x" + child.getHeight());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Starts at JPEG quality 100 and re-encodes while the output is over 256 KiB. Quality
		// drops in steps of 10 down to 10, then by 1. The loop stops at quality 0 even if the
		// output is still too large.
		int qu = 100;
		child.compress(Bitmap.CompressFormat.JPEG, qu, os);
		System.out.println(os.toByteArray().length);

		while (os.toByteArray().length > 256 * 1024) {

			if (qu > 0) {
				if (qu > 10) {
					qu -= 10;
				} else {
					qu -= 1;
				}

			} else {
				break;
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
	private void insertImageUrlToLBL(final String url) {
		if (mLinearBreakedLayoutInspectionImages != null) {
			NetworkImageView imageView = new NetworkImageView(
					ActivityInspectionReport.this);
			imageView.setLayoutParams(new LinearBreakedLayout.LayoutParams(DeviceUtil
					.convertDipToPx(ActivityInspectionReport.this, 70),
					DeviceUtil.convertDipToPx(ActivityInspectionReport.this, 70)));
			// The thumbnail loads the URL with a size suffix, while tapping it opens the plain URL
			// full-size.
			imageView.setImageUrl(url+"@128w_128h.jpg",
					mImageLoader);
		imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ShowBigImageCommon.launchForShowPicOnly(ActivityInspectionReport.this, url);
				}
			});
			// Inserting at childCount - 2 keeps the layout's last two children, including the
			// add-image button, at the end.
			mLinearBreakedLayoutInspectionImages.addView(imageView,
					mLinearBreakedLayoutInspectionImages.getChildCount() - 2);
		}
	}

	/**
	 * Runs on the main thread. The loading dialog is dismissed before dispatching, and returning
	 * false also lets the Handler's own handleMessage run.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.MSGCODE_HTTP_RESPONSE:
				mLoadingDialogShow.dismiss();
				onResponse(msg);
				break;
			case Constant.MSGCODE_HTTP_ERROR:
				mLoadingDialogShow.dismiss();				
				responseError(msg);
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Parses the reply as JSON, and a parse failure is handled the same way as a network error. A
	 * non-zero status_code shows the server's message and re-enables saving. Otherwise the reply
	 * is routed by the request id given when the request was made.
	 */
	private void onResponse(Message message) {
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
		// optInt returns 0 when status_code is absent, so such a reply counts as success.
		if(json.optInt("status_code")!=0){
			mBtnInspectionSave.setOnClickListener(ActivityInspectionReport.this);
			Toast.makeText(this, json.optString("status_message"), Toast.LENGTH_SHORT).show();
		}else{
		switch (id) {
		// Request ids are NOTIFY_ADD_INSPECTION_REPORT for the report and MSG_FOR_UPLOAD_IMAGE for each
		// image. Each id is passed in when the request is made.
		case NOTIFY_ADD_INSPECTION_REPORT:
			// RESULT_OK is set before finish so the caller receives it.
			setResult(RESULT_OK);
			mBtnInspectionSave.setOnClickListener(ActivityInspectionReport.this);
			finish();
			break;
		case MSG_FOR_UPLOAD_IMAGE:
			try {
				// For an image upload the same result string is parsed again to read the uploaded
				// image's url.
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
	}

	private void responseError(Message message) {
		// Besides showing the toast, this restores the save button's listener that commitReport
		// removed, so the user can try again.
		Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
		mBtnInspectionSave.setOnClickListener(ActivityInspectionReport.this);
   }
	
	private void commitReport() {
        String ageStr = mEditTextInspectionAge.getText().toString();		
        // Age must be non-empty and digits only. For example, "25" is accepted, while "2.5" or
        // "-3" gets the age toast.
        if (mSex == "") {
        	Toast.makeText(this, "请选择性别", Toast.LENGTH_SHORT).show();
		} else if (!TextUtils.isEmpty(ageStr) && TextUtils.isDigitsOnly(ageStr)) {
			int age = Integer.parseInt(ageStr);
			String otherDesc =mEditTextInspectionOtherDesc.getText().toString();
			
			if (TextUtils.isEmpty(otherDesc)) {
				otherDesc = "";
			} 
			String reportType = mSpinnerInspectionType.getSelectedItem().toString();
			// Any spinner item containing "查血" is sent as exactly that word. Other items are sent
			// as shown.
			if (reportType.contains("查血")) {
				reportType = "查血";
			}
			mLoadingDialogShow.show();
			// The listener is removed to block repeat submissions. onResponse or responseError
			// puts it back.
			mBtnInspectionSave.setOnClickListener(null);
			mHttpService.addInspectionReport(mHandler, NOTIFY_ADD_INSPECTION_REPORT,
					HaoyishengApplication.getInstance().getUid(),
					mCurrentRegion.id, mSex, age, reportType, otherDesc,
					currentStrings);
		} else {
			Toast.makeText(this, "请输入正确的年龄", Toast.LENGTH_SHORT).show();
		}
	}
}
