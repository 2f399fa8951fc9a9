/*
 * Shows one quick question with the doctors' replies to it. onCreate builds a header from the
 * FastAskInfo passed in the launching intent under "fastask": department, time, description text
 * and image thumbnails. It then attaches ReplyAdapter over the replys list and asks HttpService
 * for the replies. The answer comes back through mHandler to response(), which rebuilds replys
 * from the JSON and refreshes the list. Tapping a reply row opens a chat if the doctor is in the
 * application's contact map, and the doctor's detail page otherwise. The Volley queue created in
 * initData serves both thumbnails and avatars, and onDestroy stops it.
 */
package com.quanozo.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.DoctorReply;
import com.quanozo.common.model.FastAskInfo;
import com.quanozo.common.model.User;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.DeviceUtil;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.common.widget.LinearBreakedLayout;
import com.quanozo.masses.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速提问回复列表详情(医生回复)
 */
public class ActivityFastAskDetail extends ActivityBase implements View.OnClickListener{

    private ListView          listview;
    private Activity          mActivity;
    private HttpService       mHttpService;
    private View              headerView;
    
    /**
     * Holds the question's thumbnails; insertImageUrlToLBL skips adding when it is null, and
     * initData hides it when there are no image URLs.
     */
    private LinearBreakedLayout     mLinearBreakedLayoutImages = null;
    /**
     * Created in initData and stopped in onDestroy, so onDestroy relies on initData having run.
     */
    private RequestQueue      mQueue;
    private ImageLoader.ImageCache imageCache;
    private ImageLoader       imageLoader;

    private ReplyAdapter      adapter;

    /**
     * Backing list shared with the adapter; response() clears and refills this same instance
     * instead of replacing it.
     */
    private List<DoctorReply> replys = new ArrayList<DoctorReply>();
    
    private TextView          departmentTv;
    private TextView          timeTv;
    private TextView          descTv;
    private TextView          descRightTv;
    private TextView          countTv;

    /**
     * Read from the intent extra "fastask", which ActivityFastQuestionList sets from the tapped
     * list row.
     */
    private FastAskInfo       curInfo;

    /**
     * Request id passed to getFastAskListReply and matched against QueuedRequest.requestId in
     * response().
     */
    private final int         NOTIFY_GET_REPLYS  = 1;

    @SuppressLint("HandlerLeak")
    private Handler           mHandler           = new Handler() {
                                                     @Override
                                                     public void handleMessage(Message msg) {
                                                         switch (msg.what) {
                                                         case Constant.MSGCODE_HTTP_RESPONSE:
                                                             response(msg);
                                                             break;
                                                         case Constant.MSGCODE_HTTP_ERROR:
                                                             responseError(msg);
                                                             break;
                                                         default:
                                                             break;
                                                         }
                                                     };
                                                 };

