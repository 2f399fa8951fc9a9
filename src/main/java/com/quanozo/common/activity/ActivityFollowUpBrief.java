/*
 * Lets the user request a paid series of follow-up reports from a chosen doctor, either after a
 * clinic visit or after a hospital stay, depending on the "type" extra. The user picks a doctor
 * through another activity, sets the report interval and count with two spinners, and sees the
 * total charge recomputed each time. Photos come from the camera or the gallery; each is shrunk,
 * compressed, Base64-encoded and uploaded, and the returned URL goes into currentStrings and is
 * shown as a thumbnail. Submitting sends the text, doctor id, time, count and those URLs. Every
 * HTTP reply arrives through mHandler and is routed by request id in response().
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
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
import android.text.TextUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.FollowDetail;
import com.quanozo.common.model.FollowUpArray;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门诊后观察期随访
 * 住院后随访
 */
public class ActivityFollowUpBrief extends ActivityBase implements OnClickListener{
    
    /**
     * Request code for the doctor picker. It differs from the 101 (gallery) and 102 (camera) codes
     * used in onActivityResult, so the three results can't be confused.
     */
    private final int REQUESTCODE_CHOOSE_DOCTOR = 1;
    /**
     * Request id passed to addFollowUpBrief and matched again in response() to recognise the
     * submit reply.
     */
    private final int NOTIFY_ADD_FOLLOWUP_BRIEF = 1;
    private Activity mActivity;
    /**
     * Days between reports. The default of 3 matches spinnerTime.setSelection(2), because the
     * listener maps position to position + 1.
     */
    private int time = 3;
    /**
     * Number of reports. The default of 2 matches spinnerCount.setSelection(1) under the same
     * position + 1 mapping.
     */
    private int count = 2;
    /**
     * Read from the intent in onCreate and compared with "in_hospital" or "outpatient" throughout.
     * It must be non-null, because type.equals would throw.
     */
    private String type;
    private User curUser;
    private ProgressDialog pd;
    
    private TextView timeTv,priceTv,button,accountTv;
    private RequestQueue mQueue;
    private ImageLoader.ImageCache imageCache;
    private ImageLoader imageLoader;
    private HttpService mHttpService;
    
    private Button chargeBtn;
    private View addDoctorRl;//选择医生
    private TextView doctorTv;//所选医生昵称
    private Spinner spinnerTime;//频率选择
    private Spinner spinnerCount;//周期选择
    private LinearBreakedLayout lblAddMedicalAddImage;	// 图片
    private ImageView ivAddMedicalAddImage ;
    private EditText descEt;
    /**
     * Server URLs of the uploaded images, in upload order. The whole list is sent with the submit
     * request.
     */
    private ArrayList<String> currentStrings;
	private InputMethodManager im;
    
