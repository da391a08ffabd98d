/*
 * Models one Swagger security definition: its type, OAuth flow, authorization and token URLs,
 * description, and scopes.
 */
package com.quatalor.model.swagger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Properties;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityScheme {
	@JsonProperty("authorizationUrl")
	public String  authorizationUrl;
	
	@JsonProperty("description")
	public String  description;
	
	@JsonProperty("flow")
	public String  flow;
	
	/**
	 * Scopes are read into java.util.Properties, mapping each scope name to its description.
	 */
	@JsonProperty("scopes")
	public Properties  scopes;

	@JsonProperty("tokenUrl")
	public String  tokenUrl;
	
	@JsonProperty("type")
	public String  type;
}
