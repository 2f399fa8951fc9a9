// Stand-in for the NBS APM agent SDK (d.a): the agent's own metrics, written to logcat.
package com.networkbench.agent.impl.d;

import android.util.Log;

public class a {
	private static final a instance = new a();

	public static a a() {
		return instance;
	}

	public void b(String name, long millis) {
		Log.d("NBSAgent", name + " " + millis + " ms");
	}
}
