/*
 * Models one graph node for JSON: label, name, sid, shape, its box as a Rect, and a free-form map
 * of extra properties.
 */
package com.quatalor.model.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Node2 {

	@JsonProperty("label")
	public String label;

	@JsonProperty("name")
	public String name;

	/**
	 * Starts as an empty map, so a node read without a property key still gives a usable map
	 * rather than null.
	 */
	@JsonProperty("property")
	public Map<String, Object> property = new HashMap<String, Object>();

	@JsonProperty("shape")
	public String shape;
	@JsonProperty("sid")
	public String sid;
	@JsonProperty("coordinates")
	public Rect coordinates;
	
}
