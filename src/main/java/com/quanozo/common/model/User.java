/*
 * A Serializable contact record. Most fields are plain storage, but setNick also recomputes
 * header, which has no setter of its own, so header always follows the last nick set. The contact
 * list and adapter sort and group by that header.
 */
package com.quanozo.common.model;

import java.io.Serializable;

/**
 * A doctor or the helper contact. header is the first letter of the nick (A-Z), else "#".
 */
public class User implements Serializable {
	private String uid;
	private String username;
	private String nick;
	/**
	 * Stays "#" until setNick runs, so a user whose nick is never set groups under "#".
	 */
	private String header = "#";
	private String hospital;
	private String department;
	private String title;
	private String avatar_url;
	private boolean onLine;
	/**
	 * The three prices are filled from the urgency, outpatient and hospital ask-price fields of
	 * the doctor list.
	 */
	private int unrgentPrice;
	private int outPatientPrice;
	private int inHospitalPrice;
	private int unreadMsgCount;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
		// Only the first char counts, upper-cased; for example, "zhang" gives 'Z'.
		char c = nick == null || nick.isEmpty() ? '#' : Character.toUpperCase(nick.charAt(0));
		// Anything outside A-Z, such as a digit, an accented letter or a CJK character, gives "#".
		header = c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}

	public String getHeader() {
		return header;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public boolean isOnLine() {
		return onLine;
	}

	public void setOnLine(boolean onLine) {
		this.onLine = onLine;
	}

	public int getUnrgentPrice() {
		return unrgentPrice;
	}

	public void setUnrgentPrice(int unrgentPrice) {
		this.unrgentPrice = unrgentPrice;
	}

	public int getOutPatientPrice() {
		return outPatientPrice;
	}

	public void setOutPatientPrice(int outPatientPrice) {
		this.outPatientPrice = outPatientPrice;
	}

	public int getInHospitalPrice() {
		return inHospitalPrice;
	}

	public void setInHospitalPrice(int inHospitalPrice) {
		this.inHospitalPrice = inHospitalPrice;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}
}
