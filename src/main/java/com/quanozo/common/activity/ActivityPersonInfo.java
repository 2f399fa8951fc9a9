/*
 * Lets a user enter a person's name, age, sex, allergies and avatar, then add that person or
 * modify an existing one through HttpService. The mode comes from intent extras: launch(Activity)
 * opens add mode, launch(Activity, Person) opens modify mode, and with neither extra a successful
 * add logs in to the Easemob chat server and opens ActivityMain. Every HTTP call carries a request
 * id that comes back in a QueuedRequest through mHandler, and response() branches on that id. An
 * avatar from the camera or gallery is decoded with downsampling, cropped to 128x128, compressed
 * to at most 32 KB and uploaded as Base64. The URL the server returns is kept in mImageUrl and
 * sent with the next add or modify.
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
import android.text.InputType;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.Person;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, and onClick dispatches on the view id.
 */
public class ActivityPersonInfo extends ActivityBase implements
		android.view.View.OnClickListener {

	private TextView tv_finish;
	private TextView tv_goon_add;

	private LinearLayout ll_allergies;
	private LinearLayout ll_changeheadview;

	private ProgressDialog pd;

	private Button btn_male;
	private Button btn_female;
	private EditText et_allergies;
	private EditText et_num;
	private EditText et_age;
	private NetworkImageView iv_headview;
	/**
	 * Holds "male" or "female" and is sent as given; fillData sets it in every mode, so it is set
	 * before any submit.
	 */
	private String sex;
	/**
	 * mAge, allergies and name are written only by submitData, just before a request reads them.
	 */
	private int mAge;
	private String allergies;
	private String name;
	/**
	 * Starts null in every mode and is set only by a successful image upload; ADD_PERSON_AGAIN
	 * resets it to null after its add succeeds.
	 */
	private String mImageUrl;

	/**
	 * Set only when the intent has a "person" extra; modify mode reads its fields and its id.
	 */
	private Person currentPerson;

	/**
	 * Extra keys written by the two launch methods and read in onCreate to pick the mode.
	 */
	private static final String EXTRA_FOR_ADD_PERSON = "add_person";
	private static final String EXTRA_FOR_MODIFY_PERSON = "modify_person";

	/**
	 * Request ids passed to HttpService and echoed back in QueuedRequest.requestId, so response()
	 * can tell which call finished.
	 */
	private static final int MSG_FOR_UPLOAD_IMAGE = 1;
	private static final int ADD_PERSON = 4;
	private static final int ADD_PERSON_AGAIN = 8;
	private static final int MODIFY_PERSON = 16;

	/**
	 * Request codes the launch methods use with startActivityForResult; on success the caller gets
	 * RESULT_OK.
	 */
	private static final int RESULT_START_ACTIVITY = 17;
	private static final int RESULT_START_MODIFY = 18;

	/**
	 * When both flags are false the screen runs in the third mode, where a successful add goes on
	 * to the chat login.
	 */
	private boolean isFromAddPerson = false;
	private boolean isFromModifyPerson = false;

	private Activity mActivity;
	private HttpService mHttpService;

	/**
	 * Volley queue for avatar images, created in onCreate and stopped in onDestroy.
	 */
	private RequestQueue mQueue;
	private ImageLoader.ImageCache imageCache;
	private ImageLoader imageLoader;

	View mPopView;

	// what 0: request failed, what 1: request succeeded
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is built with the activity, on the UI thread, so response and
			// responseError run there and may touch views.
			switch (msg.what) {
			case Constant.MSGCODE_HTTP_ERROR:
				responseError(msg);
				break;
			case Constant.MSGCODE_HTTP_RESPONSE:
				response(msg);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The mode flags and currentPerson must be read before initUI and fillData, which branch
		// on them, and imageLoader must exist before fillData loads the avatar URL.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_personinfo);
		mActivity = this;

		isFromAddPerson = getIntent().getBooleanExtra(EXTRA_FOR_ADD_PERSON,
				false);
		isFromModifyPerson = getIntent().getBooleanExtra(
				EXTRA_FOR_MODIFY_PERSON, false);
		if (getIntent().getSerializableExtra("person") != null) {
			currentPerson = (Person) getIntent().getSerializableExtra("person");
		}

		mQueue = Volley.newRequestQueue(mActivity);
		imageCache = ImageCache.getInstance();
		imageLoader = new ImageLoader(mQueue, imageCache);
		initUI();
		fillData();
		setListener();

	}

	private void initUI() {
		if (isFromAddPerson) {
			setTitle("个人信息");
		} else if (isFromModifyPerson) {
			setTitle("修改家庭成员");
		} else {
			setTitle("添加患者");
		}
		et_allergies = (EditText) findViewById(R.id.et_allergies);
		// TYPE_NULL keeps the soft keyboard from opening, so the allergy text is set only by the
		// dialog that a click opens.
		et_allergies.setInputType(InputType.TYPE_NULL);
		btn_female = (Button) findViewById(R.id.btn_female);
		btn_male = (Button) findViewById(R.id.btn_male);
		tv_finish = (TextView) findViewById(R.id.tv_finish);
		tv_goon_add = (TextView) findViewById(R.id.tv_goon_add);
		ll_changeheadview = (LinearLayout) findViewById(R.id.ll_changeheadview);
		ll_allergies = (LinearLayout) findViewById(R.id.ll_allergies);

		et_num = (EditText) findViewById(R.id.et_num);
		et_age = (EditText) findViewById(R.id.et_age);
		iv_headview = (NetworkImageView) findViewById(R.id.iv_headview);

		// One progress dialog is shared by all requests; cancelling it only hides it, and the
		// request's response is still handled.
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage("请稍侯...");

		mHttpService = HttpService.getInstance(this);
	}

	private void fillData() {
		// The default portrait serves both as the first image and as what NetworkImageView shows
		// while a URL loads.
		iv_headview.setImageResource(R.drawable.defaultportrait);
		iv_headview.setDefaultImageResId(R.drawable.defaultportrait);

		if (isFromModifyPerson) {
			// The same suffix is appended to the uploaded URL in response(), so both paths ask for
			// the same image form.
			if (!TextUtils.isEmpty(currentPerson.avatarUrl)) {
				iv_headview.setImageUrl(currentPerson.avatarUrl
						+ "@128w_128h.jpg", imageLoader);
			}

			et_allergies.setText(StringUtil.toString(currentPerson.allergies));

			// A sex value other than male or female falls back to male, with the male button shown
			// as selected.
			if (currentPerson.sex.equalsIgnoreCase("male")) {
				sex = "male";
				btn_male.setBackgroundResource(R.drawable.btn_radio_on);
				btn_female.setBackgroundResource(R.drawable.btn_radio_off);
			} else if (currentPerson.sex.equalsIgnoreCase("female")) {
				sex = "female";
				btn_male.setBackgroundResource(R.drawable.btn_radio_off);
				btn_female.setBackgroundResource(R.drawable.btn_radio_on);
			} else {
				sex = "male";
				btn_male.setBackgroundResource(R.drawable.btn_radio_on);
				btn_female.setBackgroundResource(R.drawable.btn_radio_off);
			}

			et_num.setText(currentPerson.name);
			// Appending an empty string turns the int age into text for the field.
			et_age.setText(currentPerson.age + "");

		} else {
			sex = "male";
		}
		if (isFromAddPerson) {
			tv_finish.setText("完成");
		} else if (isFromModifyPerson) {
			tv_finish.setText("保存");
			// In modify mode the continue-adding button is hidden, since its handler always sends
			// an add.
			tv_goon_add.setVisibility(View.INVISIBLE);
		} else {
			tv_finish.setText("完成，进入应用");
		}
	}

	private void setListener() {
		btn_female.setOnClickListener(this);
		btn_male.setOnClickListener(this);
		tv_goon_add.setOnClickListener(this);
		tv_finish.setOnClickListener(this);
		ll_changeheadview.setOnClickListener(this);
		et_allergies.setOnClickListener(this);
		ll_allergies.setOnClickListener(this);

		iv_headview.setOnClickListener(this);
	}

	/**
	 * Parses status_code and status_message once for the add and modify cases; the upload case
	 * parses the body again for its url.
	 */
	private void response(Message message) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) message.obj;
		int id = qr.requestId;
		System.out.println("res " + (String) qr.result);
		String res = (String) qr.result;
		int status_code = 0;
		String status_msg = "";
		try {
			JSONObject jsonObject = new JSONObject(res);
			status_code = jsonObject.optInt("status_code");
			status_msg = jsonObject.optString("status_message");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The progress dialog is dismissed before the switch, so the ADD_PERSON path can show it
		// again for the chat login.
		dismissPd();

		switch (id) {
		case MSG_FOR_UPLOAD_IMAGE:
			try {
				JSONObject imageJsonObject = new JSONObject(res);
				int code = imageJsonObject.optInt("status_code");
				String msg = imageJsonObject.optString("status_message");
				// On success only mImageUrl changes and the preview reloads from the server; the
				// local bitmap was already shown in onActivityResult.
				if (code == 0) {
					mImageUrl = imageJsonObject.optString("url");
					iv_headview.setImageUrl(mImageUrl + "@128w_128h.jpg",
							imageLoader);
				} else {
					Toast.makeText(ActivityPersonInfo.this, msg,
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.out.println("yes");
			break;
		case ADD_PERSON:
			if (status_code == 0) {
				Toast.makeText(ActivityPersonInfo.this, "个人信息添加成功",
						Toast.LENGTH_SHORT).show();
				// This branch covers the mode with no launch extras: it logs in to chat and then
				// goes to the main screen. In add mode it returns RESULT_OK and broadcasts
				// "action_for_modify_person" so listeners can refresh.
				if (!isFromAddPerson) {
					showPd();
					testLogin();
				} else {
					setResult(RESULT_OK);
					Intent i = new Intent("action_for_modify_person");
					mActivity.sendBroadcast(i);
					finish();
				}
			} else {
				Toast.makeText(ActivityPersonInfo.this, status_msg,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case ADD_PERSON_AGAIN:
			if (status_code == 0) {
				Toast.makeText(ActivityPersonInfo.this, "个人信息添加成功",
						Toast.LENGTH_SHORT).show();
				// Clears the fields but keeps sex and the screen open; mImageUrl is reset so the
				// next add does not reuse the avatar.
				et_age.setText("");
				et_allergies.setText("");
				et_num.setText("");
				mImageUrl = null;
				iv_headview.setImageResource(R.drawable.defaultportrait);
			} else {
				Toast.makeText(ActivityPersonInfo.this, status_msg,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case MODIFY_PERSON:
			if (status_code == 0) {
				Toast.makeText(ActivityPersonInfo.this, "信息修改成功",
						Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				Intent i = new Intent("action_for_modify_person");
				mActivity.sendBroadcast(i);
				finish();
			} else {
				Toast.makeText(ActivityPersonInfo.this, status_msg,
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every failure dismisses the progress dialog, but only ADD_PERSON shows a network error
	 * toast; the other ids fail silently.
	 */
	private void responseError(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int id = queuedRequest.requestId;
		System.out.println("responseError " + queuedRequest.result);
		dismissPd();
		switch (id) {
		case ADD_PERSON:
			Toast.makeText(ActivityPersonInfo.this, "网络异常，请重试",
					Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}

	}

	private void startChooseImage() {
		Intent choose = new Intent();
		choose.setAction(Intent.ACTION_PICK);
		choose.setType("image/*");
		// This second setAction replaces ACTION_PICK, so the picker runs as GET_CONTENT filtered
		// to image types.
		choose.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(choose, RequestCode.CHOOSE_IMAGE);
	}

	private void startCaptureImage() {
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With storage mounted, the camera is told to write to a fixed file, deleted first so the
		// existence check in onActivityResult sees only the new capture. Without storage no output
		// is set, and the CAPTURE_IMAGE branch then does nothing.
		if (isSDCardMounted()) {
			File imageFile = new File(getHeadNameForCaptureImage());
			if (imageFile.exists()) {
				imageFile.delete();
			}
			Uri uri = Uri.fromFile(imageFile);
			capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		try {
			// The catch turns a failure to start the camera, such as no app handling the intent,
			// into a toast.
			startActivityForResult(capture, RequestCode.CAPTURE_IMAGE);
		} catch (Exception e) {
			Toast.makeText(ActivityPersonInfo.this, "打开相机失败",
					Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

	}

	/**
	 * startCaptureImage and onActivityResult both build this path, so the camera's output file and
	 * the file read back stay the same.
	 */
	private String getHeadNameForCaptureImage() {
		return HaoYiShengConstant.IMG_HEAD_PICTURE_CAMERA + "/"
				+ "HeadPicture.jpg";
	}

	/**
	 * Builds five rows, each a map under key "text", which the dialog's SimpleAdapter binds to
	 * tv_pop_item; the last row means none.
	 */
	private List<Map<String, String>> getData() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();

		map = new HashMap<String, String>();
		map.put("text", "青霉素过敏");
		list.add(map);

		map = new HashMap<String, String>();
		map.put("text", "花粉过敏");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("text", "海鲜牛奶过敏");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("text", "链霉素过敏");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("text", "无");
		list.add(map);

		return list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_headview:
		case R.id.ll_changeheadview: {
			// Each click builds a fresh background window and option sheet and shows both at the
			// bottom of sv_personinfo; each one's dismiss listener closes the other, so they close
			// as a pair.
			final BkPopWindow bkPopWindow = new BkPopWindow(ActivityPersonInfo.this);
			final HeadViewPop sharePopWindow = new HeadViewPop(
					ActivityPersonInfo.this);

			if (bkPopWindow != null && !bkPopWindow.isShowing()) {
				bkPopWindow.showAtLocation(
						(View) findViewById(R.id.sv_personinfo), Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置
			}
			if (sharePopWindow != null && !sharePopWindow.isShowing()) {
				sharePopWindow.showAtLocation(
						(View) findViewById(R.id.sv_personinfo), Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置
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
				// Cancel adds nothing here; closing is left to the dismiss listeners above.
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

			DeviceUtil.hideInputMethod(mActivity, iv_headview);
			break;
		}
		case R.id.tv_finish:
			// submitData fills name, mAge and allergies, which the request reads. Add mode and the
			// no-extras mode both send ADD_PERSON and differ only in response().
			boolean suc = submitData();
			if (suc) {
				showPd();
				if (isFromModifyPerson) {
					mHttpService.modifyPerson(mHandler, MODIFY_PERSON,
							currentPerson.id, name, sex, mAge, allergies,
							mImageUrl);
				} else {
					mHttpService.addPerson(mHandler, ADD_PERSON, name, sex,
							mAge, allergies, mImageUrl);
				}
			}
			break;
		case R.id.btn_female:
			sex = "female";
			btn_female.setBackgroundResource(R.drawable.btn_radio_on);
			btn_male.setBackgroundResource(R.drawable.btn_radio_off);
			break;
		case R.id.btn_male:
			sex = "male";
			btn_female.setBackgroundResource(R.drawable.btn_radio_off);
			btn_male.setBackgroundResource(R.drawable.btn_radio_on);
			break;
		case R.id.ll_allergies:
		case R.id.et_allergies:
			// The dialog hands the chosen row's text back through DialogData, which writes it into
			// et_allergies.
			MyDialog myDialog = new MyDialog(ActivityPersonInfo.this,
					new DialogData() {
						@Override
						public void setContent(String content) {
							et_allergies.setText(content);
						}
					});
			myDialog.show();
			break;
		case R.id.tv_goon_add:
			boolean addSuc = submitData();
			if (addSuc) {
				showPd();
				// Adds with ADD_PERSON_AGAIN and the picked image URL. On success the response
				// clears the form and the image so another person can be entered.
				mHttpService.addPerson(mHandler, ADD_PERSON_AGAIN, name, sex,
						mAge, allergies, mImageUrl);
			}
			break;
		}
	}

	/**
	 * Checks in order: age present, name present, then age from 1 to 99. For example, age "25"
	 * with an empty name gives the name toast, and age "0" gives the real-age toast. Returns true
	 * only when all three pass.
	 */
	private boolean submitData() {
		boolean isValid = false;

		name = et_num.getText().toString();
		if (!TextUtils.isEmpty(et_age.getText().toString())) {
			mAge = Integer.parseInt(et_age.getText().toString());
			allergies = et_allergies.getText().toString();
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(ActivityPersonInfo.this, "姓名不能为空",
						Toast.LENGTH_SHORT).show();
				isValid = false;
			} else if (mAge <= 0 || mAge >= 100) {
				Toast.makeText(ActivityPersonInfo.this, "请填写真实年龄",
						Toast.LENGTH_SHORT).show();
				isValid = false;
			} else {
				isValid = true;
			}
		} else {
			Toast.makeText(ActivityPersonInfo.this, "年龄不能为空", Toast.LENGTH_SHORT)
					.show();
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Request codes for the image picker and the camera, matched in onActivityResult.
	 */
	public class RequestCode {
		static final int CHOOSE_IMAGE = 101;
		static final int CAPTURE_IMAGE = 102;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a user backing out, are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RequestCode.CHOOSE_IMAGE:// 回调到bitmap
				String picPath = getRealPathFromURI(data.getData());
				BitmapFactory.Options pre = new BitmapFactory.Options();
				// inJustDecodeBounds reads only the dimensions into pre.outWidth and
				// pre.outHeight, without allocating pixels.
				pre.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picPath, pre);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel. If either side is over 2560 the image is decoded
				// at half size, so 3000x2000 becomes 1500x1000.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				if (pre.outHeight > 2560 || pre.outWidth > 2560) {
					options.inSampleSize = 2;
				}

				// On SDK 11 and below, both sides over 2300 also halve the size: 2400x2400 becomes
				// 1200x1200, while 2400x1800 stays full size.
				if (Build.VERSION.SDK_INT <= 11) {// android 3.0及以下
					if (pre.outHeight > 2300 && pre.outWidth > 2300) {
						options.inSampleSize = 2;
					}
				}

				Bitmap bitmap1 = BitmapFactory.decodeFile(picPath, options);
				// If the file cannot be decoded, nothing is shown or uploaded.
				if (bitmap1 == null) break;
				iv_headview.setImageBitmap(bitmap1);
				showPd();
				// The upload sends the 128x128 JPEG from getDataFromBitmap; its reply comes back
				// as MSG_FOR_UPLOAD_IMAGE.
				mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE,
						Base64.encodeToString(getDataFromBitmap(bitmap1), false),
						"image/jpeg");
				break;
			case RequestCode.CAPTURE_IMAGE:// 回调到bitmap
				System.out.println("CAPTURE_IMAGE");
				// The capture is read from the fixed file rather than from the result intent,
				// because EXTRA_OUTPUT told the camera to write there.
				File file = new File(getHeadNameForCaptureImage());
				if (isSDCardMounted()) {
					if (file.exists()) {
						BitmapFactory.Options pre3 = new BitmapFactory.Options();
						pre3.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), pre3);

						BitmapFactory.Options options3 = new BitmapFactory.Options();
						options3.inPreferredConfig = Bitmap.Config.RGB_565;
						// Applies the same downsampling rules as the gallery branch.
						if (pre3.outHeight > 2560 || pre3.outWidth > 2560) {
							options3.inSampleSize = 2;
						}

						if (Build.VERSION.SDK_INT <= 11) {// android 3.0及以下
							if (pre3.outHeight > 2300 && pre3.outWidth > 2300) {
								options3.inSampleSize = 2;
							}
						}

						Bitmap bitmap3 = BitmapFactory.decodeFile(
								file.getAbsolutePath(), options3);

						iv_headview.setImageBitmap(bitmap3);

						showPd();
						mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE,
								Base64.encodeToString(getDataFromBitmap(bitmap3), false),
								"image/jpeg");
					}
				}

				break;
			default:
				break;
			}
		}

	}

	/**
	 * Resolves a picked image URI to a file path in one of three ways: a KitKat image document id,
	 * a file URI, or a plain content query.
	 */
	@SuppressLint("NewApi")
	private String getRealPathFromURI(Uri contentUri) {
		System.out.println(contentUri);
		String filePath = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(mActivity, contentUri)
				&& DocumentsContract.getDocumentId(contentUri).startsWith("image:")) {
			// Image document ids have the form "image:id", e.g. "image:42". The part after the colon,
			// "42", is looked up as _ID among external images.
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
			// Other content URIs are queried for the DATA column of their first row.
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
	 * The guards make repeated show and dismiss calls harmless, since several paths call both.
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
	 * 测试登陆环信
	 * 
	 * */
	private void testLogin() {

		// Logs in with the uid as a string and the stored Easemob password. On success it opens
		// ActivityMain and finishes, so back does not return to this form.
		EMChatManager.getInstance().login(
				new Integer(HaoyishengApplication.getInstance().getUid())
						.toString(),
				HaoyishengApplication.getInstance().getEasemobPasswd(),
				new EMCallBack() {

					@Override
					public void onSuccess() {
						dismissPd();
						Intent mainIntent = new Intent(ActivityPersonInfo.this,
								ActivityMain.class);
						startActivity(mainIntent);
						finish();
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(final int code, final String message) {
						// The error toast and dismiss are posted to mHandler so they run on the UI
						// thread; the user stays on this screen.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								dismissPd();
								Toast.makeText(getApplicationContext(),
										"登录失败: " + message, Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				});
	}

	/**
	 * Scales the shorter side to 128 keeping the aspect ratio, centre-crops to 128x128, then
	 * lowers the JPEG quality until the bytes fit 32 KB. Example: 400x300 has ratio 1.33, so it
	 * scales to 170x128, and the crop starts at x=21 to give 128x128. A 100x60 image stays at
	 * 100x60.
	 */
	private byte[] getDataFromBitmap(Bitmap bitmap) {
		Bitmap child = null;
		if (bitmap.getWidth() < 128 && bitmap.getHeight() < 128) {
			child = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
					bitmap.getHeight(), true);

		} else if (((float) bitmap.getWidth()) / ((float) bitmap.getHeight()) > 1.0f) {
			child = Bitmap.createScaledBitmap(bitmap,
					(int) (128.0f * (float) bitmap.getWidth()
							/ bitmap.getHeight()), 128, true);
		} else {
			// A square or tall image takes this branch: 300x300 gives 128x128, and 100x200 is
			// enlarged to 128x256.
			child = Bitmap.createScaledBitmap(bitmap, 128, (int) (128.0f
					* (float) bitmap.getHeight() / bitmap.getWidth()), true);
		}
		// Centre crop. The offsets are half the overflow past 128 on each axis, so the side that
		// was scaled to exactly 128 gets offset 0; a side under 128 is kept whole.
		child = Bitmap.createBitmap(child, Math.max(0, (child.getWidth() - 128) / 2),
				Math.max(0, (child.getHeight() - 128) / 2), Math.min(128, child.getWidth()), Math.min(128, child.getHeight()));

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		int qu = 100;
		child.compress(Bitmap.CompressFormat.JPEG, qu, os);
		System.out.println(child.getWidth() + "x" + child.getHeight());
		System.out.println(os.toByteArray().length);
		// Quality steps are 100, 90, down to 10, then 9, 8, down to 0; the loop stops at 0 even if
		// the result is still over 32768 bytes.
		while (os.toByteArray().length > 32768 && qu > 0) { // 大于32k循环压缩
			if (qu > 10) {
				qu -= 10; // 每次降低10的压缩质量
			} else {
				qu--;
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

	private void recycleBitMap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Allergy picker dialog, using the outer getData list and mActivity for its adapter.
	 */
	class MyDialog extends Dialog {
		private DialogData mDialogData;

		public MyDialog(Context context, DialogData data) {
			super(context);
			mDialogData = data;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The no-title feature must be requested before setContentView, or the window rejects
			// it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = getWindow();
			setContentView(R.layout.pop_allergies);

			final List<Map<String, String>> list = getData();

			ListView listView = (ListView) findViewById(R.id.lv_pop);

			SimpleAdapter adapter = new SimpleAdapter(mActivity, list,
					R.layout.pop_allergies_item, new String[] { "text" },
					new int[] { R.id.tv_pop_item });

			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);

			listView.setAdapter(adapter);

			WindowManager.LayoutParams winLayoutParams = window.getAttributes();

			Display display = window.getWindowManager().getDefaultDisplay();
			// Sets the width to two thirds of the display width; a 1080-pixel screen gives 720.
			winLayoutParams.width = (int) (display.getWidth() / 1.5);
			window.setAttributes(winLayoutParams);

			window.setBackgroundDrawableResource(android.R.color.white);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes the same list the adapter shows, so the clicked row's text
					// is passed back before the dialog closes.
					mDialogData.setContent(list.get(position).get("text"));
					dismiss();
				}

			});

		}
	}

	/**
	 * Callback through which MyDialog returns the chosen allergy text.
	 */
	public interface DialogData {
		void setContent(String content);
	}

	/**
	 * Opens add mode; on success the result returns under RESULT_START_ACTIVITY.
	 */
	public static void launch(Activity activity) {
		Intent i = new Intent();
		i.setClass(activity, ActivityPersonInfo.class);
		i.putExtra(EXTRA_FOR_ADD_PERSON, true);
		activity.startActivityForResult(i, RESULT_START_ACTIVITY);
	}

	/**
	 * Opens modify mode with the person passed as a serializable extra, which onCreate reads back
	 * as currentPerson.
	 */
	public static void launch(Activity activity, Person p) {
		Intent i = new Intent();
		i.setClass(activity, ActivityPersonInfo.class);
		i.putExtra(EXTRA_FOR_MODIFY_PERSON, true);
		i.putExtra("person", p);
		activity.startActivityForResult(i, RESULT_START_MODIFY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue created in onCreate, so pending avatar image loads end with the
		// activity.
		mQueue.stop();
	}
}
