/*
 * Wraps a JSON list found under the ops key, with each operation kept as an untyped string-keyed
 * map.
 */
package com.quatalor.model.tree;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Operations {
	@JsonProperty("ops")
	public List<Map<String, Object>> ops;
}
