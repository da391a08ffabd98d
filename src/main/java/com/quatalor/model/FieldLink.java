package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A reference of a report model to a metadata item (a field, a cube or a data set) by its uid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FieldLink {
    @JsonProperty("objectid")
    public String objectId;

    @JsonProperty("name")
    public String displayName;

    /** the name the field is published under (column label, filter variable) */
    @JsonProperty("label")
    public String label;
}
