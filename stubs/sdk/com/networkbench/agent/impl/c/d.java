// Stand-in for the NBS APM agent SDK (c.d): hands out the agent's log, written to logcat.
package com.networkbench.agent.impl.c;

import android.util.Log;

public class d {
	public static c a() {
		return message -> Log.d("NBSAgent", message);
	}
}
