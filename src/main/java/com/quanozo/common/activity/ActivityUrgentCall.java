/*
 * Lets the user pick a doctor, an expiry period, a description and photos, then sends an urgent
 * call-back request to the server. Photos come from the gallery or camera through
 * onActivityResult. They are downsampled, scaled to at most 720 px on the long side, re-encoded as
 * JPEG of about 256 KB or less, Base64-encoded and uploaded through HttpService. Each returned URL
 * is kept in currentStrings and shown as a thumbnail. Every HTTP reply arrives on mHandler, which
 * closes the progress dialog and routes the reply by request id in response.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.User;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: ActivityUrgentCall.java
 * @Package com.quanozo.common.activity
 * @Description: 紧急呼叫
 */
public class ActivityUrgentCall extends ActivityBase implements OnClickListener {
	
	//item初始化：(:PS:钱/10 = 花朵)
	private int expier_time = 3;//3，6，12，24，0
	/**
	 * Maps a spinner position to expiry hours, with 0 meaning no limit. Positions must stay within
	 * the keys 0–4, because a missing key returns null and unboxing it into expier_time would
	 * throw.
	 */
	private Map<Integer,Integer> expireTimeMap=new HashMap<Integer,Integer>(){{
		this.put(0, 3);//3小时
		this.put(1, 6);//6小时
		this.put(2, 12);//12小时
		this.put(3, 24);//24小时
		this.put(4,0);//不限时
	}};
	
	private InputMethodManager im;
	// 添加图片部分
	private LinearBreakedLayout lblAddMedicalAddImage;
	private ImageView ivAddMedicalAddImage;
	/**
	 * Image URLs returned by the upload calls, in upload order; the whole list is sent with the
	 * urgent call.
	 */
	private ArrayList<String> currentStrings;

	private TextView priceTv;
	private TextView accountTv;
	private Button chargeBtn;
	private TextView sendBtn;
	private User curUser;
	private RequestQueue mQueue;
	private ImageLoader.ImageCache imageCache;
	private ImageLoader imageLoader;

	private View addDoctorRl;
	private TextView doctorTv;
	private EditText descEt;
	private Spinner spinner;
	private SpinnerAdapter spinnerAdapter;//spinner的适配器
	private  Activity mActivity;
	/**
	 * Used as the request id of image uploads, so response can tell them apart from
	 * NOTIFY_ADD_URGENT_CALL.
	 */
	private static final int MSG_FOR_UPLOAD_IMAGE = 0x1122;
	private HttpService mHttpService;
	private ProgressDialog pd;

	/**
	 * The activity request code for choosing a doctor is 1, and the HTTP request id for submitting
	 * the call is 2; the image request codes 101 and 102 sit apart from both.
	 */
	private final int REQUESTCODE_CHOOSE_DOCTOR = 1;
	private final int NOTIFY_ADD_URGENT_CALL = REQUESTCODE_CHOOSE_DOCTOR + 1;

