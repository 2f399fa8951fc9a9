// Stand-in for the NBS APM agent SDK (b.g): told when the collector connection is made (a) or dropped (b).
package com.networkbench.agent.impl.b;

public interface g {
	void a(f event);

	void b(f event);
}
