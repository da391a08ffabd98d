package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Chart settings of a sheet (chart_option). fixedRows keeps the chart on the rows down to the
 * sheet's drill depth (AnalysisPlan.hasFixedRows); the other settings are passed through as they
 * are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChartOption extends JsonOptions {
    @JsonProperty("fixedrows")
    public boolean fixedRows;
}
