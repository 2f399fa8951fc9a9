/*
 * Serializable follow-up group with an id, days, count and type, a User, and lists of image URLs
 * and FollowDetail entries that both start empty rather than null.
 */
package com.quanozo.common.model;

import java.io.Serializable;
import java.util.ArrayList;

public class FollowUpArray implements Serializable {
	private static final long serialVersionUID = -3698458445772092457L;
	public int id;
	public int days;
	public int count;
	public ArrayList<String> urls = new ArrayList<String>();
	public String type;
	public User docotr;
	public ArrayList<FollowDetail> followDetails = new ArrayList<FollowDetail>();
}
