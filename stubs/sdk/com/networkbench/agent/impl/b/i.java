// Stand-in for the NBS APM agent SDK (b.i): the screen size category.
package com.networkbench.agent.impl.b;

public enum i { SMALL, NORMAL, LARGE, XLARGE }
