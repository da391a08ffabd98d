/*
 * Models one graph link for JSON: whether it is directed, its dash style, and the Node2 entries it
 * joins, in a list that starts empty.
 */
package com.quatalor.model.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Link2 {
	/**
	 * A primitive, so a missing key reads as false and is always written.
	 */
	@JsonProperty("directed")
	public boolean directed;

	@JsonProperty("dashstyle")
	public String dashstyle;

	@JsonProperty("nodes")
	public List<Node2> nodes = new ArrayList<Node2>();
}
