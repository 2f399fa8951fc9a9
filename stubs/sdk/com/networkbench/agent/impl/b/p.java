// Stand-in for the NBS APM agent SDK (b.p): the device information sent on connect.
package com.networkbench.agent.impl.b;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class p extends j {
	private final String[] fields;
	private final Map<String, Object> extras;

	public p(String osName, String osVersion, String model, String manufacturer, String agentName, String agentVersion, String deviceId, Map<String, Object> extras) {
		this(new String[] { osName, osVersion, model, manufacturer, agentName, agentVersion, deviceId }, extras);
	}

	private p(String[] fields, Map<String, Object> extras) {
		this.fields = fields;
		this.extras = extras;
	}

	public JSONArray a() {
		return new JSONArray(Arrays.asList(fields)).put(new JSONObject(extras));
	}

	// a copy with the instrumentation's name and version among the extras
	public p a(String name, String version) {
		Map<String, Object> more = new HashMap<String, Object>(extras);
		more.put(name, version);
		return new p(fields, more);
	}
}
