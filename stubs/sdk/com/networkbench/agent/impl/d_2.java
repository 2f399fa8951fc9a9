// Stand-in for the NBS APM agent SDK (d_2): the agent's settings, the collector's grant and the pending request count.
package com.networkbench.agent.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class d_2 {
	private static final d_2 instance = new d_2();
	public static int c;
	boolean location;
	private boolean enabled;

	public static String g(String packageName) {
		return "NBSAgent_" + packageName;
	}

	public static d_2 c() {
		return instance;
	}

	public void a(int enabled) {
		this.enabled = enabled != 0;
	}

	public boolean w() {
		return enabled;
	}

	public void d(String token) {
	}

	// connect time in seconds
	public void a(long seconds) {
	}

	public Location b() {
		return location ? ((LocationManager) NBSAgent.context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;
	}
}
