/*
 * Collects a quick medical question from the user: a region, five free-text descriptions, one
 * duration choice, one department choice and photo attachments, then sends it to the server.
 * Photos come from the gallery or camera through onActivityResult, are downsampled, scaled to at
 * most 720 pixels on the long side, JPEG-compressed toward 256 KB and uploaded as Base64. Each
 * returned url is stored in currentStrings and shown as a thumbnail. Pressing send passes all
 * fields and the collected urls to addFastAsk. Every HTTP reply arrives on mHandler and is routed
 * by its request id in response, which finishes the activity with RESULT_OK once the question is
 * accepted.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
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
 * @Function: 快速咨询
 */
public class ActivityFastAsk extends ActivityBase implements View.OnClickListener {

    private ImageView ivAddMedicalAddImage;
    private HttpService mHttpService;
    private LinearBreakedLayout lblAddMedicalAddImage;
    /**
     * Request id for image uploads; response uses it to tell upload replies apart from the submit
     * reply, which uses NOTIFY_ADD_FASTASK.
     */
    private static final int MSG_FOR_UPLOAD_IMAGE = 0x1122;
    private RequestQueue mQueue;
    private ImageLoader.ImageCache imageCache;
    private ImageLoader imageLoader;
    /**
     * Activity request code for the region picker. It shares the value 1 with NOTIFY_ADD_FASTASK,
     * but one is matched in onActivityResult and the other in mHandler, so the two never meet.
     */
    private static final int RESULT_CODE_CHOOSE_CITY = 1;
    // 提交到服务器的ArrayList of 图片的url
    private ArrayList<String> currentStrings;
    private Activity mActivity;
    /**
     * Starts as the fixed region set in onCreate, is replaced by the region picker's result, and
     * its id is sent on submit.
     */
    private Region curRegion = new Region();
    private Button locationBtn;
    private TextView locationTv;
    private TextView sendBtn;
    private ProgressDialog pd;

    private EditText descEt0;
    private EditText descEt1;
    private EditText descEt2;
    private EditText descEt3;
    private EditText descEt4;

    private RadioButton rb00;
    private RadioButton rb01;
    private RadioButton rb02;
    private RadioButton rb03;
    private RadioButton rb10;
    private RadioButton rb11;
    private RadioButton rb12;
    private RadioButton rb13;
    private RadioButton rb14;

    private InputMethodManager im;

    private static final int NOTIFY_ADD_FASTASK = 1;

    /**
     * Holds the four duration buttons so lastTimeCheck can check one and clear the rest.
     */
    private List<RadioButton> mLastTimeRadioList = null;

    /**
     * Holds the five department buttons for departmentCheck.
     */
    private List<RadioButton> mDepartmentRadioList = null;

    private View extraView;
    private View extraRl;
    private ImageView extraIv;
    /**
     * Whether the extra area is expanded; starts false and flips on each click of extraRl.
     */
    private boolean isExtraOpen;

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

