/*
 * A node of the feature tree of the server (config/features.json): its key, name and the
 * features below it. The path (keys from the top joined by "-") is set after reading.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Feature {

	/** key of the feature */
	@JsonProperty("cls")
	public String id;

	@JsonProperty("name")
	public String name;

	@JsonProperty("path")
	public String path;

	@JsonProperty("children")
	public List<Feature> features;
}
