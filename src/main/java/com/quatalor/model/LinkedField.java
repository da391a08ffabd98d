package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A field read through a link to another field (link type 7: a sub select on it).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkedField extends ColumnInfo2 {
    @JsonProperty("linktype")
    private int linkType;

    public int getLinkType() {
        return linkType;
    }
}
