// Stand-in for the NBS APM agent SDK (NBSAppAgent): start registers with the collector off the main thread; the licence is always refused.
package com.networkbench.agent.impl;

import android.content.Context;
import android.util.Log;

import com.networkbench.agent.impl.b.c;
import com.networkbench.agent.impl.b.e;

public class NBSAppAgent {
	private final String key;

	private NBSAppAgent(String key) {
		this.key = key;
	}

	public static NBSAppAgent setLicenseKey(String key) {
		return new NBSAppAgent(key);
	}

	public NBSAppAgent withLocationServiceEnabled(boolean enabled) {
		d_2.c().location = enabled;
		return this;
	}

	public void start(Context context) {
		final Context app = context.getApplicationContext();
		NBSAgent.context = app;
		new Thread(new Runnable() {
			public void run() {
				try {
					new c(app, new e(key, app)).b();
				} catch (Exception ex) {
					Log.w("NBSAgent", "registration failed", ex);
				}
			}
		}, "NBSAgent").start();
	}
}
