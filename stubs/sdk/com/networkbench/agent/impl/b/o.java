// Stand-in for the NBS APM agent SDK (b.o): a device id the collector no longer accepts.
package com.networkbench.agent.impl.b;

public class o extends Exception {
	public o(String message) {
		super(message);
	}
}
