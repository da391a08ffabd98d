/*
 * Names an agent and lists its additional properties as Property entries; ProbNet2 keeps these in
 * its agents list using only JSON names.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Agent {
    @JsonProperty("name")
    public String name;

    @JsonProperty("additional_properties")
    public List<Property> additionalProperties;
}
