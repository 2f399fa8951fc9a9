// Stand-in for the NBS APM agent SDK (b.f): a connection event.
package com.networkbench.agent.impl.b;

public class f {
	public final c a;
	public final s b;

	public f(c connection) {
		this(connection, null);
	}

	public f(c connection, s state) {
		a = connection;
		b = state;
	}
}
