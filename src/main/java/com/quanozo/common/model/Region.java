/*
 * Serializable region entry with an id, a name, a deepth value and a parent name.
 */
package com.quanozo.common.model;

import java.io.Serializable;

public class Region implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;

	public String name;

	public int deepth;

	public String parentName;
}
