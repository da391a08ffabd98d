/*
 * Models one response entry of a Swagger spec: its description text and an ItemSchema giving the
 * shape of the body.
 */
package com.quatalor.model.swagger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Response {

	@JsonProperty("description")
	public String description;
	
	@JsonProperty("schema")
	public ItemSchema schema;

}
