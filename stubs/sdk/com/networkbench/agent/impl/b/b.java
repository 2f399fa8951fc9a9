// Stand-in for the NBS APM agent SDK (b.b): the collector has disabled the agent.
package com.networkbench.agent.impl.b;

public class b extends Exception {
}
