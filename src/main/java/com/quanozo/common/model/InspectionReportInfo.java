/*
 * A value object for one report, with no logic. Each getter returns exactly what its matching
 * setter stored.
 */
package com.quanozo.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * A report ("quickly ask" of type report) as the list shows it and the detail screen receives it.
 */
public class InspectionReportInfo implements Serializable {
	/**
	 * Being Serializable lets an instance be passed to the detail screen; the fixed id keeps
	 * serialized forms readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String sex;
	private int age;
	private String desc;
	private String type;
	private String timeStr;
	private int replyNums;
	private int imageCount;
	/**
	 * Stored as given; the list must itself be serializable, such as an ArrayList, for the object
	 * to serialize.
	 */
	private List<String> urlsList;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}

	public int getReplyNums() {
		return replyNums;
	}

	public void setReplyNums(int replyNums) {
		this.replyNums = replyNums;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public List<String> getUrlsList() {
		return urlsList;
	}

	public void setUrlsList(List<String> urlsList) {
		this.urlsList = urlsList;
	}
}
