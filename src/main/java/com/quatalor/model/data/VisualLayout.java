/*
 * Holds a layout's visual nodes, starting with an empty list so nodes can be appended directly
 * without a null check.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VisualLayout {
    @JsonProperty("visualnodes")
    public List<VisualNode> visualNodes = new ArrayList<>();
}
