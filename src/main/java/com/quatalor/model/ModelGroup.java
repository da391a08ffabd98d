package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of a data set: the cube it belongs to (link, none for a data set of its own) and the
 * joins of its tables, which are its child items.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelGroup {
    @JsonProperty("link")
    public FieldLink link;

    @JsonProperty("joins")
    public List<ModelJoin> joins = new ArrayList<ModelJoin>();
}
