// Stand-in for the NBS APM agent SDK (e.k): the active network's type (1 is Wi-Fi) and subtype.
package com.networkbench.agent.impl.e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class k {
	public static int f(Context context) {
		NetworkInfo info = active(context);
		return info == null ? -1 : info.getType();
	}

	public static String g(Context context) {
		NetworkInfo info = active(context);
		return info == null ? "" : info.getSubtypeName();
	}

	private static NetworkInfo active(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
