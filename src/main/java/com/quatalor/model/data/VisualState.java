/*
 * One state of a VisualNode as a node view shows it: its index in the variable and its name.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VisualState {
    @JsonProperty("index")
    public int index;

    @JsonProperty("name")
    public String name;
}
