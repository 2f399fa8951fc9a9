// Stand-in for the NBS APM agent SDK (e.j): its transport; no server is rebuilt: the redirect names its own host and the collector refuses every licence.
package com.networkbench.agent.impl.e;

import android.content.Context;

import com.networkbench.agent.impl.b.l;

import java.net.URI;

public class j {
	public enum b { initMobileApp, uploadMobileData }

	public static String b_3;

	// the collector is reached by https
	public static boolean a() {
		return true;
	}

	public static j a(Context context) {
		return new j();
	}

	public String a(Context context, int method, String url, String body) throws h {
		return "{\"status\":\"success\",\"result\":\"" + URI.create(url).getHost() + "\"}";
	}

	public String a(Context context, b action, String token, String body) throws l {
		return "{\"status\":\"error\",\"result\":\"invalid licence key\"}";
	}
}
