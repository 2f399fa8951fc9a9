/*
 * Full-width popup offering camera, album and cancel. Each button calls the matching
 * CancelCallBack method, when one is set, and then dismisses the popup. With no callback set, each
 * button only closes the window.
 */
package com.quanozo.common.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanozo.masses.R;

/**
 * 类描述 头像获取的pop
 *
 */
public class HeadViewPop extends PopupWindow {

	/**
	 * Read at each click rather than captured at construction, so it can be set or replaced after
	 * the popup is built.
	 */
	public CancelCallBack mCancelCallBack;


	public HeadViewPop(Activity cx) {   
		super(cx);

		View v = View.inflate(cx, R.layout.headviewpop, null);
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
		TextView tv_photo = (TextView) v.findViewById(R.id.tv_photo);
		TextView tv_album = (TextView) v.findViewById(R.id.tv_album);
		TextView tv_cancel = (TextView) v.findViewById(R.id.tv_cancel);

		// The callback runs before dismiss, so it fires while the popup is still showing.
		tv_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mCancelCallBack) {
					mCancelCallBack.takeAlbum();
				}
				if (null != HeadViewPop.this && HeadViewPop.this.isShowing()) {
					HeadViewPop.this.dismiss();
				}
			}
		});
		
		tv_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mCancelCallBack) {
					mCancelCallBack.takePhoto();
				}
				if (null != HeadViewPop.this && HeadViewPop.this.isShowing()) {
					HeadViewPop.this.dismiss();
				}
			}
		});
		
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mCancelCallBack) {
					mCancelCallBack.cancel();
				}
				if (null != HeadViewPop.this && HeadViewPop.this.isShowing()) {
					HeadViewPop.this.dismiss();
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
	 *获取图片的回调
	 */
	public interface CancelCallBack {
		 void takeAlbum();   //相册

		void takePhoto();  //相机

		void cancel();   //返回
	}


}
