/*
 * Models one Swagger operation found under a path and HTTP method: endpoint, consumed and produced
 * media types, tags, parameters, responses, security requirements, operation id and summary.
 */
package com.quatalor.model.swagger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Operation {

	@JsonProperty("endpoint")
	public String endpoint;

	@JsonProperty("consumes")
	public List<String> consumes;
	
	@JsonProperty("produces")
	public List<String> produces;
	
	@JsonProperty("tags")
	public List<String> tags;
	
	@JsonProperty("parameters")
	public List<Parameter> parameters;
	
	/**
	 * Keys are the response codes as strings, as the spec lists them, for example "200".
	 */
	@JsonProperty("responses")
	public Map<String, Response> responses;
	
	@JsonProperty("security")
	public List<SecurityRequirement> security;
	
	@JsonProperty("operationId")
	public String operationId;
	
	@JsonProperty("summary")
	public String summary;
	
	@JsonProperty("consume_json_format")
	public String consumeJsonFormat;
	
}
