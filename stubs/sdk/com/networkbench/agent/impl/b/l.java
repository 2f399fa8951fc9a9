// Stand-in for the NBS APM agent SDK (b.l): the collector rejects the device id.
package com.networkbench.agent.impl.b;

public class l extends Exception {
}
