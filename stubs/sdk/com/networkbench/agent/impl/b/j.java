// Stand-in for the NBS APM agent SDK (b.j): base of the device information sent on connect.
package com.networkbench.agent.impl.b;

public abstract class j {
}
