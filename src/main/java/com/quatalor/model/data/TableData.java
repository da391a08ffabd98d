/*
 * A node's table as rows of cells, with its row and column counts and the index of the output
 * column.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableData {
    @JsonProperty("rows")
    public List<List<Object>> rows;

    @JsonProperty("row_count")
    public int rowCount;

    @JsonProperty("column_count")
    public int columnCount;

    @JsonProperty("output_index")
    public int outputIndex;
}
