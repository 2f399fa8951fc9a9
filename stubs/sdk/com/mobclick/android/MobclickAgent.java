// Stand-in for the Umeng analytics SDK (MobclickAgent): the analytics server is not rebuilt, so nothing is recorded.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}
}
