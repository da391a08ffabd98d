package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A join of a data model between a column of one table (left) and one of another (right).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelJoin {
    @JsonProperty("left")
    public ColumnInfo2 left;

    @JsonProperty("right")
    public ColumnInfo2 right;

    @JsonProperty("jointype")
    public int joinType;

    @JsonProperty("condition")
    public String condition;

    @JsonProperty("cardinality")
    public String cardinality;
}