    /**
     * Parses request.result as a JSON object; if the text is not valid JSON it falls back to the
     * generic network error toast.
     */
    private void response(Message message) {
        HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) message.obj;
        int id = request.requestId;
        JSONObject json = null;
        try {
            json = new JSONObject((String) request.result);
        } catch (JSONException e) {
            e.printStackTrace();
            responseError(message);
            return;
        }
        // A missing status_code reads as 0 through optInt, so only an explicit non-zero code
        // counts as failure and shows the server's status_message.
        if (json.optInt("status_code") != 0) {
            Toast.makeText(mActivity, json.optString("status_message"), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (id) {
        case NOTIFY_GET_REPLYS:
            try {
                // optString returns an empty string for a missing key, and new JSONArray("")
                // throws; because clear() comes after this line, a missing or malformed "comments"
                // leaves the earlier replies on screen.
                JSONArray replysArray = new JSONArray(json.optString("comments"));
                replys.clear();
                int length = replysArray.length();

                for (int i = 0; i < length; i++) {
                    JSONObject replyobject = replysArray.getJSONObject(i);
                    DoctorReply doctorReply = new DoctorReply();
                    doctorReply.desc = replyobject.optString("description");
                    doctorReply.replyId = replyobject.optInt("id");
                    doctorReply.timeStr = replyobject.optString("ctime_iso");

                    User user = new User();
                    // Each reply's "doctor" object becomes a User, and its prices and online flag
                    // are copied even though this screen shows only name, title, hospital, avatar
                    // and id.
                    JSONObject object = replyobject.optJSONObject("doctor");
                    user.setUid(object.optString("id"));
                    user.setUsername(object.optString("loginname"));
                    user.setOnLine(object.optBoolean("online"));
                    // A null fallback here, instead of a placeholder, leaves the name view blank
                    // when realname is absent.
                    user.setNick(object.optString("realname", null));
                    user.setHospital(object.optString("hospital", "医院信息缺失"));
                    user.setDepartment(object.optString("department", "科室信息缺失"));
                    user.setTitle(object.optString("title", "职称信息缺失"));
                    user.setAvatar_url(object.optString("avatar_url", ""));
                    user.setUnrgentPrice(object.optInt("urgency_ask_price"));
                    user.setOutPatientPrice(object.optInt("outpatient_ask_price"));
                    user.setInHospitalPrice(object.optInt("hospital_ask_price"));
                    // The optString fallbacks apply only to absent keys; these checks also map
                    // empty strings to the same placeholders, and an empty realname to null.
                    if (TextUtils.isEmpty(user.getNick())) {
                        user.setNick(null);
                    }
                    if (TextUtils.isEmpty(user.getHospital())) {
                        user.setHospital("医院信息缺失");
                    }
                    if (TextUtils.isEmpty(user.getDepartment())) {
                        user.setDepartment("科室信息缺失");
                    }
                    if (TextUtils.isEmpty(user.getTitle())) {
                        user.setTitle("职称信息缺失");
                    }
                    doctorReply.user = user;
                    replys.add(doctorReply);
                }
                // The adapter was set once in initData, over this same replys list, so each
                // response refills that list in place and only needs notifyDataSetChanged.
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * Used both for Handler error messages and for unparseable responses; the message argument is
     * ignored.
     */
    private void responseError(Message message) {
        Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = this;
        this.mHttpService = HttpService.getInstance(mActivity);
        setContentView(R.layout.base_list_layout);
        initView();
        initData();

    }

    @SuppressLint("InflateParams")
    private void initView() {
        setTitle("快速提问详情");
        listview = (ListView) findViewById(R.id.base_list);
        headerView = LayoutInflater.from(mActivity).inflate(R.layout.fastask_detail_header, null);
        departmentTv = (TextView) headerView.findViewById(R.id.departmentTv);
        timeTv = (TextView) headerView.findViewById(R.id.timeTv);
        descTv = (TextView) headerView.findViewById(R.id.descTv);
        descRightTv = (TextView) headerView.findViewById(R.id.descRightTv);
        countTv = (TextView) headerView.findViewById(R.id.countTv);
        
        mLinearBreakedLayoutImages = (LinearBreakedLayout)headerView.findViewById(R.id.linearBreakedlayout_images);
        
        // Added here, before initData calls setAdapter.
        listview.addHeaderView(headerView);
        setListener();
    }
    
    private void setListener() {
    	// The activity itself handles this click in onClick, by view id.
    	descRightTv.setOnClickListener(this);
	}
    
    /**
     * Sets up image loading, fills the header from the intent's FastAskInfo, attaches the adapter
     * and starts the reply request, in that order.
     */
    private void initData() {
        mQueue = Volley.newRequestQueue(mActivity);
        imageCache = ImageCache.getInstance();
        imageLoader = new ImageLoader(mQueue, imageCache);
        // No null check: if the extra is missing, the next line throws.
        curInfo = (FastAskInfo) getIntent().getSerializableExtra("fastask");
        departmentTv.setText("科室：" + curInfo.department);
        timeTv.setText("问题：" + curInfo.timeStr);
        // desc0 always appears; each non-empty desc1 to desc4 is appended after a blank line with
        // its label. For example, desc0 "headache" with only desc2 "aspirin" gives "headache", a
        // blank line, then the medicine label followed by "aspirin".
        StringBuilder descStr = new StringBuilder();
        descStr.append(curInfo.desc0);
        if (!TextUtils.isEmpty(curInfo.desc1)) {
            descStr.append("\n\n突发诱因：" + curInfo.desc1);
        }
        if (!TextUtils.isEmpty(curInfo.desc2)) {
            descStr.append("\n\n近三个月其他疾病或服药：" + curInfo.desc2);
        }
        if (!TextUtils.isEmpty(curInfo.desc3)) {
            descStr.append("\n\n以往手术史：" + curInfo.desc3);
        }
        if (!TextUtils.isEmpty(curInfo.desc4)) {
            descStr.append("\n\n遗传病：" + curInfo.desc4);
        }
        
        List<String> imageUrls = curInfo.urls;
        // Each URL becomes a tappable thumbnail; a null or empty list hides the whole image row.
        if (imageUrls != null && imageUrls.size()>0) {

            for (int i = 0; i < imageUrls.size(); i++) {
               insertImageUrlToLBL(imageUrls.get(i));
            }
        }else{
            mLinearBreakedLayoutImages.setVisibility(View.GONE);
        }
        
        descTv.setText("我的问题:"+descStr.toString());
        // The count comes from the list screen's comments_count, not from the number of replies
        // loaded here, so the two can differ.
        countTv.setText("共收到" + Integer.toString(curInfo.replyNums) + "条回复");

        // Set before the list is shown: setting it later detaches the header, and its thumbnails
        // clear themselves. Until replies arrive, only the header is shown.
        adapter = new ReplyAdapter(mActivity, replys);
        listview.setAdapter(adapter);
        // curInfo.id identifies the question; the result arrives as a Message on mHandler.
        mHttpService.getFastAskListReply(mHandler, NOTIFY_GET_REPLYS, curInfo.id);
    }

    /**
     * Adapter over DoctorReply rows; the resource id passed to super is 0 because getView inflates
     * item_fastask_reply itself.
     */
    class ReplyAdapter extends ArrayAdapter<DoctorReply> {
        private Context        mContext;

        private LayoutInflater mLayoutInflater;

        public ReplyAdapter(Context context, List<DoctorReply> objects) {
            super(context, 0, objects);
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.item_fastask_reply, null);
                holder.baseContainer = (RelativeLayout) convertView.findViewById(R.id.base_container);

                holder.iconIv = (NetworkImageView) convertView.findViewById(R.id.avatarIv);
                holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
                holder.titleTv = (TextView) convertView.findViewById(R.id.titleTv);
                holder.hospitalTv = (TextView) convertView.findViewById(R.id.hospitalTv);
                holder.descTv = (TextView) convertView.findViewById(R.id.descTv);
                holder.descRightTv = (TextView) convertView.findViewById(R.id.descRightTv);
                holder.timeTv = (TextView) convertView.findViewById(R.id.timeTv);
                holder.idTv = (TextView) convertView.findViewById(R.id.idTv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DoctorReply reply = getItem(position);

            // The default is set before the URL so the placeholder shows while the avatar loads or
            // if it fails.
            holder.iconIv.setDefaultImageResId(R.drawable.default_avatar);
            holder.iconIv.setImageUrl(reply.user.getAvatar_url(), imageLoader);
            holder.nameTv.setText(reply.user.getNick());
            holder.titleTv.setText(reply.user.getTitle());
            holder.hospitalTv.setText(reply.user.getHospital());

            holder.timeTv.setText(reply.timeStr);
            holder.descTv.setText(reply.desc);
            final ViewHolder finalHolder = holder;
            // Each bind installs a fresh listener that captures this row's holder, replacing the
            // one from the row view's previous use.
            holder.descRightTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag on descRightTv is the expanded flag: null means collapsed. A tap
                    // with null shows every line with no ellipsis and an up arrow and sets the
                    // tag; a tap otherwise returns to two lines with an end ellipsis and a down
                    // arrow.
                    if (v.getTag() == null) {
                        finalHolder.descTv.setMaxLines(Integer.MAX_VALUE);
                        finalHolder.descTv.setEllipsize(null);
                        finalHolder.descRightTv.setText("收起");
                        finalHolder.descRightTv.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                getResources().getDrawable(R.drawable.icon_arrow_up), null);
                        finalHolder.descRightTv.setTag(true);
                    } else {
                        finalHolder.descTv.setMaxLines(2);
                        finalHolder.descTv.setEllipsize(TextUtils.TruncateAt.END);
                        finalHolder.descRightTv.setText("展开");
                        finalHolder.descRightTv.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                getResources().getDrawable(R.drawable.icon_arrow_down), null);
                        finalHolder.descRightTv.setTag(null);
                    }
                }
            });
            // Shows the doctor's uid as the account to contact.
            holder.idTv.setText("如需进一步联系，请添加我的账号：" + reply.user.getUid());
            // The listener captures the final reply for this position, so a tap acts on the reply
            // that was bound last to this row view.
            holder.baseContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HaoyishengApplication application = ((HaoyishengApplication) getApplication());
                    Map<String, User> users = application.getContactList();
                    // Membership is tested by uid against the application's contact map; a hit
                    // opens ChatActivity with the doctor's id, login name, nick, avatar and online
                    // flag.
                    if (users.get(reply.user.getUid()) != null) {
                        Intent intent = new Intent(mActivity, ChatActivity.class);
                        intent.putExtra("id", String.valueOf(reply.user.getUid()));
                        intent.putExtra("userId", reply.user.getUsername());
                        intent.putExtra("nickName", reply.user.getNick());
                        intent.putExtra("avaterUrl", reply.user.getAvatar_url());
                        intent.putExtra("isOnline", reply.user.isOnLine());
                        startActivity(intent);
                    } else {
                        // Doctors not in the contacts go to the detail page; the uid string is
                        // parsed as an int here and throws if it is not numeric.
                        ActivityDoctorDetail.launch(mContext, Integer.parseInt(reply.user.getUid()),
                                reply.user.getNick(), reply.user.getUsername(),
                                reply.user.getAvatar_url(), reply.user.isOnLine());
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            public RelativeLayout baseContainer;
            public NetworkImageView iconIv;
            public TextView nameTv;
            public TextView titleTv;
            public TextView hospitalTv;
            public TextView descTv;
            public TextView descRightTv;
            public TextView timeTv;
            public TextView idTv;
        }
    }

