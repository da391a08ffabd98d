package com.quatalor.igc.query.parser;

import com.quatalor.model.IndexInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A join between two tables of a data model. As stored in the model (ModelTable.relations) it
 * names the tables by their ref; ModelBuilder makes a copy with the tables of the built model
 * looked up by those refs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelRelation {

	@JsonProperty("source")
	public String source;

	@JsonProperty("target")
	public String target;

	@JsonProperty("jointype")
	public String joinType;

	/** the tables named by source and target, null for a ref the model has no table for */
	@JsonIgnore
	public IndexInfo sourceTable;

	@JsonIgnore
	public IndexInfo targetTable;

	public ModelRelation() {
	}

	public ModelRelation(ModelRelation relation, Map<String, IndexInfo> tablesByRef) {
		this.source = relation.source;
		this.target = relation.target;
		this.joinType = relation.joinType;
		this.sourceTable = tablesByRef.get(relation.source);
		this.targetTable = tablesByRef.get(relation.target);
	}
}
