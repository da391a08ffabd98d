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
}
