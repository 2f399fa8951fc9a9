// Stand-in for the NBS APM agent SDK (b.s): the connection state the collector grants; c is the disconnected one.
package com.networkbench.agent.impl.b;

import java.util.ArrayList;

public class s {
	public static final s c = new s(null, null, 0L, 0L, 0L, 0L, 0, 0, false, 0, 0, null, null);
	private final String token;
	private final long interval;
	private final long maxActions;

	public s(String token, String did, long interval, long intervalOnIdle, long maxActionAge, long maxActions, int stackDepth,
			int errRspSize, boolean errTrace, int maxErrors, int urlFilterMode, ArrayList urlRules, ArrayList ignoredErrRules) {
		this.token = token;
		this.interval = interval;
		this.maxActions = maxActions;
	}

	public long b() {
		return interval;
	}

	public String g() {
		return token;
	}

	public long h() {
		return maxActions;
	}

	// an ignored error rule
	public static class a {
		public int a;
		public String b;
		public String c;
	}

	// a URL filter rule
	public static class b {
		public int a;
		public String b;
	}
}
