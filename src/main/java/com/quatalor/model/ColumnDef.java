package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One field of a TableDef.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColumnDef {
    @JsonProperty("name")
    public String name;

    @JsonProperty("dbname")
    public String dbName;

    @JsonProperty("length")
    public int length;

    @JsonProperty("sourcetype")
    public String sourceType;
}
