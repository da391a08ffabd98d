/*
 * Models a graph document for JSON: a meta_type tag and lists of nodes and links, plus whatever
 * ConnectionSettings carries, with unknown keys ignored and null fields omitted.
 */
package com.quatalor.model.graph;

import com.quatalor.model.ConnectionSettings;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Graph extends ConnectionSettings{

	/**
	 * Defaults to "bigdatamodel" when the JSON has no meta_type key.
	 */
	@JsonProperty("meta_type")
	public String metaType = "bigdatamodel";
	
	@JsonProperty("nodes")
	public List<Node2> nodes = new ArrayList<Node2>();
	
	@JsonProperty("links")
	public List<Link2> links = new ArrayList<Link2>();

}
