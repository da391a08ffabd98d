package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A field computed by a formula over other fields (type 23), evaluated by FormulaEvaluator.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalculatedField extends ColumnInfo2 {
    @JsonProperty("formula")
    public String formula;
}
