/*
 * Models one property of a Swagger schema, given either as a $ref to another definition or inline
 * with type, format, example, description, enum values and xml settings.
 */
package com.quatalor.model.swagger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Property {
	@JsonProperty("$ref")
	public String ref;

	@JsonProperty("type")
	public String type;

	@JsonProperty("format")
	public String format;

	@JsonProperty("example")
	public String example;

	/**
	 * Recursive: an array property describes its element type with another Property.
	 */
	@JsonProperty("items")
	public Property items;

	@JsonProperty("description")
	public String description;

	@JsonProperty("enum")
	public List<String> enumValues;

	@JsonProperty("xml")
	public Map<String, Object> xml;
}
