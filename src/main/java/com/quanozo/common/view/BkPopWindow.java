/*
 * Full-screen popup with a transparent background. It closes on a tap anywhere on its content
 * view, and also on outside touches, because it is both focusable and outside-touchable.
 */
package com.quanozo.common.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.quanozo.masses.R;

/**
 * 类描述 全屏弹出view，点击任意处关闭
 *
 */
public class BkPopWindow  extends PopupWindow {

	public BkPopWindow(Activity cx) {
		super(cx);
		
		View v = View.inflate(cx, R.layout.bkpopwindow, null);
		setContentView(v);
		setOutsideTouchable(true);
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x0000000);
		setBackgroundDrawable(dw);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setAnimationStyle(R.style.dialog_bk_animation);

		// The content view fills the window, so this listener catches any tap on it.
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (null != BkPopWindow.this && BkPopWindow.this.isShowing()) {
					BkPopWindow.this.dismiss();
				}
			}
		});

	} 

}
