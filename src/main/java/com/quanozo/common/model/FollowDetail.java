/*
 * Serializable follow-up entry with time strings, a received flag, an image count and URL list,
 * text readings such as temperature, pressures, glucose and symptom states, a medicine flag and a
 * description.
 */
package com.quanozo.common.model;

import java.io.Serializable;
import java.util.ArrayList;

public class FollowDetail implements Serializable {
	private static final long serialVersionUID = -6280197099089823996L;
	public int id;
	public String ctime;
	public String timeStr;
	public boolean isReceive;
	public ArrayList<String> urls = new ArrayList<String>();
	public int images_count;
	public String bodyTemperature;
	public String bodyHighPlessure;
	public String bodyLowPlessure;
	public String bodyGlucose;
	public String symptomStatus;
	public String woundStatus;
	public String painStatus;
	public String urine;
	public String foodStatus;
	public boolean medicineNormal;
	public String description;
}
