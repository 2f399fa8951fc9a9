// Stand-in for the NBS APM agent SDK (e.o): blank text check.
package com.networkbench.agent.impl.e;

public class o {
	public static boolean o(String text) {
		return text == null || text.trim().length() == 0;
	}
}