    //消息代码
    private static final int MSG_FOR_UPLOAD_IMAGE = 4386;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mHttpService = HttpService.getInstance(mActivity);
        im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_followup_brief);
        // type is read before initView and initData because both branch on it.
        type = getIntent().getStringExtra("type");
        initView();
        initData();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Refreshed on every resume so the balance is current after coming back from the recharge
    	// screen that chargeBtn opens.
    	accountTv.setText("账户余额"+HaoyishengApplication.getInstance().getAccountBalance()+"元");
    }
    private void initView() {
		timeTv = (TextView) findViewById(R.id.timeTv);
		priceTv = (TextView) findViewById(R.id.price_view);
		accountTv = (TextView) findViewById(R.id.acc_view);
		chargeBtn = (Button) findViewById(R.id.buttonBuy);
		addDoctorRl = findViewById(R.id.rl_add_doctor);
		doctorTv = (TextView) findViewById(R.id.tv_add_doctor_choose);
		descEt = (EditText) findViewById(R.id.desc_view);
		// Prices are divided by 100 before the 元 label, so they are held in hundredths of a yuan.
		// For example, a price of 5000 with count 2 gives 2 * 5000 / 100 = 100 元. Integer division
		// drops any remainder.
		if (curUser != null) {
			if (type.equals("in_hospital")) {
				timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
						+ "此随访共收费" + count * curUser.getInHospitalPrice() / 100
						+ "元，如果医生没有确认接收的话，费用将返回您的账户。");
			} else {
				timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
						+ "此随访共收费" + count * curUser.getOutPatientPrice() / 100
						+ "元，如果医生没有确认接收的话，费用将返回您的账户。");
			}
		} else {
			timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
					+ "此随访共收费XX元，如果医生没有确认接收的话，费用将返回您的账户。");
		}
		spinnerTime = (Spinner) findViewById(R.id.spinnerDay);
		ArrayAdapter<CharSequence> timeAdapter = ArrayAdapter
				.createFromResource(this, R.array.timeSpace,
						android.R.layout.simple_spinner_item);
		timeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTime.setAdapter(timeAdapter);
		// Selecting a position makes the listener fire once layout runs, which recomputes the text
		// from time and count.
		spinnerTime.setSelection(2);
		spinnerTime.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 means every 1 day. The summary text is rebuilt from the new time and
				// the current count, using the price for the current type.
				time = position + 1;
				if (curUser != null) {
					if (type.equals("in_hospital")) {
						timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
								+ "此随访共收费" + count * curUser.getInHospitalPrice()
								/ 100 + "元，如果医生没有确认接收的话，费用将返回您的账户。");
					} else {
						timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
								+ "此随访共收费" + count * curUser.getOutPatientPrice()
								/ 100 + "元，如果医生没有确认接收的话，费用将返回您的账户。");
					}
				} else {
					timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
							+ "此随访共收费XX元，如果医生没有确认接收的话，费用将返回您的账户。");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinnerCount = (Spinner) findViewById(R.id.spinnerCount);
		ArrayAdapter<CharSequence> countAdapter = ArrayAdapter
				.createFromResource(this, R.array.count,
						android.R.layout.simple_spinner_item);
		countAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCount.setAdapter(countAdapter);
		spinnerCount.setSelection(1);
		spinnerCount.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 means 1 report. The total shown is count times the per-report price,
				// divided by 100.
				count = position + 1;
				if (curUser != null) {
					if (type.equals("in_hospital")) {
						timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
								+ "此随访共收费" + count * curUser.getInHospitalPrice()
								/ 100 + "元，如果医生没有确认接收的话，费用将返回您的账户。");
					} else {
						timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
								+ "此随访共收费" + count * curUser.getOutPatientPrice()
								/ 100 + "元，如果医生没有确认接收的话，费用将返回您的账户。");
					}
				} else {
					timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
							+ "此随访共收费XX元，如果医生没有确认接收的话，费用将返回您的账户。");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		lblAddMedicalAddImage = (LinearBreakedLayout) findViewById(R.id.lbl_add_medical_add_image);
		ivAddMedicalAddImage = (ImageView) findViewById(R.id.iv_add_medical_add_image);
		button = (TextView) findViewById(R.id.sendBtn);
		button.setOnClickListener(this);
		//上传图片
		ivAddMedicalAddImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The soft keyboard is hidden first so it doesn't cover the popups anchored at the
				// bottom of sv_content.
				im.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// The limit is checked against the total child count of the layout, and thumbnails
				// are inserted into that same layout.
				if (null != lblAddMedicalAddImage
						&& lblAddMedicalAddImage.getChildCount() >= 10) {
					Toast.makeText(mActivity, "最多添加8张", Toast.LENGTH_SHORT).show();
				} else {
					// Two popups are shown together, a backdrop and the action sheet. The dismiss
					// listeners below let dismissing either one close the other.
					final BkPopWindow bkPopWindow = new BkPopWindow(mActivity);
					final HeadViewPop sharePopWindow = new HeadViewPop(mActivity);
					if (null != bkPopWindow && !bkPopWindow.isShowing()) {
						bkPopWindow.showAtLocation((View) findViewById(R.id.sv_content),
								Gravity.BOTTOM, 0, 0);
					}
					if (null != sharePopWindow && !sharePopWindow.isShowing()) {
						sharePopWindow.showAtLocation(
								(View) findViewById(R.id.sv_content), Gravity.BOTTOM, 0, 0);
					}
					bkPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							if(null!=sharePopWindow&&sharePopWindow.isShowing()){
								sharePopWindow.dismiss();
							}
						}
					});
					sharePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							if(null!=bkPopWindow&&bkPopWindow.isShowing()){
								bkPopWindow.dismiss();
							}
						}
					});
					// The sheet's callbacks start the camera (request 102) or the gallery (request
					// 101). The picture comes back in onActivityResult.
					sharePopWindow.setCancelCallBack(new HeadViewPop.CancelCallBack() {

						@Override
						public void takePhoto() {
							startCaptureImage();//照相
						}

						@Override
						public void takeAlbum() {
							startChooseImage();//取照片
						}

						@Override
						public void cancel() {
						}
					});
				}
			}
		});
		addDoctorRl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picked doctor comes back in onActivityResult under REQUESTCODE_CHOOSE_DOCTOR
				// as a serialized "user" extra.
				ActivityChooseDoctor.launch(REQUESTCODE_CHOOSE_DOCTOR, mActivity);
			}
		});
		if (curUser != null) {
			doctorTv.setText(StringUtil.toString(curUser.getNick()));
			if (type.equals("outpatient")) {
				// Flowers are money / 10 with integer division, so 50 元 shows as 5 flowers and 59
				// 元 also shows as 5.
				int money = curUser.getOutPatientPrice() / 100;
				int flowers = money / 10;
				priceTv.setText("需要花朵" + flowers + "朵，（价值" + money + "元）");
				timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
						+ "此随访共收费" + count * curUser.getOutPatientPrice() / 100
						+ "元，如果医生没有确认接收的话，费用将返回您的账户。");
			} else {
				int money = curUser.getInHospitalPrice() / 100;
				int flowers = money / 10;
				priceTv.setText("需要花朵" + flowers + "朵，（价值" + money + "元）");
				timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
						+ "此随访共收费" + count * curUser.getInHospitalPrice() / 100
						+ "元，如果医生没有确认接收的话，费用将返回您的账户。");
			}
		} else {
			doctorTv.setText("");
		}
		//去充值
		chargeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ActivityRecharge.class);
				startActivity(intent);
			}
		});
		// This dialog is shared by image uploads and the submit request. The handler dismisses it
		// on every reply or error.
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setMessage("请稍候...");
	}
    
    /**
     * initData runs after initView. It sets accountTv and creates the request queue and image
     * loader that insertImageUrlToLBL needs for thumbnails.
     */
    public void initData(){
        if (type.equals("in_hospital")) {
            setTitle("出院后观察期随访报告");
        } else {
            setTitle("门诊后观察期随访报告");
        }
        currentStrings=new ArrayList<String>();
        mQueue = Volley.newRequestQueue(mActivity);
        imageCache = ImageCache.getInstance();
        imageLoader = new ImageLoader(mQueue, imageCache);
        accountTv.setText("账户余额"+HaoyishengApplication.getInstance().getAccountBalance()+"元");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a doctor is picked, the price line becomes visible and both texts are rebuilt with
        // that doctor's price for the current type. A null "user" extra just clears the doctor
        // name.
        if (resultCode == RESULT_OK && requestCode == REQUESTCODE_CHOOSE_DOCTOR) {
        	curUser = (User) data.getSerializableExtra("user");
        	if (curUser != null) {
        		doctorTv.setText(StringUtil.toString(curUser.getNick()));
        		if (type.equals("outpatient")) {
        			int money = curUser.getOutPatientPrice() / 100;
        			int flowers = money / 10;
        			priceTv.setVisibility(View.VISIBLE);
        			priceTv.setText("每份报告需要花朵" + flowers + "朵（价值" + money + "元）");
        			timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
        					+ "此随访共收费" + count * curUser.getOutPatientPrice() / 100
        					+ "元，如果医生没有确认接收的话，费用将返回您的账户。");
        		} else {
        			int money = curUser.getInHospitalPrice() / 100;
        			int flowers = money / 10;
        			priceTv.setVisibility(View.VISIBLE);
        			priceTv.setText("每份报告需要花朵" + flowers + "朵（价值" + money + "元）");
        			timeTv.setText("每" + time + "天报告一次，共" + count + "次,"
        					+ "此随访共收费" + count * curUser.getInHospitalPrice() / 100
        					+ "元，如果医生没有确认接收的话，费用将返回您的账户。");
        		}
        	} else {
        		doctorTv.setText("");
        	}
        }
        // This second check runs for every successful result. It is keyed only on request code, so
        // the doctor result (code 1) matches no case here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    // 来自相册
                    // 获取来自相册的照片
                    String picPath = getRealPathFromURI(data.getData());
                    // The first decode reads only the image size into pre.outWidth and
                    // pre.outHeight, without allocating pixels.
                    Options pre = new Options();
                    pre.inJustDecodeBounds = true;
                	BitmapFactory.decodeFile(picPath, pre);
                	Options options = new Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Images over 2560 on either side are decoded at half size. For example,
                    // 3000x2000 becomes 1500x1000. RGB_565 uses 2 bytes per pixel, which halves
                    // memory again.
                    if (pre.outHeight > 2560 || pre.outWidth > 2560) {
                    	options.inSampleSize = 2;
                    }
                    // On API 11 and below, an image over 2300 on both sides is also halved, so
                    // 2400x2400 is sampled by 2 there but not on newer systems.
                    if (android.os.Build.VERSION.SDK_INT <= 11) {
                    	if (pre.outHeight > 2300 && pre.outWidth > 2300) {
                    		options.inSampleSize = 2;
                    	}
                    }
                    Bitmap headBitmap = BitmapFactory.decodeFile(picPath, options);
                    // A null bitmap means the file couldn't be decoded, so nothing is uploaded and
                    // no progress dialog is shown.
                    if (headBitmap == null) break;
                    showPd();
                    mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE,
                            Base64.encodeToString(getDataFromBitmap(headBitmap), false),
                            "image/jpeg");
                    break;
                case 102:
                    // 来自相机
                    // 获取照相的原始照片
                    System.out.println("CAPTURE_IMAGE");
                    // The camera writes to this fixed path. startCaptureImage deletes any old file
                    // there first, so an existing file here is the new shot.
                    File file = new File(getHeadNameForCaptureImage());
                    if(isSDCardMounted() && file.exists()) {
        				pre = new Options();
        				pre.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), pre);
						options = new Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						if (pre.outHeight > 2560 || pre.outWidth > 2560) {
	                		options.inSampleSize = 2;
	                    }
	                    if (android.os.Build.VERSION.SDK_INT <= 11) {
	                    	if (pre.outHeight > 2300 && pre.outWidth > 2300) {
	                    		options.inSampleSize = 2;
	                    	}
	                    }
        				headBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        				showPd();
                        mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE,
                                Base64.encodeToString(getDataFromBitmap(headBitmap), false),
                                "image/jpeg");
                    }
                    break;
            }
        }

    }
    
    private void startChooseImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 101);
    }

    /**
     * EXTRA_OUTPUT is set only when external storage is mounted. Otherwise the camera is started
     * without a target, and the 102 branch finds no file and uploads nothing.
     */
    private void startCaptureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (isSDCardMounted()) {
            File f = new File(getHeadNameForCaptureImage());
            if (f.exists()) {
                f.delete();
            }
            Uri u = Uri.fromFile(f);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
        }
        try {
            // startActivityForResult throws if no app can handle the capture intent. That is
            // caught and shown as a toast instead of crashing.
            startActivityForResult(intent, 102);
        } catch (Exception e) {
            Toast.makeText(this, "打开相机失败", Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isSDCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The same path is built by both startCaptureImage and the 102 result branch, so the two
     * always agree on where the photo is.
     */
    private String getHeadNameForCaptureImage() {
        return HaoYiShengConstant.IMG_HEAD_PICTURE_CAMERA + "/"
                + "HeadPicture.jpg";
    }
    
    @SuppressLint("NewApi")
	private String getRealPathFromURI(Uri contentUri) {
    	System.out.println(contentUri);
    	String filePath = null;
    	// Document URIs exist only from API 19. Older systems, non-document URIs and documents
    	// that are not images use the else branch.
    	if (android.os.Build.VERSION.SDK_INT >= 19&&DocumentsContract.isDocumentUri(mActivity, contentUri)
				&& DocumentsContract.getDocumentId(contentUri).startsWith("image:")) {//Build.VERSION_CODES.KITKAT  4.4版本兼容
    		String wholeID = DocumentsContract.getDocumentId(contentUri);
    		// KitKat image document ids have the form "image:id". For example, "image:42" gives
    		// "42", which is then looked up by _ID in external images.
    		String id = wholeID.split(":")[1];
    		String[] column = { MediaStore.Images.Media.DATA };
    		String sel = MediaStore.Images.Media._ID + "=?";
    		Cursor cursor = mActivity.getContentResolver().
    				query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
    						column, sel, new String[]{id}, null);
    		int columnIndex = cursor.getColumnIndex(column[0]);
    		if (cursor.moveToFirst()) {
    			filePath = cursor.getString(columnIndex);
    		}
    		cursor.close();
		} else {
			// Non-document URIs are resolved in one of two ways. A file URI yields its
			// scheme-specific part directly. Any other URI is queried for the DATA column, and its
			// first row is read.
			if (contentUri.getScheme().equals("file")) {
				filePath = contentUri.getSchemeSpecificPart();
			} else {
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = mActivity.getContentResolver().query(contentUri, projection, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				filePath = cursor.getString(column_index);
				cursor.close();
			}
		}
        return filePath;
    }
    
    /**
     * Returns JPEG bytes for upload. The image is first fitted so that neither side exceeds 720
     * while keeping its aspect ratio, then re-encoded at lower quality until it is 256 KB or
     * smaller.
     */
    private byte[] getDataFromBitmap(Bitmap bm) {
        int width = 720;
        int height = 720;
        Bitmap newBitmap = null;
        // Images under 720 on both sides keep their size. For example, 600x400 stays 600x400.
        if (bm.getWidth() < width && bm.getHeight() < height) {
            newBitmap = Bitmap.createScaledBitmap(bm, bm.getWidth(),
                    bm.getHeight(), true);
        } else {
            // For landscape images the width is pinned to 720: 1500x1000 becomes 720x480.
            // Otherwise the height is pinned to 720: 1000x1500 becomes 480x720, and a square
            // 1000x1000 becomes 720x720.
            if ((float) bm.getWidth() / (float) bm.getHeight() > 1) {
                newBitmap = Bitmap.createScaledBitmap(bm, width,
                        (int) (height * (float) bm.getHeight() / (float) bm.getWidth()),
                        true);
            } else {
                newBitmap = Bitmap.createScaledBitmap(bm,
                        (int) (width * (float) bm.getWidth() / (float) bm.getHeight()),
                        height,
                        true);
            }
        }
        System.out.println(newBitmap.getWidth() + "x" + newBitmap.getHeight());
        ByteArrayOutputStream mByteArrayOS = new ByteArrayOutputStream();
        // Quality starts at 100 and drops by 10 (90, 80, … 10) and then by 1 (9, 8, … 0). It stops
        // as soon as the output is 256 KB or smaller, or once quality 0 has been tried.
        int cur = 100;
        newBitmap.compress(CompressFormat.JPEG, cur, mByteArrayOS);
        System.out.println(mByteArrayOS.toByteArray().length);
        while (mByteArrayOS.toByteArray().length > 256 * 1024 && cur > 0) {
            if (cur > 10) {
                cur -= 10;
            } else {
                cur -= 1;
            }
            System.out.println(cur);
            mByteArrayOS = new ByteArrayOutputStream();
            newBitmap.compress(CompressFormat.JPEG, cur, mByteArrayOS);
        }
        byte[] datas = mByteArrayOS.toByteArray();

        if (mByteArrayOS != null) {
            try {
                mByteArrayOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return datas;

    }
    
    
    /**
     * Adds a 70dp square thumbnail for an uploaded image. Tapping it opens the full URL in
     * ShowBigImageCommon.
     */
    private void insertImageUrlToLBL(final String url) {
		if (null != lblAddMedicalAddImage) {
			NetworkImageView imageView = new NetworkImageView(mActivity);
			imageView.setLayoutParams(new LinearBreakedLayout.LayoutParams(DeviceUtil.convertDipToPx(mActivity, 70), DeviceUtil.convertDipToPx(mActivity, 70)));
			// The thumbnail loads the URL with "@128w_128h.jpg" appended. The click handler and
			// currentStrings keep the plain URL.
			imageView.setImageUrl(url + "@128w_128h.jpg", imageLoader);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowBigImageCommon.launchForShowPicOnly(mActivity, url);
				}
			});
			// Inserting at childCount - 2 keeps the last two existing children at the end, so each
			// new thumbnail goes just before them.
			lblAddMedicalAddImage.addView(imageView, lblAddMedicalAddImage.getChildCount() - 2);
		}
	}
    
    /**
     * 显示进度框
     * */
    private void showPd() {
        if (pd != null && !pd.isShowing()) {
            pd.show();
        }
    }

    /**
     * 取消进度框
     * */
    private void dismissPd() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sendBtn:
                // Submission needs a doctor and enough balance. The check compares the raw price
                // times count against HaoyishengApplication.accountMoney, with no division by 100.
                if (curUser == null) {
                    Toast.makeText(mActivity, "必选选择医生", Toast.LENGTH_LONG).show();
                    break;
                }
                if (type.equals("outpatient")) {
                    if (curUser.getOutPatientPrice() * count > HaoyishengApplication.accountMoney) {
                        Toast.makeText(mActivity, "余额不足，请充值！", Toast.LENGTH_LONG)
                                .show();
                        break;
                    }
                } else {
                    if (curUser.getInHospitalPrice() * count > HaoyishengApplication.accountMoney) {
                        Toast.makeText(mActivity, "余额不足，请充值！", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // Shown directly rather than through showPd, so pd must be non-null here. initView
                // always creates it.
                pd.show();
                // Removing the listener blocks a second submit while the request runs. It is put
                // back in responseError, on a refusal and in the success branch for NOTIFY_ADD_FOLLOWUP_BRIEF.
                button.setOnClickListener(null);
                mHttpService.addFollowUpBrief(mHandler,
                        NOTIFY_ADD_FOLLOWUP_BRIEF,
                        type,
                        descEt.getText().toString(),
                        Integer.valueOf(curUser.getUid()),
                        time,
                        count,
                        currentStrings
                        );
                break;
            default:
                break;
        }
    }
    /**
     * Parses the reply text as JSON. A parse failure goes to responseError. A non-zero status_code
     * shows the server message and re-enables submit, for uploads as well as for the submit
     * itself.
     */
    private void response(Message msg) {
        HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) msg.obj;
        JSONObject json = null;
        int requestId = queuedRequest.requestId;
        try {
            json = new JSONObject((String) queuedRequest.result);
        } catch (JSONException e) {
            e.printStackTrace();
            responseError(msg);
            return;
        }
        // optInt gives 0 when status_code is missing, so a reply without it takes the success
        // path.
        if (json.optInt("status_code") != 0) {
            Toast.makeText(mActivity, json.optString("status_message"), Toast.LENGTH_SHORT).show();
            button.setOnClickListener(this);
        } else {
            switch (requestId) {
                case NOTIFY_ADD_FOLLOWUP_BRIEF:
                    try {
                        // Submit is re-enabled before parsing, so a JSONException later in this
                        // block still leaves the button working. The exception is only printed,
                        // and the screen stays open.
                        button.setOnClickListener(this);
                        FollowUpArray followUpArray = new FollowUpArray();
                        followUpArray.id = json.optInt("id");
                        followUpArray.type = json.optString("follow_up_type");
                        followUpArray.days = json.optInt("days");
                        followUpArray.count = json.optInt("count");
                        JSONArray urlsJson = json.getJSONArray("images_url");
                        for (int k = 0; k < urlsJson.length(); k++) {
                            followUpArray.urls.add(urlsJson.getString(k));
                        }
                        
                    // The cached balance is replaced by the user.balance value from the reply.
                    // getJSONObject throws if "user" is missing, and that ends the block through
                    // the catch.
                    HaoyishengApplication.accountMoney = json.getJSONObject("user")
                    		.optInt("balance");
                    
                    User doctor = new User();
                    JSONObject doctorJson = json.getJSONObject("doctor");
                    doctor.setUid(doctorJson.optString("id"));
                    doctor.setUsername(doctorJson.optString("loginname"));
                    doctor.setOnLine(doctorJson.optBoolean("online"));
                    doctor.setNick(doctorJson.optString("realname",null));
                    doctor.setHospital(doctorJson.optString("hospital", "医院信息缺失"));
                    doctor.setDepartment(doctorJson.optString("department", "科室信息缺失"));
                    doctor.setTitle(doctorJson.optString("title", "职称信息缺失"));
                    doctor.setAvatar_url(doctorJson.optString("avatar_url", ""));
                    doctor.setUnrgentPrice(doctorJson.optInt("urgency_ask_price"));
                    doctor.setOutPatientPrice(doctorJson.optInt("outpatient_ask_price"));
                    doctor.setInHospitalPrice(doctorJson.optInt("hospital_ask_price"));
                    // optString fallbacks apply only when a key is missing. These checks also
                    // replace empty strings, so an empty nick becomes null and an empty hospital,
                    // department or title gets its placeholder label.
                    if (TextUtils.isEmpty(doctor.getNick())){
                        doctor.setNick(null);
                    }
                    if (TextUtils.isEmpty(doctor.getHospital()))
                        doctor.setHospital("医院信息缺失");
                    if (TextUtils.isEmpty(doctor.getDepartment()))
                        doctor.setDepartment("科室信息缺失");
                    if (TextUtils.isEmpty(doctor.getTitle()))
                        doctor.setTitle("职称信息缺失");
                    followUpArray.docotr = doctor;
                    // The list is built from a new, empty JSONArray, so this loop doesn't run and
                    // followDetails stays as FollowUpArray creates it.
                    JSONArray detailJsons = new JSONArray();
                    for (int i = 0; i < detailJsons.length(); i++) {
                        FollowDetail detail = new FollowDetail();
                        detail.id = detailJsons.getJSONObject(i).getInt("id");
                        JSONArray imageJson = detailJsons.getJSONObject(i).getJSONArray("images_url");
                        for (int j = 0; j < imageJson.length(); j++) {
                            detail.urls.add(imageJson.getString(j));
                        }
                        detail.medicineNormal = detailJsons.getJSONObject(i).getBoolean("medicine_normal");
                        detail.woundStatus = detailJsons.getJSONObject(i).getString("wound_status");
                        detail.painStatus = detailJsons.getJSONObject(i).getString("pain_status");
                        detail.foodStatus = detailJsons.getJSONObject(i).getString("food_status");
                        detail.symptomStatus = detailJsons.getJSONObject(i).getString("symptom_status");
                        detail.description = detailJsons.getJSONObject(i).getString("description");
                        detail.bodyGlucose = detailJsons.getJSONObject(i).getString("blood_glucose");
                        detail.bodyTemperature = detailJsons.getJSONObject(i).getString("body_temperature");
                        detail.bodyLowPlessure = detailJsons.getJSONObject(i).getString("low_blood_pressure");
                        detail.bodyHighPlessure = detailJsons.getJSONObject(i).getString("high_blood_pressure");
                        detail.ctime = detailJsons.getJSONObject(i).getString("ctime_iso");
                        followUpArray.followDetails.add(detail);
                    }
                    // The next screen depends on type. Only "outpatient" goes to
                    // ActivityOutPatientFU; every other type goes to ActivityAfterFU. The
                    // FollowUpArray is passed under "id".
                    Intent intent = new Intent();
                    if ("outpatient".equals(type)) {
                        intent.setClass(mActivity, ActivityOutPatientFU.class);
                    } else {
                        intent.setClass(mActivity, ActivityAfterFU.class);
                    }
                    intent.putExtra("id", followUpArray);
                    mActivity.startActivity(intent);
                    // This screen is finished so Back from the follow-up screen doesn't return to
                    // the filled-in form.
                    finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_FOR_UPLOAD_IMAGE:
                    try {
                       json = new JSONObject((String) queuedRequest.result);
                       // If the reply has no "url", optString returns an empty string, which is
                       // still added to currentStrings and used to build a thumbnail.
                       currentStrings.add(json.optString("url"));
					insertImageUrlToLBL(json.optString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
    /**
     * Runs for network errors and unparseable replies. It re-enables submit, which was detached
     * during the request, and shows a generic network-error toast.
     */
    private void responseError(Message msg) {
        button.setOnClickListener(this);
        Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
    }
    /**
     * Created in a field initializer on the thread that builds the activity, so replies are
     * handled there and can touch views. The progress dialog is dismissed before either branch
     * runs.
     */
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
            }
        }
    };

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue created in initData. It assumes initData has run, because mQueue
		// is null until then.
		mQueue.stop();
	}
}
