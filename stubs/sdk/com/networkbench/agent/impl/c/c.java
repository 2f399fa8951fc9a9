// Stand-in for the NBS APM agent SDK (c.c): the agent's log.
package com.networkbench.agent.impl.c;

public interface c {
	void d(String message);
}
