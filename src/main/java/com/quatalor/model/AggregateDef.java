package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A formula of a sheet (sheet_formula), attached to the cell whose key it names
 * (AnalysisPlan.buildCells); its other settings are passed through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AggregateDef extends JsonOptions {
    @JsonProperty("key")
    public String key;

    /** the name its column is headed with, the style or formula it applies, its key suffix */
    @JsonProperty("name")
    public String name;

    @JsonProperty("expression")
    public String expression;

    @JsonProperty("suffix")
    public String suffix;

    /** the column dimension it totals up to */
    @JsonProperty("column")
    public Target column = new Target();

    public static class Target {
        @JsonProperty("index")
        public int columnIndex;
    }
}