    /**
	 * 将URL添加到LinearBreakedlayout_images
	 */
	private void insertImageUrlToLBL(final String url) {
		// Builds a thumbnail for url; a tap on it opens the full picture through
		// ShowBigImageCommon.
		if (mLinearBreakedLayoutImages != null) {
			final NetworkImageView imageView = new NetworkImageView(mActivity);
			// Both sides use 70 passed through DeviceUtil.convertDipToPx, so each thumbnail is a
			// square.
			LinearBreakedLayout.LayoutParams lblParams = new LinearBreakedLayout.LayoutParams(DeviceUtil.convertDipToPx(mActivity, 70),DeviceUtil.convertDipToPx(mActivity, 70));
			imageView.setLayoutParams(lblParams);
			imageView.setImageUrl(url, imageLoader);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowBigImageCommon.launchForShowPicOnly(mActivity, url);
				}
			});

			// Inserted at childCount minus 2, so the two views that the layout already ends with
			// stay last; successive URLs are placed in their list order before them.
			mLinearBreakedLayoutImages.addView(imageView,mLinearBreakedLayoutImages.getChildCount() - 2);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.descRightTv:
			// Same toggle as in reply rows, using the tag on the header's descRightTv as the
			// expanded flag: null means collapsed, and true is set after expanding.
			if (v.getTag() == null) {
                descTv.setMaxLines(Integer.MAX_VALUE);
                descTv.setEllipsize(null);
                descRightTv.setText("收起");
                descRightTv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_arrow_up), null);
                descRightTv.setTag(true);
            } else {
                descTv.setMaxLines(2);
                descTv.setEllipsize(TextUtils.TruncateAt.END);
                descRightTv.setText("展开");
                descRightTv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_arrow_down), null);
                descRightTv.setTag(null);
            }
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue created in initData, so pending thumbnail and avatar loads end with the
		// activity.
		mQueue.stop();
	}
}
