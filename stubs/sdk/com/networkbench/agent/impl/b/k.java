// Stand-in for the NBS APM agent SDK (b.k): a recorded error and the fields sent.
package com.networkbench.agent.impl.b;

import java.util.List;

public interface k {
	List<Object> i();
}
