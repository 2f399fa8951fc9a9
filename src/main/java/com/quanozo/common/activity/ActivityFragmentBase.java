/*
 * Base FragmentActivity that wraps every subclass screen in a shared top bar (a left back button,
 * a middle title or checkbox, and a right button) above a content frame. onCreate removes the
 * window title, loads activity_base through the superclass method, looks up the bar's views and
 * applies defaults. The setContentView overrides then send subclass layouts into flContent instead
 * of replacing the window. onResume and onPause report the session to MobclickAgent.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanozo.masses.R;
import com.mobclick.android.MobclickAgent;

/**
 * 
 * TODO 当需要使用Fragment的时候用这个作为基础Activity
 *  
 */
public class ActivityFragmentBase extends FragmentActivity {
	private Activity mActivity;
	
	private RelativeLayout rlTop;
	private TextView tvLeft;
	private TextView tvRight;
	private LinearLayout llMid;
	private LinearLayout llLeft;
	private LinearLayout llRight;
	private ImageView ivLeft;
	private ImageView ivRight;
	private FrameLayout flContent;
	private CheckBox cbMid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must call super directly: the overridden setContentView writes into flContent, which
		// does not exist until this base layout is loaded.
		super.setContentView(R.layout.activity_base);
		initView();
		setView();
	}

	private void initView() {
		rlTop = (RelativeLayout) findViewById(R.id.rl_top);
		tvLeft = (TextView) findViewById(R.id.tv_left);
		tvRight = (TextView) findViewById(R.id.tv_right);
		llMid = (LinearLayout) findViewById(R.id.ll_mid);
		llLeft = (LinearLayout) findViewById(R.id.ll_left);
		llRight = (LinearLayout) findViewById(R.id.ll_right);
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		flContent = (FrameLayout) findViewById(R.id.fl_content);
		cbMid = (CheckBox) findViewById(R.id.cb_mid);
	}

	/**
	 * Defaults: bar shown, middle and right parts hidden, left part showing the back text and
	 * finishing the activity when tapped.
	 */
	private void setView() {
		rlTop.setVisibility(View.VISIBLE);

		llMid.setVisibility(View.GONE);

		tvLeft.setText(mActivity.getString(R.string.back));
		llLeft.setVisibility(View.VISIBLE);

		llRight.setVisibility(View.GONE);

		llLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Replaces the default finish-on-tap listener set in setView.
	 */
	public void setLeftTopButton(int stringId, int iconId, View.OnClickListener listener) {
		llLeft.setVisibility(View.VISIBLE);
		tvLeft.setText(stringId);
		ivLeft.setImageResource(iconId);
		llLeft.setOnClickListener(listener);
	}

	public void setRightTopButton(int stringId, int iconId, View.OnClickListener listener) {
		llRight.setVisibility(View.VISIBLE);
		tvRight.setText(stringId);
		ivRight.setImageResource(iconId);
		llRight.setOnClickListener(listener);
	}

	@Override
	public void setTitle(int stringId) {
		super.setTitle(stringId);
		llMid.setVisibility(View.VISIBLE);
		cbMid.setVisibility(View.VISIBLE);
		cbMid.setText(stringId);
		// Clearing the compound drawables removes any dropdown arrow left by setMidTopCheckBox,
		// and making the view non-clickable turns the checkbox into a plain title.
		cbMid.setCompoundDrawables(null, null, null, null);// 去除下拉三角
		cbMid.setClickable(false);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		llMid.setVisibility(View.VISIBLE);
		cbMid.setVisibility(View.VISIBLE);
		cbMid.setText(title);
		cbMid.setCompoundDrawables(null, null, null, null);// 去除下拉三角
		cbMid.setClickable(false);
	}

	public void setMidTopCheckBox(int stringId, int selectorId, CompoundButton.OnCheckedChangeListener listener) {
		// Resolves the string resource and delegates to the CharSequence version.
		setMidTopCheckBox(mActivity.getResources().getText(stringId), selectorId, listener);
	}

	public void setMidTopCheckBox(CharSequence text, int selectorId, CompoundButton.OnCheckedChangeListener listener) {
		llMid.setVisibility(View.VISIBLE);
		cbMid.setVisibility(View.VISIBLE);
		cbMid.setText(text);
		Drawable d = mActivity.getResources().getDrawable(selectorId);
		// setCompoundDrawables draws nothing unless bounds are set, so the selector is sized to
		// its intrinsic width and height first.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		cbMid.setCompoundDrawables(null, null, d, null);
		cbMid.setClickable(true);
		cbMid.setOnCheckedChangeListener(listener);
	}

	public void setMidTopUncheck() {
		// Unchecking a checked box fires the listener given to setMidTopCheckBox.
		cbMid.setChecked(false);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating with attachToRoot true appends to flContent, so each call adds to what is
		// already there rather than replacing it.
		LayoutInflater.from(mActivity).inflate(layoutResID, flContent, true);
	}

	@Override
	public void setContentView(View view) {
		// A view added without params fills the content frame.
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		flContent.addView(view, p);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		flContent.addView(view, params);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics session covers only the time the screen is in the
		// foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
