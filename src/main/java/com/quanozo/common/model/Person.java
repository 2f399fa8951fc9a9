/*
 * Serializable person profile whose identity rests on id alone. equals and hashCode both use only
 * id, so two objects with different names but the same id match in sets and maps.
 */
package com.quanozo.common.model;

import java.io.Serializable;

public class Person implements Serializable {
	private static final long serialVersionUID = 9084033658845097157L;
	public String sex, allergies, avatarUrl;
	public String name;
	public int age, id;

	@Override
	public String toString() {
		return "person:" + name;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Person) {
			final Person comparedPerson = (Person) o;
			if (comparedPerson.id == this.id) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
