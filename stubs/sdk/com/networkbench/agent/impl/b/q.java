// Stand-in for the NBS APM agent SDK (b.q): a measured transaction: HTTP status, error code and the fields sent.
package com.networkbench.agent.impl.b;

import java.util.List;

public interface q {
	int c();

	int d();

	List<Object> i();
}
