package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A labelled value of a sheet, published to its queries as a variable (its first element's value).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SheetItem {
    @JsonProperty("label")
    public String label;

    @JsonProperty("elements")
    public List<FilterElement> elements;
}
