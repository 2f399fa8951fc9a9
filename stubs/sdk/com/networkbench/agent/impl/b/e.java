// Stand-in for the NBS APM agent SDK (b.e): the agent config, read from the licence key and the app's context.
package com.networkbench.agent.impl.b;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

public class e {
	private final String key;
	private final Context context;

	public e(String key, Context context) {
		this.key = key;
		this.context = context;
	}

	public String a() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public String b() {
		return key;
	}

	public String c() {
		try {
			return context.getPackageManager().getPackageInfo(d(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			return "";
		}
	}

	public String d() {
		return context.getPackageName();
	}

	// device id
	public String f() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public i g() {
		return i.values()[Math.max(0, (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) - 1)];
	}

	public String h() {
		return Build.MODEL;
	}

	public String i() {
		return Build.MANUFACTURER;
	}

	public String j() {
		return Build.VERSION.RELEASE;
	}
}
