/*
 * Serializable reply record that pairs a User with a reply id, a time string and description text.
 */
package com.quanozo.common.model;

import java.io.Serializable;

public class DoctorReply implements Serializable{
	private static final long serialVersionUID = -848109951035538966L;
	public int replyId;
	public User user;
	public String timeStr;
	public String desc;
}