	/**
	 * Parses the reply body as JSON. A non-zero status_code shows the server's message whatever
	 * the request was. Otherwise the reply is handled by requestId: a submitted call updates the
	 * cached balance and closes the screen, and an uploaded image adds its URL.
	 */
	private void response(Message message) {
		HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
		int requestId = queuedRequest.requestId;
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject((String)queuedRequest.result);
		} catch (JSONException e1) {
			e1.printStackTrace();
			responseError(message);
			return;
		}
		//判断是否有错误
		if (jsonObject.optInt("status_code") != 0)
		{
			Toast.makeText(mActivity,jsonObject.optString("status_message"),Toast.LENGTH_SHORT).show();
			sendBtn.setOnClickListener(this);
		}
		else {
			switch (requestId) {
			case NOTIFY_ADD_URGENT_CALL://处理已经开始发出的紧急联系请求
				sendBtn.setOnClickListener(this);
				Toast.makeText(mActivity,"提交成功",Toast.LENGTH_SHORT).show();
				try {
					// Copies the balance the server reports after charging, so the next balance
					// check in onClick uses the new figure.
					HaoyishengApplication.accountMoney=jsonObject.getJSONObject("user").optInt("balance");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.finish();
				break;
			case MSG_FOR_UPLOAD_IMAGE://图片处理按照原来的处理
				try {
					// The body is parsed a second time here; its url field feeds both the list
					// sent with the call and the visible thumbnail.
					JSONObject imageJsonObject = new JSONObject((String)queuedRequest.result);
					currentStrings.add(imageJsonObject.optString("url"));
					insertImageUrlToLBL(imageJsonObject.optString("url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			}
		}
	}

	private void responseError(Message message) {
		sendBtn.setOnClickListener(this);
		Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Created without a Looper, so it runs on the thread that builds the activity. Both branches
	 * close the progress dialog before handling the reply.
	 */
	private Handler mHandler=new Handler(){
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
		};
	};
	
	//初始化
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity=this;
		mHttpService = HttpService.getInstance(mActivity);
		im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.activity_urgentcall);
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so the balance is current after returning from the recharge
		// screen.
		accountTv.setText("账户余额" + HaoyishengApplication.getInstance().getAccountBalance() + "元");
	}
	
	public void initView() {
		//取得小ID
		 priceTv = (TextView) findViewById(R.id.price_view);
		 accountTv = (TextView) findViewById(R.id.acc_view);
		 chargeBtn = (Button) findViewById(R.id.buttonBuy);
		 addDoctorRl = findViewById(R.id.rl_add_doctor);
		 doctorTv = (TextView) findViewById(R.id.tv_add_doctor_choose);
		 sendBtn = (TextView) findViewById(R.id.sendBtn);
		 descEt = (EditText) findViewById(R.id.desc_view);
		 lblAddMedicalAddImage = (LinearBreakedLayout) findViewById(R.id.lbl_add_medical_add_image);
		 ivAddMedicalAddImage = (ImageView) findViewById(R.id.iv_add_medical_add_image);
		

		spinner = (Spinner) findViewById(R.id.spinnerTime);
		// 加载适配器
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.time, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Stores only the hours value; nothing is sent until the send button is pressed.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				expier_time=expireTimeMap.get(new Integer(position));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		ivAddMedicalAddImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				im.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// The limit is checked against the layout's child count, which includes its
				// non-thumbnail children as well as the thumbnails.
				if (lblAddMedicalAddImage != null
					&& lblAddMedicalAddImage.getChildCount() >= 10) {
				Toast.makeText(mActivity, "最多添加8张", Toast.LENGTH_SHORT)
					.show();
				} else {

				final BkPopWindow bkPopWindow = new BkPopWindow(mActivity);
				final HeadViewPop sharePopWindow = new HeadViewPop(mActivity);
				// 显示窗口
				if (bkPopWindow != null && !bkPopWindow.isShowing()) {
					bkPopWindow.showAtLocation(
							(View) findViewById(R.id.sv_content), Gravity.BOTTOM, 0,
							0); // 设置layout在PopupWindow中显示的位置
				}
				if (sharePopWindow != null && !sharePopWindow.isShowing()) {
				
					sharePopWindow.showAtLocation(
								(View) findViewById(R.id.sv_content), Gravity.BOTTOM, 0,
								0); // 设置layout在PopupWindow中显示的位置
				}
				// Each popup dismisses the other when it closes, so the pair always closes
				// together. The isShowing checks end the chain after one round.
				bkPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								if (sharePopWindow != null
									&& sharePopWindow.isShowing()) {
									sharePopWindow.dismiss();
								}
							}
						});
				sharePopWindow
							.setOnDismissListener(new PopupWindow.OnDismissListener() {
								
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
			}
		}
	});
		sendBtn.setOnClickListener(this);
		addDoctorRl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ActivityChooseDoctor.launch(REQUESTCODE_CHOOSE_DOCTOR, mActivity);
			}
		});
		
		// curUser is still null during onCreate, so this always clears the label; the doctor's
		// name is filled in by onActivityResult.
		if (curUser != null) {
			doctorTv.setText(StringUtil.toString(curUser.getNick()));
		}
		else
		{
			doctorTv.setText("");	
		}
			chargeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ActivityRecharge.class);
				startActivity(intent);
			}
		});

       //初始化pd
		pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.setMessage("请稍候...");
         // Called with descEt's window token, which may be null this early in onCreate.
         im.hideSoftInputFromInputMethod(descEt.getWindowToken(), 0);
	}
	
	public void initData() {
		setTitle("紧急联系医生回呼");
        currentStrings = new ArrayList<String>();
		mQueue = Volley.newRequestQueue(mActivity);
		imageCache = ImageCache.getInstance();
		imageLoader = new ImageLoader(mQueue, imageCache);
		priceTv.setText("需要花朵");
		accountTv.setText("账户余额" + HaoyishengApplication.getInstance().getAccountBalance() + "元");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A doctor pick sets curUser and the price label. The switch below matches no case for
		// request code 1.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_CHOOSE_DOCTOR) {
			curUser = (User) data.getSerializableExtra("user");
			if (curUser != null) {
				doctorTv.setText(StringUtil.toString(curUser.getNick()));
				// The price field is divided by 100 to get yuan, and yuan by 10 to get flowers,
				// both with integer division. For example, 5000 gives 50 yuan and 5 flowers, and
				// 1999 gives 19 yuan and 1 flower.
				int priceYuan = curUser.getUnrgentPrice()/100;
				int flowers = priceYuan / 10;
				priceTv.setVisibility(View.VISIBLE);//显示出Price
				priceTv.setText("需要花朵" + flowers + "朵，（价值" + priceYuan + "元）");
			} else {
				doctorTv.setText("");	
			}
		}
		
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap bitmap;
		switch (requestCode) {
		case 101:
			String picPath = getRealPathFromURI(data.getData());
			
			 // The first decode reads only the dimensions. If either side exceeds 2560,
			 // inSampleSize 2 halves both sides, so 3000x2000 decodes as 1500x1000. RGB_565 uses
			 // two bytes per pixel.
			 BitmapFactory.Options pre = new BitmapFactory.Options();
			 pre.inJustDecodeBounds = true;
			 BitmapFactory.decodeFile(picPath,pre);
			 BitmapFactory.Options options = new BitmapFactory.Options();
			 options.inPreferredConfig = Bitmap.Config.RGB_565;
			 if (pre.outHeight > 2560 || pre.outWidth > 2560) {
				 options.inSampleSize = 2;
			 }
			 if (Build.VERSION.SDK_INT <= 11) {
				 if (pre.outHeight > 2300 && pre.outWidth > 2300) {
					 options.inSampleSize = 2;
				 }
			 }
			 bitmap = BitmapFactory.decodeFile(picPath, options);
			// If the file cannot be decoded, nothing is uploaded and the progress dialog stays
			// closed.
			if (bitmap == null) break;
			
			showPd();

			mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE, Base64.encodeToString(getDataFromBitmap(bitmap), false), "image/jpeg");
		break;
		case 102:
			System.out.println("CAPTURE_IMAGE");
			// The camera wrote to the fixed path from getHeadNameForCaptureImage. Without external
			// storage no output path was given, so nothing is uploaded.
			File pictureFile = new File(getHeadNameForCaptureImage());
			
			if (isSDCardMounted()) {
				if (pictureFile.exists()) {
					 BitmapFactory.Options pre2 = new BitmapFactory.Options();
					 pre2.inJustDecodeBounds = true;
					 BitmapFactory.decodeFile(pictureFile.getAbsolutePath(),pre2);
					 BitmapFactory.Options options2 = new BitmapFactory.Options();
					 options2.inPreferredConfig = Bitmap.Config.RGB_565;
					 if (pre2.outHeight > 2560 || pre2.outWidth > 2560) {
						 options2.inSampleSize = 2;
					 }
					 if (Build.VERSION.SDK_INT <= 11) {
						 if (pre2.outHeight > 2300 && pre2.outWidth > 2300) {
							 options2.inSampleSize = 2;
						 }
					 }
					 // Unlike the gallery branch, a null bitmap here is not checked before
					 // getDataFromBitmap.
					 bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options2);
					 showPd();
					mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE, Base64.encodeToString(getDataFromBitmap(bitmap), false), "image/jpeg");
				}
			}
		}
	}
	
	//相册
	private void startChooseImage() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 101);
	}
	
	private void startCaptureImage() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (isSDCardMounted()) {
			// Any earlier capture is deleted first, so the exists check in onActivityResult only
			// passes when the camera has written a new file.
			File fileTemp = new File(getHeadNameForCaptureImage());
			if(fileTemp.exists())
			{
				fileTemp.delete();
			}
			Uri photoUri = Uri.fromFile(fileTemp);
			
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri );
		}
		try
		{
			// Throws when no camera app handles the intent; the user then sees a toast instead.
			startActivityForResult(intent, 102);
		}
		catch (Exception e) {
			Toast.makeText(this, "打开相机失败", Toast.LENGTH_LONG).show();
		}
	}
	public static boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	private String getHeadNameForCaptureImage() {
		StringBuffer sb = new StringBuffer();
		// Always the same file name, so each capture overwrites the previous one.
		sb.append(HaoYiShengConstant.IMG_HEAD_PICTURE_CAMERA).append("/").append("HeadPicture").append(".").append("jpg");
		return sb.toString();
	}
	
	@SuppressLint("NewApi")
	private String getRealPathFromURI(Uri contentUri) {
		System.out.println(contentUri);
		String result = null;
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// On API 19 and above an image document id has the form image:id, e.g. "image:42" gives "42",
		// which is then looked up in external MediaStore images.
		if (currentapiVersion >= 19
			&& DocumentsContract.isDocumentUri(mActivity, contentUri)
				&& DocumentsContract.getDocumentId(contentUri).startsWith("image:")) {
			// Everything after the first colon up to the next one is taken as the MediaStore _ID.
			String wholeID = DocumentsContract.getDocumentId(contentUri);
			String id = wholeID.split(":")[1];
			String[] column = { MediaStore.Images.Media.DATA };
			String sel = MediaStore.Images.Media._ID + "=?";
			Cursor cursor = mActivity.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
					new String[] { id }, null);
			int columnIndex = cursor.getColumnIndex(column[0]);
			if (cursor.moveToFirst()) {
				result = cursor.getString(columnIndex);
			}
			cursor.close();
		} else if (contentUri.getScheme().equals("file")) {
			result = contentUri.getSchemeSpecificPart();
		} else {
			// Any other content URI is queried directly for its DATA column.
			String[] project = { MediaStore.Images.Media.DATA };
			Cursor cursor = mActivity.getContentResolver().query(contentUri,
					project, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
			cursor.close();
		}
		return result;
	}
	
	private byte[] getDataFromBitmap(Bitmap bitmap) {
		Bitmap resizedBmp;
		// Images under 720 on both sides keep their size. Otherwise the longer side becomes 720
		// with the aspect kept: 1440x1080 becomes 720x540 and 1080x1440 becomes 540x720. A square
		// takes the else branch and becomes 720x720.
		if (bitmap.getWidth() < 720 && bitmap.getHeight() < 720) {
			resizedBmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
					bitmap.getHeight(), true);
		} else {
			if ((float) bitmap.getWidth() / bitmap.getHeight() > 1) {
				resizedBmp = Bitmap.createScaledBitmap(bitmap, 720,
						(int) (720 * (float) bitmap.getHeight() / bitmap.getWidth()),
						true);
			} else {
				resizedBmp = Bitmap.createScaledBitmap(bitmap,
						(int) (720 * (float) bitmap.getWidth() / bitmap.getHeight()),
						720, true);
			}
		}
		System.out.println(resizedBmp.getWidth() + "x"
				+ resizedBmp.getHeight());
		int quality = 100;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		resizedBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		System.out.println(baos.toByteArray().length);
		// Quality falls by 10 down to 10, then by 1. The loop stops once the JPEG is at most 256
		// KB, or at quality 0 whatever the size.
		while (baos.toByteArray().length > 256 * 1024 && quality > 0) {
			if (quality > 10) {
				quality -= 10;
			} else {
				quality -= 1;
			}
			System.out.println(quality);
			baos = new ByteArrayOutputStream();
			resizedBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		byte[] bytes = baos.toByteArray();
		if (baos != null) {
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}
	
	private void insertImageUrlToLBL(final String url) {

		if (lblAddMedicalAddImage != null ) {
			NetworkImageView childImageView = new NetworkImageView(mActivity);
			childImageView
					.setLayoutParams(new LinearBreakedLayout.LayoutParams(
							DeviceUtil.convertDipToPx(mActivity, 70),
							DeviceUtil.convertDipToPx(mActivity, 70)));
			// The suffix asks the server for a 128x128 thumbnail, while a click opens the plain
			// url.
			childImageView
					.setImageUrl(
							url
									+ "@128w_128h.jpg",
							imageLoader);// 显示缩略图
			childImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ShowBigImageCommon.launchForShowPicOnly(mActivity,url);
				}
			});
			// 添加点击放大图片手势

			lblAddMedicalAddImage.addView(childImageView,
					lblAddMedicalAddImage.getChildCount() - 2);
		}
	}

	
	 /**
	  * Does nothing if the dialog is already showing, so overlapping uploads show a single dialog.
	  */
	 private void showPd()
    {  if (pd!=null) {
    	if(!pd.isShowing())
 		{
		pd.show();
		}
	}
    }

	 /**
	  * Safe to call for any reply, including one that arrives when no dialog is showing.
	  */
	 private void dismissPd(){
	 if (pd!=null) {
		 if (pd.isShowing()) {
			pd.dismiss();
		}
	}
		 }
	//点击事件
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sendBtn:  //急呼求情回拔

			if(curUser !=null)
			{
				// Compares the raw price field with the cached balance, which is updated by
				// onResume's source and by each successful submit.
				if (curUser.getUnrgentPrice() > HaoyishengApplication.accountMoney) {
				Toast.makeText(mActivity, "余额不足，请充值！", Toast.LENGTH_LONG).show();
				break;
			}
				showPd();//显示pd
				// The listener is cleared to block repeat submissions. Both the success path and
				// responseError restore it, and so does a refusal.
				sendBtn.setOnClickListener(null);
				// getUid must hold a decimal integer, or Integer.parseInt throws. currentStrings
				// holds only uploads that have completed so far.
				mHttpService.addUrgentCall(mHandler, NOTIFY_ADD_URGENT_CALL, 
						Integer.parseInt(curUser.getUid()), expier_time, 
						descEt.getEditableText().toString(), currentStrings);
			}
			else
			{
				Toast.makeText(mActivity, "必须要选择一名医生才可以", Toast.LENGTH_LONG).show();
			}
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue that loads the thumbnails; uploads and the submit go through
		// HttpService instead.
		mQueue.stop();
	}
}
