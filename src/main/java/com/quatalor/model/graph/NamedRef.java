/*
 * Holds a name and sid pair as a JSON value; unknown keys are skipped on read and null fields are
 * left out on write.
 */
package com.quatalor.model.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NamedRef {
	@JsonProperty("name")
	public String name;

	@JsonProperty("sid")
	public String sid;
}
