/*
 * Integer rectangle bound to JSON as x, y, w and h; these are primitives, so absent keys read as 0
 * and are always written, since NON_NULL never drops them.
 */
package com.quatalor.model.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Rect {
	@JsonProperty("x")
	public int x;

	@JsonProperty("y")
	public int y;

	@JsonProperty("w")
	public int w;

	@JsonProperty("h")
	public int h;

}
