// Stand-in for the NBS APM agent SDK (b.r): a failed registration or upload.
package com.networkbench.agent.impl.b;

public class r extends Exception {
	public r(String message) {
		super(message);
	}

	public r(Throwable cause) {
		super(cause);
	}
}
