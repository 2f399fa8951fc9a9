// Stand-in for the NBS APM agent SDK (NBSAgent): the agent's version, carrier and disconnect notice.
package com.networkbench.agent.impl;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.networkbench.agent.impl.b.q;

public class NBSAgent {
	static Context context;

	public static String getVersion() {
		return "1.0";
	}

	// a transaction over the collector's cap
	public static void a(q transaction) {
	}

	// the carrier's name
	public static String f() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	}

	public static void g() {
		Log.i("NBSAgent", "disconnected from the collector");
	}
}
