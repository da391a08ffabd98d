/*
 * Holds one deploy server entry as a name plus a string property map. It is serialised to JSON as
 * "name" and "properties", with null fields left out on writing and unknown fields ignored on
 * reading.
 */
package com.quatalor.authorization;

import com.quatalor.utility.ApplPropertyGroup;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DeployServer {

	@com.fasterxml.jackson.annotation.JsonProperty(value = "name")
	public String serverName;
	
	@com.fasterxml.jackson.annotation.JsonProperty(value = "properties")
	public Map<String, String> properties;	
	
	
	/**
	 * The name is lower-cased so that it matches the lower-cased lookups
	 * Environment2.getDeployServer makes against its map.
	 */
	public DeployServer(ApplPropertyGroup applPropertyGroup) {
		this.serverName = applPropertyGroup.groupname.toLowerCase();
		this.properties = applPropertyGroup.getPropertyMap();
	}
	
	/**
	 * The no-argument form starts with an empty map so JSON reading has a place for properties.
	 */
	public DeployServer() {
		properties = new HashMap<String, String>();
	}
	
}
