/*
 * Pairs a node name with its list of visual states, using only JSON annotations; VisualLayout
 * collects these nodes.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VisualNode {
    @JsonProperty("name")
    public String name;

    @JsonProperty("visualstates")
    public List<VisualState> visualStates;
}
