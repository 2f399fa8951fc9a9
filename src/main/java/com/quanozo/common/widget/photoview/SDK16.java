/*
 * Wraps View.postOnAnimation, which exists from API 16, for callers on those versions.
 */
package com.quanozo.common.widget.photoview;

import android.annotation.TargetApi;
import android.view.View;

/**
 * 类描述：执行到这里说明是android4.1 之上的版本，所以可以执行下面的操作
 */
@TargetApi(16)
public class SDK16 {
	public static void postOnAnimation(View v, Runnable r) {
		v.postOnAnimation(r);
	}
}
