package com.quatalor.igc.query.parser;

import com.quatalor.model.ColumnInfo2;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a column contributes to a query (ColumnInfo2.buildResult): its select items, the source
 * they read from, and the results of the columns it is computed from, by their index in the
 * column's children. The query's DataSourceSpec lists these, one per column.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColumnResult {

	@JsonProperty("column")
	private ColumnInfo2 column;

	@JsonProperty("columns")
	public List<ColumnSpec> columns = new ArrayList<ColumnSpec>();

	@JsonProperty("sql")
	public String sql;

	@JsonIgnore
	public Map<Integer, ColumnResult> subResults = new HashMap<Integer, ColumnResult>();

	public ColumnResult() {
	}

	public ColumnResult(ColumnInfo2 column) {
		this.column = column;
	}

	/** the column this result was built for */
	public ColumnInfo2 getColumn() {
		return column;
	}
}
