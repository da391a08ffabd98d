package com.quatalor.igc.query.parser;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One select item of a generated query: the SQL expression, the name it is selected under, and
 * what it computes. name is also the header of the result column (SqlQueryExecutor reads it
 * with typeName for each column the query returns).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColumnSpec {

	@JsonProperty("name")
	public String name;

	/** the header the column is shown under */
	public String caption;

	/** neutral type name (INTEGER, DOUBLE, DATE, STRING, ARRAY), null until known */
	@JsonProperty("typename")
	public String typeName;

	@JsonProperty("expression")
	public String expression;

	/** condition that restricts the rows this item is computed over, null for none */
	@JsonProperty("filter")
	public String filter;

	/** the source (table or query) the expression reads from */
	@JsonProperty("sql")
	public String sql;

	@JsonProperty("numeric")
	public boolean numeric;

	@JsonProperty("aggregated")
	public boolean aggregated;

	@JsonProperty("windowed")
	public boolean windowed;

	public void init(String name, boolean numeric, boolean aggregated, boolean windowed) {
		this.name = name;
		this.numeric = numeric;
		this.aggregated = aggregated;
		this.windowed = windowed;
	}

	public String getName() {
		return name;
	}
}
