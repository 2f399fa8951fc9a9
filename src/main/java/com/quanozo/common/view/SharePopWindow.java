/*
 * Full-width share popup with two share targets and a cancel button. Each one calls the matching
 * CancelCallBack method, when one is set, and then dismisses the popup. With no callback set,
 * every button just closes the window.
 */
package com.quanozo.common.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanozo.masses.R;

/**
 * 类描述 分享弹出view
 *
 */
public class SharePopWindow extends PopupWindow {

	/**
	 * Read at each click rather than captured, so it can be set or replaced after construction.
	 */
	public CancelCallBack mCancelCallBack;

	public SharePopWindow(Activity cx) {
		super(cx);

		View v = View.inflate(cx, R.layout.share_popwindow, null);
		setContentView(v);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		setFocusable(true);
		setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(cx.getResources().getColor(R.color.default_bg));
		setBackgroundDrawable(dw);
		ColorDrawable dw1 = new ColorDrawable(0x0000000);
		setBackgroundDrawable(dw1);
		update();
		ImageView iv_wechat = (ImageView) v.findViewById(R.id.iv_wechat);
		ImageView iv_sms = (ImageView) v.findViewById(R.id.iv_sms);
		TextView tv_cancel = (TextView) v.findViewById(R.id.tv_cancel);

		// The callback runs before dismiss, so it fires while the popup is still showing.
		iv_wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mCancelCallBack) {
					mCancelCallBack.shareWechat();
				}
				if (null != SharePopWindow.this && SharePopWindow.this.isShowing()) {
					SharePopWindow.this.dismiss();
				}
			}
		});

		iv_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mCancelCallBack) {
					mCancelCallBack.shareSms();
				}
				if (null != SharePopWindow.this && SharePopWindow.this.isShowing()) {
					SharePopWindow.this.dismiss();
				}
			}
		});

		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mCancelCallBack) {
					mCancelCallBack.cancel();
				}
				if (null != SharePopWindow.this && SharePopWindow.this.isShowing()) {
					SharePopWindow.this.dismiss();
				}
			}
		});

	}

	/**
	 * May be null, in which case the buttons only dismiss.
	 */
	public void setCancelCallBack(CancelCallBack cancelCallBack) {
		this.mCancelCallBack = cancelCallBack;
	}

	/**
	 *分享的回调
	 */
	public interface CancelCallBack {
		 void shareWechat();   // 微信

		void shareSms();

		void cancel();   //返回
	}


}
