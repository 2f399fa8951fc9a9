/*
 * A plain holder for one journal entry: setters fill it and getters read it back, with no checks
 * or derived values.
 */
package com.quanozo.common.model;

/**
 * One entry of the accounting journal; money is in fen.
 */
public class Charge {
	private int id;
	/**
	 * For example, 1050 fen is 10.50 yuan.
	 */
	private int money;
	private String project;
	private String time;

	public void setId(int id) {
		this.id = id;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
