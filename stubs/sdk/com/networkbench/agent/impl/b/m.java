// Stand-in for the NBS APM agent SDK (b.m): a refused upload.
package com.networkbench.agent.impl.b;

public class m extends Exception {
}