    private void response(Message message) {
        // The request id is the one this class passed to mHttpService, either MSG_FOR_UPLOAD_IMAGE
        // or NOTIFY_ADD_FASTASK.
        HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
        int id = queuedRequest.requestId;
        JSONObject json = null;
        try {
            json = new JSONObject((String) queuedRequest.result);
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that is not JSON is handled like a network error, which also re-enables the
            // send button.
            responseError(message);
            return;
        }
        // optInt returns 0 when status_code is absent, so a reply without that field counts as
        // success. On refusal the send button is re-enabled so the user can try again.
        if (json.optInt("status_code") != 0) {
            Toast.makeText(mActivity, json.optString("status_message"), Toast.LENGTH_SHORT).show();
            sendBtn.setOnClickListener(ActivityFastAsk.this);
            return;
        }
        switch (id) {
            case MSG_FOR_UPLOAD_IMAGE:
                JSONObject imageJsonObject;
                try {
                    imageJsonObject = new JSONObject((String) queuedRequest.result);
                    // 保存服务器生成的图片的url
                    currentStrings.add(imageJsonObject.optString("url"));
                    // The thumbnail is added right after the url is stored, so currentStrings and
                    // the shown images keep the same order.
                    insertImageUrlToLBL(imageJsonObject.optString("url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case NOTIFY_ADD_FASTASK:
                sendBtn.setOnClickListener(ActivityFastAsk.this);
                // RESULT_OK tells the calling activity that a question was created.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    private void responseError(Message message) {
        // Restoring the listener undoes the lock set when send was pressed, so the user can retry.
        sendBtn.setOnClickListener(ActivityFastAsk.this);
        Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mActivity = this;
        // HttpService sends the uploads and the submit and replies through mHandler.
        mHttpService = HttpService.getInstance(mActivity);
        im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_fast_ask);
        // 这个Region对象用于设置地点
        curRegion.id = 453;
        curRegion.name = "保定市";
        // initView shows curRegion.name, so the default region has to be set before it runs.
        initView();
        // 提交到服务器的ArrayList of 图片的url
        currentStrings = new ArrayList<String>();
        // 这个RequestQueue用于下载图片的Volley
        mQueue = Volley.newRequestQueue(mActivity);
        imageCache = ImageCache.getInstance();
        // imageLoader draws the uploaded thumbnails in insertImageUrlToLBL, backed by the shared
        // ImageCache.
        imageLoader = new ImageLoader(mQueue, imageCache);
        setTitle("快速提问");
    }

    private void initView() {
        locationTv = (TextView) findViewById(R.id.locationTv);
        descEt0 = (EditText) findViewById(R.id.desc_view);
        descEt1 = (EditText) findViewById(R.id.desc1_view);
        descEt2 = (EditText) findViewById(R.id.desc2_view);
        descEt3 = (EditText) findViewById(R.id.desc3_view);
        descEt4 = (EditText) findViewById(R.id.desc4_view);

        rb00 = (RadioButton) findViewById(R.id.rb_lasttime0);
        rb01 = (RadioButton) findViewById(R.id.rb_lasttime1);
        rb02 = (RadioButton) findViewById(R.id.rb_lasttime2);
        rb03 = (RadioButton) findViewById(R.id.rb_lasttime3);
        mLastTimeRadioList = new ArrayList<RadioButton>();
        mLastTimeRadioList.add(rb00);
        mLastTimeRadioList.add(rb01);
        mLastTimeRadioList.add(rb02);
        mLastTimeRadioList.add(rb03);

        rb10 = (RadioButton) findViewById(R.id.rb_department0);
        rb11 = (RadioButton) findViewById(R.id.rb_department1);
        rb12 = (RadioButton) findViewById(R.id.rb_department2);
        rb13 = (RadioButton) findViewById(R.id.rb_department3);
        rb14 = (RadioButton) findViewById(R.id.rb_department4);
        mDepartmentRadioList = new ArrayList<RadioButton>();
        mDepartmentRadioList.add(rb10);
        mDepartmentRadioList.add(rb11);
        mDepartmentRadioList.add(rb12);
        mDepartmentRadioList.add(rb13);
        mDepartmentRadioList.add(rb14);

        extraIv = (ImageView) findViewById(R.id.extraIv);
        extraView = findViewById(R.id.extraArea);
        extraRl = findViewById(R.id.extraRl);

        lblAddMedicalAddImage = (LinearBreakedLayout) findViewById(R.id.lbl_add_medical_add_image);
        ivAddMedicalAddImage = (ImageView) findViewById(R.id.iv_add_medical_add_image);
        locationBtn = (Button) findViewById(R.id.changeLocationBtn);
        sendBtn = (TextView) findViewById(R.id.sendBtn);

        locationTv.setText(curRegion.name);
        // The first duration and first department buttons are the defaults, so both labels are
        // filled unless the user changes them.
        rb00.setChecked(true);
        rb10.setChecked(true);

        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        // Cancelable, so the back key can close the dialog while the request keeps running; the
        // reply still arrives on mHandler.
        pd.setCancelable(true);
        pd.setMessage("请稍候...");
        // 貌似这些EditText一直是焦点
        descEt0.clearFocus();
        descEt1.clearFocus();
        descEt2.clearFocus();
        descEt3.clearFocus();
        descEt4.clearFocus();
        // Focus is cleared from all five fields and the keyboard hidden, so the form opens without
        // the keyboard.
        DeviceUtil.hideInputMethod(mActivity, descEt0);
        setListener();
    }

    private void setListener() {
        locationBtn.setOnClickListener(this);
        extraRl.setOnClickListener(this);
        sendBtn.setOnClickListener(ActivityFastAsk.this);
        ivAddMedicalAddImage.setOnClickListener(this);
        rb00.setOnClickListener(this);
        rb01.setOnClickListener(this);
        rb02.setOnClickListener(this);
        rb03.setOnClickListener(this);
        rb10.setOnClickListener(this);
        rb11.setOnClickListener(this);
        rb12.setOnClickListener(this);
        rb13.setOnClickListener(this);
        rb14.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        // Any result other than RESULT_OK, such as a cancelled picker or camera, falls through and
        // changes nothing.
        if (resultCode == RESULT_OK && requestCode == RESULT_CODE_CHOOSE_CITY) {
            curRegion = (Region) data.getSerializableExtra("region");
            locationTv.setText(curRegion.name);
        } else if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 101:
                    // Gallery path: resolve the returned URI to a file path, read the image size
                    // without decoding pixels, then decode at half resolution when it is large.
                    String picPath = getRealPathFromURI(data.getData());
                    BitmapFactory.Options pre = new BitmapFactory.Options();

                    // With inJustDecodeBounds the decode only fills outWidth and outHeight and
                    // returns no pixels.
                    pre.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(picPath, pre);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Either side above 2560 halves each dimension, e.g. 4000x3000 decodes as
                    // 2000x1500. RGB_565 uses two bytes per pixel instead of four.
                    if (pre.outHeight > 2560 || pre.outWidth > 2560) {
                        options.inSampleSize = 2;
                    }
                    // On API level 11 or lower an image over 2300 on both sides is also halved,
                    // e.g. 2400x2400 decodes as 1200x1200.
                    if (Build.VERSION.SDK_INT <= 11) {
                        if (pre.outHeight > 2300 && pre.outWidth > 2300) {
                            options.inSampleSize = 2;
                        }
                    }
                    bitmap = BitmapFactory.decodeFile(picPath, options);
                    // An undecodable file uploads nothing and shows no dialog.
                    if (bitmap == null) break;
                    showPd();
                    // The reply comes back on mHandler under MSG_FOR_UPLOAD_IMAGE, and its url is
                    // appended to currentStrings.
                    mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE
                            , Base64.encodeToString(getDataFromBitmap(bitmap), false), "image/jpeg");


                    break;
                case 102:
                    System.out.println("CAPTURE_IMAGE");
                    // Camera path: the camera wrote to the fixed file named in startCaptureImage.
                    // Without mounted storage no output file was requested, so this branch returns
                    // without uploading.
                    File file = new File(getHeadNameForCaptureImage());
                    if (!isSDCardMounted() || !file.exists()) {
                        return;
                    }
                    pre = new BitmapFactory.Options();
                    pre.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), pre);

                    // Same sampling rules as the gallery path.
                    options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    if (pre.outHeight > 2560 || pre.outWidth > 2560) {
                        options.inSampleSize = 2;
                    }
                    if (Build.VERSION.SDK_INT <= 11) {
                        if (pre.outHeight > 2300 && pre.outWidth > 2300) {
                            options.inSampleSize = 2;
                        }
                    }
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    showPd();
                    mHttpService.uploadImg(mHandler, MSG_FOR_UPLOAD_IMAGE
                            , Base64.encodeToString(getDataFromBitmap(bitmap), false), "image/jpeg");


                    break;

                default:
                    break;
            }
    }

    private void startChooseImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 101);
    }

    private void startCaptureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without mounted storage no EXTRA_OUTPUT is set, and the 102 branch of onActivityResult
        // then returns early.
        if (isSDCardMounted()) {
            File imageFile = new File(getHeadNameForCaptureImage());
            // Deleting the old capture means the exists check after the camera returns only passes
            // for a file written by this capture.
            if (imageFile.exists()) {
                imageFile.delete();
            }
            Uri imageUri = Uri.fromFile(imageFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        // With no activity to handle the capture intent, startActivityForResult throws and the
        // toast reports it instead.
        try {
            startActivityForResult(intent, 102);
        } catch (Exception e) {
            Toast.makeText(this, "打开相机失败", Toast.LENGTH_LONG).show();
        }

    }

    public static boolean isSDCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private String getHeadNameForCaptureImage() {
        // A fixed name, so each capture overwrites the previous one.
        return HaoYiShengConstant.IMG_HEAD_PICTURE_CAMERA + "/" + "HeadPicture" + ".jpg";
    }

    @SuppressLint("NewApi")
    private String getRealPathFromURI(Uri contentUri) {
        System.out.println(contentUri);
        String filePath = null;
        // On API 19+, an image document URI id has the form "image:id". The part after the colon is
        // looked up as _ID in external images, and filePath stays null if no row matches.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(mActivity, contentUri)
                && DocumentsContract.getDocumentId(contentUri).startsWith("image:")) {
            // For example, a document id of image:42 yields the id 42.
            String wholeID = DocumentsContract.getDocumentId(contentUri);

            String id = wholeID.split(":")[1];

            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = mActivity.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        } else if (contentUri.getScheme().equals("file")) {
            filePath = contentUri.getSchemeSpecificPart();
        } else {
            // Any other URI, such as a plain MediaStore content URI, is queried directly for its
            // DATA column, and the first row's value is the path.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = mActivity.getContentResolver().query(contentUri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(column_index);
            cursor.close();
        }

        return filePath;
    }


    /**
     * Scales the bitmap so its longer side is 720 pixels unless both sides are already under 720,
     * then JPEG-encodes it, lowering quality until the data is at most 256 KB or quality reaches
     * 0.
     */
    private byte[] getDataFromBitmap(Bitmap myBitmap) {
        Bitmap child = null;
        // Both sides under 720 give a same-size copy, e.g. 600x400 stays 600x400, whereas 800x500
        // goes to 720x450.
        if (myBitmap.getWidth() < 720 && myBitmap.getHeight() < 720) {
            child = Bitmap.createScaledBitmap(myBitmap, myBitmap.getWidth(), myBitmap.getHeight(), true);
        } else {
            // Landscape: width becomes 720 and height keeps the ratio, e.g. 2000x1500 gives
            // 720x540. Portrait or square: height becomes 720, e.g. 1500x2000 gives 540x720 and
            // 1000x1000 gives 720x720.
            if ((((float) myBitmap.getWidth()) / myBitmap.getHeight()) > 1) {
                child = Bitmap.createScaledBitmap(myBitmap, 720, (int) (myBitmap.getHeight() * 720f / myBitmap.getWidth()), true);
            } else {
                child = Bitmap.createScaledBitmap(myBitmap, (int) (myBitmap.getWidth() * 720f / myBitmap.getHeight()), 720, true);
            }
        }

        System.out.println(child.getWidth() + "x" + child.getHeight());

        int qu = 100;

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        child.compress(Bitmap.CompressFormat.JPEG, qu, os);

        System.out.println(os.toByteArray().length);

        // 压缩到256KB以内
        while (os.toByteArray().length > 256 * 1024 && qu > 0) {
            // Quality falls by 10 from 100 down to 10, then by 1 down to 0, so there are at most
            // 19 re-encodes; at 0 the loop ends even if the data is still larger.
            if (qu > 10) {
                qu -= 10;
            } else {
                qu -= 1;
            }
            System.out.println(qu);
            // A fresh stream each pass, so only the latest encoding is measured and returned.
            os = new ByteArrayOutputStream();

            child.compress(Bitmap.CompressFormat.JPEG, qu, os);
        }

        byte[] datas = os.toByteArray();
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return datas;
    }

    /**
     * Adds a 70dp square thumbnail for an uploaded image; tapping it opens the full image through
     * ShowBigImageCommon.
     */
    private void insertImageUrlToLBL(final String url) {
        if (lblAddMedicalAddImage != null) {
            NetworkImageView imageView = new NetworkImageView(mActivity);
            imageView.setLayoutParams(new LinearBreakedLayout.LayoutParams(DeviceUtil.convertDipToPx(mActivity, 70), DeviceUtil.convertDipToPx(mActivity, 70)));
            // The thumbnail loads the url with a size suffix appended, while a tap passes the
            // plain url.
            imageView.setImageUrl(url + "@128w_128h.jpg", imageLoader);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ShowBigImageCommon.launchForShowPicOnly(mActivity, url);
                }
            });
            // Inserted two positions before the end, so the last two children of the layout stay
            // after all thumbnails.
            lblAddMedicalAddImage.addView(imageView,
                    lblAddMedicalAddImage.getChildCount() - 2);
        }
    }

    private void showPd() {
        // Guarded so repeated calls, e.g. several uploads in a row, do not show the dialog twice.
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
     * Maps the checked duration button to the label sent to the server; the first checked one
     * wins, and an empty string results if none is checked.
     */
    private String getLastTime() {
        String lastTime = "";
        if (rb00.isChecked()) {
            lastTime = "刚刚发生";
        } else if (rb01.isChecked()) {
            lastTime = "半天";
        } else if (rb02.isChecked()) {
            lastTime = "1天";
        } else if (rb03.isChecked()) {
            lastTime = "超过3天";
        }
        return lastTime;
    }

    /**
     * Maps the checked department button to its label in the same way, with an empty string if
     * none is checked.
     */
    private String getDepartment() {
        String department = "";
        if (rb10.isChecked()) {
            department = "外科";
        } else if (rb11.isChecked()) {
            department = "内科";
        } else if (rb12.isChecked()) {
            department = "儿科";
        } else if (rb13.isChecked()) {
            department = "妇科";
        } else if (rb14.isChecked()) {
            department = "其他科室";
        }
        return department;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add_medical_add_image:
                addImages(v);
                break;
            case R.id.sendBtn:
                // curRegion is replaced by whatever the region picker returns, so it is checked
                // again before sending.
                if (curRegion == null) {
                    Toast.makeText(mActivity, "您没有选择合适的地区", Toast.LENGTH_LONG).show();
                    return;
                }
                showPd();
                // Removing the click listener blocks a second submission while the request is
                // pending. It is set again in responseError, after a refusal and in the
                // NOTIFY_ADD_FASTASK success branch.
                sendBtn.setOnClickListener(null);
                // Sends the uid, region id, the five descriptions, the duration and department
                // labels and every uploaded image url; the reply arrives as NOTIFY_ADD_FASTASK.
                mHttpService.addFastAsk(mHandler, NOTIFY_ADD_FASTASK, HaoyishengApplication.getInstance().getUid(), curRegion.id, descEt0.getEditableText().toString(),
                        getLastTime(), descEt1.getEditableText().toString(), descEt2.getEditableText().toString(),
                        descEt3.getEditableText().toString(), descEt4.getEditableText().toString(), getDepartment(), currentStrings);
                break;
            case R.id.changeLocationBtn:
                Intent intent = new Intent();
                intent.setClass(mActivity, ActivityRegion.class);
                // The picker's answer comes back in onActivityResult under
                // RESULT_CODE_CHOOSE_CITY.
                mActivity.startActivityForResult(intent, RESULT_CODE_CHOOSE_CITY);
                break;
            // Each radio click goes through departmentCheck or lastTimeCheck, which keep only the
            // clicked button of its list checked.
            case R.id.rb_department0:
                departmentCheck(R.id.rb_department0);
                break;
            case R.id.rb_department1:
                departmentCheck(R.id.rb_department1);
                break;
            case R.id.rb_department2:
                departmentCheck(R.id.rb_department2);
                break;
            case R.id.rb_department3:
                departmentCheck(R.id.rb_department3);
                break;
            case R.id.rb_department4:
                departmentCheck(R.id.rb_department4);
                break;
            case R.id.rb_lasttime0:
                lastTimeCheck(R.id.rb_lasttime0);
                break;
            case R.id.rb_lasttime1:
                lastTimeCheck(R.id.rb_lasttime1);
                break;
            case R.id.rb_lasttime2:
                lastTimeCheck(R.id.rb_lasttime2);
                break;
            case R.id.rb_lasttime3:
                lastTimeCheck(R.id.rb_lasttime3);
                break;
            case R.id.extraRl:
                //收起或打开
                if (isExtraOpen) {
                    // GONE makes the collapsed area take no space in the layout.
                    extraView.setVisibility(View.GONE);
                    isExtraOpen = false;
                    extraIv.setImageResource(R.drawable.ic_extra_open);
                } else {
                    extraView.setVisibility(View.VISIBLE);
                    isExtraOpen = true;
                    extraIv.setImageResource(R.drawable.ic_extra_close);
                }

                break;
            default:
                break;
        }

    }

    /**
     * Checks the button whose id matches and clears every other button in the list; an id not in
     * the list clears them all.
     */
    private void lastTimeCheck(int id) {
        for (int i = 0; i < mLastTimeRadioList.size(); i++) {
            if (id == mLastTimeRadioList.get(i).getId()) {
                mLastTimeRadioList.get(i).setChecked(true);
            } else {
                mLastTimeRadioList.get(i).setChecked(false);
            }
        }
    }

    /**
     * Same rule for the department buttons: only the matching id stays checked.
     */
    private void departmentCheck(int id) {
        for (int i = 0; i < mDepartmentRadioList.size(); i++) {
            if (id == mDepartmentRadioList.get(i).getId()) {
                mDepartmentRadioList.get(i).setChecked(true);
            } else {
                mDepartmentRadioList.get(i).setChecked(false);
            }
        }
    }

    private void addImages(View v) {
        // Closes the keyboard before the picker pops up over the content.
        im.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Thumbnails are inserted before the last two children, so those two count toward this
        // limit of 10 children.
        if (lblAddMedicalAddImage != null && lblAddMedicalAddImage.getChildCount() >= 10) {
            Toast.makeText(mActivity, "最多添加8张", Toast.LENGTH_SHORT).show();
            return;
        }
        // Two popups are shown together at the bottom of sv_content; HeadViewPop offers the
        // camera, album and cancel choices.
        final BkPopWindow bkPopWindow = new BkPopWindow(mActivity);
        final HeadViewPop sharePopWindow = new HeadViewPop(mActivity);
        if (bkPopWindow != null && !bkPopWindow.isShowing()) {
            bkPopWindow.showAtLocation((View) findViewById(R.id.sv_content), Gravity.BOTTOM, 0, 0);
        }
        if (sharePopWindow != null && !sharePopWindow.isShowing()) {
            sharePopWindow.showAtLocation((View) findViewById(R.id.sv_content), Gravity.BOTTOM, 0, 0);
        }

        // Each popup's dismiss listener closes the other, and the isShowing checks stop the two
        // listeners from calling each other again.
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
                // Both choices return through onActivityResult, 102 for the camera and 101 for the
                // album.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this activity's Volley queue, which serves only imageLoader.
        mQueue.stop();
    }
}
