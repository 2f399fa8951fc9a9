// Stand-in for the NBS APM agent SDK (e.h): a transport failure.
package com.networkbench.agent.impl.e;

public class h extends Exception {
}
