package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A field linked to another field, by its link type (6 a link field, 7 a sub select on the other
 * field); LinkFieldEntry is such a field with its link and hierarchy.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkedField extends ColumnInfo2 {
    @JsonProperty("linktype")
    private int linkType;

    public int getLinkType() {
        return linkType;
    }
}
