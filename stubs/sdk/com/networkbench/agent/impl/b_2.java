// Stand-in for the NBS APM agent SDK (b_2): the order of transactions for upload, errors first, then by HTTP status.
package com.networkbench.agent.impl;

import com.networkbench.agent.impl.b.q;

import java.util.Comparator;

public class b_2 {
	public static final Comparator<q> o_2 = (x, y) -> Integer.compare(y.d() != 0 ? 1000 : y.c(), x.d() != 0 ? 1000 : x.c());
}
