/*
 * Lets the signed-in user edit their name and avatar and save them to the server. onCreate builds
 * a Volley image loader over the shared image cache, shows the current avatar and name from static
 * application fields, and attaches click handlers. A new avatar comes from the camera or the
 * gallery through onActivityResult. It is downsampled, cropped, compressed to a small JPEG,
 * Base64-encoded and uploaded, and the returned URL is kept in mImageUrl. Saving sends the name
 * and that URL. Both requests answer through mHandler; on a successful save the static fields are
 * updated and the activity finishes with RESULT_OK.
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.application.HaoyishengApplication;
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
import com.quanozo.masses.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityModifyAccount extends ActivityBase implements View.OnClickListener {

	/**
	 * Request ids handed to HttpService and read back from QueuedRequest.requestId, which
	 * response() switches on to tell an avatar upload from a profile save.
	 */
	private static final int MSG_FOR_UPLOAD_IMAGE = 1;
	private static final int MODIFY_USER = 0x10;

	public interface DialogData {
		void setContent(String msg);
	}

	public class RequestCode {
		/**
		 * Request codes for startActivityForResult, matched again in onActivityResult.
		 */
		static final int CHOOSE_IMAGE = 101;
		static final int CAPTURE_IMAGE = 102;
	}

	private Activity mActivity;
	private ImageLoader.ImageCache imageCache;
	private ImageLoader imageLoader;
	private RequestQueue mQueue;
	private TextView tv_finish;
	private LinearLayout ll_changeheadview;

	private EditText et_num;
	private String name;// 名
	/**
	 * URL of the last successful avatar upload; it is null until one succeeds and is passed to
	 * modifyUserInfo as it stands.
	 */
	private String mImageUrl;
	private NetworkImageView iv_headview;
	private HttpService mHttpService;
	View mPopView;

	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_user);
		mActivity = this;
		// This queue belongs to the activity and is stopped in onDestroy.
		mQueue = Volley.newRequestQueue(mActivity);
		imageCache = ImageCache.getInstance();
		imageLoader = new ImageLoader(mQueue, imageCache);
		initUI();
		fillData();
		setListener();
	}

	private void initUI() {
		setTitle("修改信息");
		tv_finish = (TextView) findViewById(R.id.tv_finish);
		ll_changeheadview = (LinearLayout) findViewById(R.id.ll_changeheadview);

		et_num = (EditText) findViewById(R.id.et_num);

		iv_headview = (NetworkImageView) findViewById(R.id.iv_headview);

		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage("请稍侯...");

		mHttpService = HttpService.getInstance(this);
	}

	private void fillData() {
		iv_headview.setDefaultImageResId(R.drawable.defaultportrait);
		// The placeholder drawable is shown until the network image loads; the same size suffix is
		// appended after an upload succeeds.
		iv_headview.setImageUrl(HaoyishengApplication.avater_url + "@128w_128h.jpg", imageLoader);
		et_num.setText(StringUtil.toString(HaoyishengApplication.realname));
		tv_finish.setText("保存");
	}

	private void setListener() {
		tv_finish.setOnClickListener(this);
		ll_changeheadview.setOnClickListener(this);
		iv_headview.setOnClickListener(this);
	}

	/**
	 * A no-argument Handler binds to the looper of the thread building the activity, the main
	 * thread, so response handlers may touch views and show toasts.
	 */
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
			}
		}
	};

	/**
	 * Parses status_code and status_message once for every request id. A body that is not JSON is
	 * handed to responseError, which also dismisses the progress dialog. Otherwise the dialog is
	 * dismissed here. Ids not listed in the switch are ignored.
	 */
	private void response(Message message) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) message.obj;
		final int id = qr.requestId;
		System.out.println("res " + (String) qr.result);
		String res = (String) qr.result;
		int status_code = 0;
		String status_msg = "";
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(res);
			status_code = jsonObject.optInt("status_code");
			status_msg = jsonObject.optString("status_message");
		} catch (JSONException e) {
			e.printStackTrace();
			responseError(message);
			return;
		}
		dismissPd();
		switch (id) {
		case MSG_FOR_UPLOAD_IMAGE:
			try {
				JSONObject imageJsonObject = new JSONObject(res);
				int code = imageJsonObject.optInt("status_code");
				String msg = imageJsonObject.optString("status_message");

				// Status 0 is success; the new URL is kept for the later save request and shown in
				// the avatar view.
				if (code == 0) {
					mImageUrl = imageJsonObject.optString("url");
					iv_headview.setImageUrl(mImageUrl + "@128w_128h.jpg", imageLoader);
				} else {
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.out.println("yes");
			break;
		case MODIFY_USER:
			if (status_code == 0) {
				Toast.makeText(ActivityModifyAccount.this, "信息修改成功", Toast.LENGTH_SHORT).show();
				// optString returns an empty string for a missing key, so a success reply without
				// these keys blanks the global avatar URL and name.
				String url = jsonObject.optString("avatar_url");
				String nickname = jsonObject.optString("realname");
				HaoyishengApplication.avater_url = url;
				HaoyishengApplication.realname = nickname;
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(ActivityModifyAccount.this, status_msg, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * The request id is not used: every failure dismisses the dialog and shows the same
	 * network-error toast.
	 */
	private void responseError(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		final int requestId = queuedRequest.requestId;
		System.out.println("responseError " + queuedRequest.result);
		dismissPd();
		Toast.makeText(ActivityModifyAccount.this, "网络问题，请稍后重试", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The picked image comes back to onActivityResult under CHOOSE_IMAGE, with its Uri in
	 * data.getData().
	 */
	private void startChooseImage() {
		Intent choose = new Intent();
		choose.setAction(Intent.ACTION_PICK);
		choose.setType("image/*");
		choose.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(choose, RequestCode.CHOOSE_IMAGE);
	}

	private void startCaptureImage() {
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without mounted storage no EXTRA_OUTPUT is set, and the CAPTURE_IMAGE branch later does
		// nothing because it requires mounted storage and an existing file. Deleting the old file
		// first means a file found afterwards was written by this capture.
		if (isSDCardMounted()) {
			File imageFile = new File(getHeadNameForCaptureImage());
			if (imageFile.exists()) {
				imageFile.delete();
			}
			Uri uri = Uri.fromFile(imageFile);
			capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		// startActivityForResult throws when no app can handle the intent; the exception becomes a
		// toast here.
		try {
			startActivityForResult(capture, RequestCode.CAPTURE_IMAGE);
		} catch (Exception e) {
			Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	private String getHeadNameForCaptureImage() {
		return HaoYiShengConstant.IMG_HEAD_PICTURE_CAMERA + "/" + "HeadPicture.jpg";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_headview:
		case R.id.ll_changeheadview:
			// A backdrop popup and the chooser sheet are both shown at the bottom of
			// sv_personinfo. Each one's dismiss listener closes the other, so they always
			// disappear together.
			final BkPopWindow bkPopWindow = new BkPopWindow(this);
			final HeadViewPop sharePopWindow = new HeadViewPop(this);
			if (bkPopWindow != null && !bkPopWindow.isShowing()) {
				bkPopWindow.showAtLocation((View) findViewById(R.id.sv_personinfo), Gravity.BOTTOM, 0, 0);// 设置layout在PopupWindow中显示的位置
			}
			if (sharePopWindow != null && !sharePopWindow.isShowing()) {
				sharePopWindow.showAtLocation((View) findViewById(R.id.sv_personinfo), Gravity.BOTTOM, 0, 0);// 设置layout在PopupWindow中显示的位置
			}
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
			// Hides the soft keyboard that editing the name may have left open.
			DeviceUtil.hideInputMethod(mActivity, iv_headview);
			break;
		case R.id.tv_finish:
			// The progress dialog and the request start only after submitData has validated the
			// input and stored it in name.
			boolean suc = submitData();
			if (suc) {
				showPd();
				mHttpService.modifyUserInfo(mHandler, MODIFY_USER, HaoyishengApplication.getInstance().getUid(), name, mImageUrl);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Copies the text field into name. An empty string gives false and a toast. A name of only
	 * spaces passes, because TextUtils.isEmpty checks length only.
	 */
	private boolean submitData() {
		boolean flag = true;
		name = et_num.getText().toString();
		if (TextUtils.isEmpty(name)) {
			flag = false;
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, as are request codes not in the switch.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RequestCode.CHOOSE_IMAGE:
				String picPath = getRealPathFromURI(data.getData());
				// A bounds-only decode fills outWidth and outHeight without allocating pixels. For
				// a 3000x2000 photo the width exceeds 2560, so inSampleSize is 2 and the decode
				// yields about 1500x1000. RGB_565 uses 2 bytes per pixel instead of 4.
				BitmapFactory.Options pre = new BitmapFactory.Options();
				pre.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picPath, pre);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				if (pre.outHeight > 2560 || pre.outWidth > 2560) {
					options.inSampleSize = 2;
				}
				// On API 11 and lower, both sides above 2300 also halve the image; for example
				// 2400x2400 gives inSampleSize 2. No branch sets a factor above 2.
				if (Build.VERSION.SDK_INT <= 11) {
					if (pre.outHeight > 2300 && pre.outWidth > 2300) {
						options.inSampleSize = 2;
					}
				}
				Bitmap bitmap = BitmapFactory.decodeFile(picPath, options);
				// decodeFile returns null when the path is null or unreadable; nothing is then
				// shown or uploaded.
				if (bitmap == null) break;
				iv_headview.setImageBitmap(bitmap);
				showPd();
				// The preview shows the whole decoded bitmap, while the upload carries the
				// 128-pixel crop from getDataFromBitmap.
				mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE, Base64.encodeToString(getDataFromBitmap(bitmap), false), "image/jpeg");
				break;
			case RequestCode.CAPTURE_IMAGE:
				System.out.println("CAPTURE_IMAGE");
				// The camera wrote to the fixed path given as EXTRA_OUTPUT, so the result intent's
				// data is not read.
				File file = new File(getHeadNameForCaptureImage());
				if (isSDCardMounted()) {
					if (file.exists()) {
						BitmapFactory.Options pre1 = new BitmapFactory.Options();
						pre1.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), pre1);
						BitmapFactory.Options options1 = new BitmapFactory.Options();
						options1.inPreferredConfig = Bitmap.Config.RGB_565;
						if (pre1.outHeight > 2560 || pre1.outWidth > 2560) {
							options1.inSampleSize = 2;
						}
						if (Build.VERSION.SDK_INT <= 11) {
							if (pre1.outHeight > 2300 && pre1.outWidth > 2300) {
								options1.inSampleSize = 2;
							}
						}

						Bitmap bitmap1 = BitmapFactory.decodeFile(file.getAbsolutePath(), options1);
						iv_headview.setImageBitmap(bitmap1);
						showPd();
						mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE, Base64.encodeToString(getDataFromBitmap(bitmap1), false), "image/jpeg");
					}
				}
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	private String getRealPathFromURI(Uri contentUri) {
		System.out.println(contentUri);
		String filePath = null;
		// Image document URIs from API 19 carry an id like "image:46"; the part after the colon is
		// the MediaStore _ID looked up here.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(mActivity, contentUri)
				&& DocumentsContract.getDocumentId(contentUri).startsWith("image:")) {
			// 除了Uri为uri规范结构外的目前已经确定的只出现在4.4以上版本中还有一种规范如下content://media/external/images/media/46
			// Will return "image:x*"
			String wholeID = DocumentsContract.getDocumentId(contentUri);
			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];

			String[] column = { MediaStore.Images.Media.DATA };

			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);
			int columnIndex = cursor.getColumnIndex(column[0]);
			// With no matching row, filePath stays null and the caller's decode returns null.
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
		} else if (contentUri.getScheme().equals("file")) {
			filePath = contentUri.getSchemeSpecificPart();
		} else {
			// The fallback asks the content provider itself for the DATA column of the first row.
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = mActivity.getContentResolver().query(contentUri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filePath = cursor.getString(column_index);
			cursor.close();
		}
		return filePath;
	}

	/**
	 * The state checks make repeated show or dismiss calls harmless.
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
	 * Scales the shorter side to 128 with the aspect ratio kept, centre-crops to at most 128x128,
	 * then compresses as JPEG. For 1500x1000 the ratio is 1.5, so the image scales to 192x128 and
	 * is cropped from x=32 to 128x128. For 100x300 it scales to 128x384 and is cropped from y=128.
	 * An image under 128 on both sides keeps its size, and Math.min leaves it uncropped.
	 */
	private byte[] getDataFromBitmap(Bitmap bitmap) {
		byte[] data = null;
		Bitmap child;
		if (bitmap.getWidth() < 128 && bitmap.getHeight() < 128) {
			child = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
		} else if (((float) bitmap.getWidth() / bitmap.getHeight()) > 1) {
			child = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 128.0F / bitmap.getHeight()), 128, true);

		} else {
			child = Bitmap.createScaledBitmap(bitmap, 128, (int) (bitmap.getHeight() * 128.0F / bitmap.getWidth()), true);
		}
		child = Bitmap.createBitmap(child, Math.max(0, (child.getWidth() - 128) / 2), Math.max(0, (child.getHeight() - 128) / 2), Math.min(128, child.getWidth()), Math.min(128, child.getHeight()));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int qu = 100;
		child.compress(Bitmap.CompressFormat.JPEG, qu, os);

		System.out.println(child.getWidth() + "x" + child.getHeight());
		System.out.println(os.toByteArray().length);
		// lower the JPEG quality until the image fits into 32 KB
		while (os.toByteArray().length > 32 * 1024 && qu > 0) {
			// Quality drops by 10 while above 10 and then by 1, giving 100, 90 … 10, 9 … 0. The
			// loop ends at 0 even if the image still exceeds 32 KB.
			if (qu > 10) {
				qu -= 10;
			} else {
				qu--;
			}
			System.out.println(qu);
			os = new ByteArrayOutputStream();
			child.compress(Bitmap.CompressFormat.JPEG, qu, os);
		}
		data = os.toByteArray();
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	private void recycleBitMap(Bitmap bitmap) {
		// Checking for null and for an already recycled bitmap keeps repeated calls harmless.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * A title-less dialog with the pop_allergies layout and a white background. It can be closed
	 * by back or by touching outside, and its width is the display width divided by 1.5, so 1080
	 * pixels gives 720.
	 */
	class MyDialog extends Dialog {
		private DialogData mDialogData;

		public MyDialog(Context context, DialogData data) {
			super(context);
			this.mDialogData = data;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// requestWindowFeature has to be called before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			final Window window = getWindow();
			setContentView(R.layout.pop_allergies);
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			WindowManager.LayoutParams winLayoutParams = window.getAttributes();
			Display display = window.getWindowManager().getDefaultDisplay();
			winLayoutParams.width = (int) (display.getWidth() / 1.5);
			window.setAttributes(winLayoutParams);
			window.setBackgroundDrawableResource(android.R.color.white);
		}
	}

	/**
	 * Opens this screen with an explicit intent through startActivity.
	 */
	public static void launch(Activity activity) {
		Intent i = new Intent();
		i.setClass(activity, ActivityModifyAccount.class);
		activity.startActivity(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue after super.onDestroy halts dispatch of the queue's pending requests,
		// such as avatar image loads.
		mQueue.stop();
	}
}
