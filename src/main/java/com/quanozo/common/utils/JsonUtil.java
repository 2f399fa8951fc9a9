/*
 * Turns JSON response text into Person and Record models. List methods read an array under a fixed
 * key and map each element field by field, while single-item methods map the top-level object.
 * Every field is read with optInt or optString, so a missing key becomes 0 or an empty string
 * instead of an error. If the text does not parse, the stack trace is printed and an empty list or
 * a blank model is returned; parsing happens before any field is set, so a model is never left
 * half filled by a parse error.
 */
package com.quanozo.common.utils;

import com.quanozo.common.model.Person;
import com.quanozo.common.model.Record;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	public static ArrayList<Person> getPersons(String str) {
		ArrayList<Person> persons = new ArrayList<Person>();
		try {
			JSONObject jsonObject = new JSONObject(str);
			// A missing or non-array persons key yields an empty list rather than an error.
			JSONArray personsObjs = jsonObject.optJSONArray("persons");
			if (personsObjs != null) {
				for (int i = 0; i < personsObjs.length(); i++) {
					Person person = new Person();
					JSONObject personObject = personsObjs.optJSONObject(i);
					person.age = personObject.optInt("age");
					// Android's optString returns the text "null" for a JSON null value, which
					// StringUtil.toString turns into its placeholder.
					person.allergies = personObject.optString("allergies");
					person.avatarUrl = personObject.optString("avatar_url");
					person.id = personObject.optInt("id");
					person.name = personObject.optString("name");
					person.sex = personObject.optString("sex");
					persons.add(person);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return persons;
	}

	public static ArrayList<Record> getRecords(String str) {
		ArrayList<Record> result = new ArrayList<Record>();
		try {
			JSONObject jsonObject = new JSONObject(str);
			// Records are read from the medical_records array, with the same empty-list result
			// when it is missing.
			JSONArray recordsObjs = jsonObject.optJSONArray("medical_records");
			if (recordsObjs != null) {
				for (int i = 0; i < recordsObjs.length(); i++) {
					JSONObject recordJson = recordsObjs.optJSONObject(i);
					Record record = new Record();
					record.age = recordJson.optInt("age");
					record.allergies = recordJson.optString("allergies");
					record.date = recordJson.optString("date_iso");
					record.description = recordJson.optString("description");
					record.doctorName = recordJson.optString("doctor_name");
					record.hospital = recordJson.optString("hospital");
					record.id = recordJson.optInt("id");
					// List entries get images_count only; imagesUrl is left unset here and is
					// filled only by getRecord.
					record.imagesCount = recordJson.optInt("images_count");
					record.name = recordJson.optString("name");
					record.personId = recordJson.optInt("person_id");
					record.sex = recordJson.optString("sex");
					result.add(record);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		return result;
	}

	public static Person getPerson(String str) {
		Person person = new Person();
		try {
			JSONObject jsonObject = new JSONObject(str);
			person.age = jsonObject.optInt("age");
			person.allergies = jsonObject.optString("allergies");
			person.avatarUrl = jsonObject.optString("avatar_url");
			person.id = jsonObject.optInt("id");
			person.name = jsonObject.optString("name");
			person.sex = jsonObject.optString("sex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return person;
	}

	public static Record getRecord(String str) {
		Record record = new Record();
		try {
			JSONObject jsonObject = new JSONObject(str);
			record.age = jsonObject.optInt("age");
			record.allergies = jsonObject.optString("allergies");
			record.date = jsonObject.optString("date_iso");
			record.description = jsonObject.optString("description");
			record.doctorName = jsonObject.optString("doctor_name");
			record.hospital = jsonObject.optString("hospital");
			record.id = jsonObject.optInt("id");
			record.imagesCount = jsonObject.optInt("images_count");
			// imagesUrl is set to an empty list before reading, so a response without images_url
			// gives an empty list rather than null; e.g. ["a","b"] gives two entries in that
			// order.
			record.imagesUrl = new ArrayList<>();
			if (jsonObject.optJSONArray("images_url") != null) {
				for (int i = 0; i < jsonObject.optJSONArray("images_url").length(); i++) {
					record.imagesUrl.add(jsonObject.optJSONArray("images_url").optString(i));
				}
			}
			record.name = jsonObject.optString("name");
			record.personId = jsonObject.optInt("person_id");
			record.sex = jsonObject.optString("sex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return record;
	}
}
