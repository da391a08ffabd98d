/*
 * Recursive tree node for JSON with a name, a dockey and child nodes of the same type; children
 * stays null when absent and is then left out on write.
 */
package com.quatalor.model.tree;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeNode {
	@JsonProperty("name")
	public String name;

	@JsonProperty("dockey")
	public String dockey;

	@JsonProperty("children")
	public List<TreeNode> children;
}
