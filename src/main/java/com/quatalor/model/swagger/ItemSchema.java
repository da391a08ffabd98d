/*
 * Models a schema reference as used in responses: a type, a $ref, additionalProperties as a string
 * map, and for arrays a nested ItemSchema for the elements.
 */
package com.quatalor.model.swagger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ItemSchema {
	@JsonProperty("type")
	public String type;
	
	@JsonProperty("$ref")
	public String ref;
	
	@JsonProperty("additionalProperties")
	public Map<String, String> additionalProperties;
	
	@JsonProperty("items")
	public ItemSchema items;
}
