// Stand-in for the NBS APM agent SDK (instrumentation.d): the instrumentation's name and version.
package com.networkbench.agent.impl.instrumentation;

public interface d {
	String a();

	String b();
}
