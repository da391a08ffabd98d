/*
 * Holds a query definition from JSON: a pool record, the SQL text, its column records and prompt
 * values. It carries no logic and ignores unknown properties.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class QuerySource{
    @JsonProperty(value="pool")
    public FieldLinkRecord pool;

    @JsonProperty(value="sql_query")
    public String sqlQuery;

    @JsonProperty(value="columns")
    public List<FieldLinkRecord> columns;

    @JsonProperty(value="prompts")
    public List<NamedValues> prompts;
}
