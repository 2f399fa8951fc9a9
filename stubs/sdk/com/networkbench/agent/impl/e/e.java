// Stand-in for the NBS APM agent SDK (e.e): the app's memory and CPU use.
package com.networkbench.agent.impl.e;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class e {
	// memory in use, in KB
	public static int a(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getProcessMemoryInfo(new int[] { Process.myPid() })[0].getTotalPss();
	}

	// user and system CPU time in clock ticks, null when it cannot be read
	public static int[] a() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
			String[] fields = reader.readLine().split(" ");
			return new int[] { Integer.parseInt(fields[13]), Integer.parseInt(fields[14]) };
		} catch (IOException ex) {
			return null;
		}
	}
}
