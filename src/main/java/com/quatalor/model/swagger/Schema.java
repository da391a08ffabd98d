/*
 * Models a Swagger definition object: its type, the names of required properties, xml settings,
 * and a map from property name to Property.
 */
package com.quatalor.model.swagger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Schema {

	@JsonProperty("type")
	public String type;

	@JsonProperty("required")
	public List<String> required;

	@JsonProperty("xml")
	public Map<String, Object> xml;

	@JsonProperty("properties")
	public Map<String, Property> properties;

}
