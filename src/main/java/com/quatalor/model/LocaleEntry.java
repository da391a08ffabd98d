package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One key and text of a dictionary.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LocaleEntry {

	public @JsonProperty("key") String key;

	public @JsonProperty("value") String value;
}
