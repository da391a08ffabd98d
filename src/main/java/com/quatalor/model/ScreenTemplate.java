/*
 * A screen template of the client (config/templates/<name>.json), the layout the client shows a
 * user with. The server hands it to the client as it is read: every entry of the file is kept.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScreenTemplate {

	private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

	@JsonAnyGetter
	public Map<String, Object> getEntries() {
		return entries;
	}

	@JsonAnySetter
	public void setEntry(String name, Object value) {
		entries.put(name, value);
	}
}
