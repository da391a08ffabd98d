/*
 * An option field of a module (e.g. of the authorization module of a single sign-on module), as
 * the module describes it, with the values set for it.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * @param <T> type of the data a value of the field carries besides its text
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FieldEntry<T> {

	public String name;

	public String label;

	public String type;

	public String description;

	public boolean required;

	public List<Value<T>> values;

	/**
	 * Adds a value to the field.
	 *
	 * @param data data of the value (may be null)
	 */
	public Value<T> addValue(String value, T data) {
		Value<T> v = new Value<T>();
		v.setValue(value);
		v.data = data;
		if (values == null) {
			values = new ArrayList<Value<T>>();
		}
		values.add(v);
		return v;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Value<T> {

		private String value;

		public T data;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
