// Stand-in for the NBS APM agent SDK (d.b): a timer.
package com.networkbench.agent.impl.d;

public class b {
	private long start;

	public void a() {
		start = System.currentTimeMillis();
	}

	public long b() {
		return System.currentTimeMillis() - start;
	}
}
