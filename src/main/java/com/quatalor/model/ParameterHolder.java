package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.quatalor.igc.meta.ConfigItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content of the system configuration object (/SYS_Config/systemconfig): its configuration items.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ParameterHolder {

	public @JsonProperty("contentId") String contentId;

	public @JsonProperty("revisionId") String revisionId;

	public @JsonProperty("database") String database;

	public @JsonProperty("attributes") Map<Integer, String> attributes = new HashMap<Integer, String>();

	public @JsonProperty("configItems") List<ConfigItem> configItems = new ArrayList<ConfigItem>();

	/**
	 * Sets the attribute of the index (1: the database the content belongs to).
	 */
	public void setAttribute(int index, String value) {
		attributes.put(index, value);
	}
}
