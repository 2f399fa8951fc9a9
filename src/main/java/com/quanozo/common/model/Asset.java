/*
 * Holds an icon URL and an app name as two public fields with no behaviour.
 */
package com.quanozo.common.model;

public class Asset {
	public String iconUrl;
	
	public String appName;
}
