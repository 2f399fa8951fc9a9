// Stand-in for the NBS APM agent SDK (b.f): a connection event.
package com.networkbench.agent.impl.b;

public class f {
	public f(c connection) {
	}

	public f(c connection, s state) {
	}
}
