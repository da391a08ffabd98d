/*
 * The manual of a report (data/userdoc/<uid> of the application home): the uid of the report
 * and the fields of the manual as the client saved them.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ManualReport {

	public String uid;

	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	@JsonAnyGetter
	public Map<String, Object> getFields() {
		return fields;
	}

	@JsonAnySetter
	public void setField(String name, Object value) {
		fields.put(name, value);
	}
}
