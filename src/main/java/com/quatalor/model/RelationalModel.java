package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A relational model as a pivot reads it: the highlights of its columns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RelationalModel {
    @JsonProperty("highlights")
    private List<HighlightRule> highlights;

    public List<HighlightRule> getHighlights() {
        return highlights;
    }
}
