// Stand-in for the Umeng update SDK (UmengUpdateAgent): there is no update server, so every check finds the app up to date.
package com.umeng.update;

import android.content.Context;
import android.widget.Toast;

public class UmengUpdateAgent {
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/** The automatic check: silent when there is no update. */
	public static void update(Context context) {
	}

	/** The user's own check: says the app is up to date. */
	public static void forceUpdate(Context context) {
		Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
	}
}
