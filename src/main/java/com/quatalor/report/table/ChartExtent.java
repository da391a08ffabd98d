/*
 * Describes a grid for JSON exchange: its row and column counts, named cell styles, and rows of
 * CellData; the counts are stored as given and are not checked against the row lists.
 */
package com.quatalor.report.table;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChartExtent {
    @JsonProperty("rowcnt")
    public int rowCount;
    @JsonProperty("colcnt")
    public int colCount;
    @JsonProperty("styles")
    public Map<String, CellStyleSpec> cellStyles;
    @JsonProperty("rows")
    public List<List<CellData>> rows;
}
