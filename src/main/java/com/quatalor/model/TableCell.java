package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One cell of an analysis result table: a label (text) or a value (numericValue and its
 * displayValue), of a kind (header, data, description, microchart).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableCell {
    @JsonProperty("text")
    public String text;

    @JsonProperty("kind")
    public String kind;

    @JsonProperty("value")
    public double numericValue = Double.NaN;

    @JsonProperty("display")
    public String displayValue;

    @JsonProperty("span")
    public int span = 1;

    @JsonProperty("microchart")
    public Map<String, Object> microchart;

    public TableCell() {
    }

    /** a data cell showing the value */
    public TableCell(String displayValue) {
        this.kind = "data";
        this.displayValue = displayValue;
    }
}
