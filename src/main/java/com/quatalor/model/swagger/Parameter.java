/*
 * Models one operation parameter from a Swagger spec together with mapping fields: where it is
 * sent, its name, type and format, whether it is required, and values held as ElementValue
 * entries.
 */
package com.quatalor.model.swagger;

import com.quatalor.model.ElementValue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Parameter {

	@JsonProperty("description")
	public String description;
	
	@JsonProperty("format")
	public String format;
	
	/**
	 * Bound to the JSON key "in", which names where the parameter is sent.
	 */
	@JsonProperty("in")
	public String location;
	
	@JsonProperty("name")
	public String name;
	
	/**
	 * A primitive, so an absent key reads as false and is always written.
	 */
	@JsonProperty("required")
	public boolean required;
	
	@JsonProperty("type")
	public String type;
	
	@JsonProperty("value")
	public List<ElementValue> value;
	
	@JsonProperty("mapping_type")
	public String mappingType;
	
	@JsonProperty("mapping")
	public String mapping;
	
	@JsonProperty("mapping_info")
	public String mappingInfo;
	
}
