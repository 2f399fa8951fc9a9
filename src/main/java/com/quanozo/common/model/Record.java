/*
 * Serializable medical record that also holds flattened owner fields. getPerson copies those
 * fields into a new Person, mapping personId to Person.id and leaving avatarUrl unset.
 */
package com.quanozo.common.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Record implements Serializable{
	private static final long serialVersionUID = 707334787201165019L;
	public String doctorName, date, description, hospital;
	public int id, imagesCount, personId;
	public ArrayList<String> imagesUrl;
	public String name, sex, allergies;
	public int age;

	public Record() {
	}

	@Override
	public String toString() {
		return "record:" + description;
	}

	public Person getPerson() {
		final Person p = new Person();
		p.age = age;
		p.allergies = allergies;
		p.id = personId;
		p.name = name;
		p.sex = sex;
		return p;
	}
}
