/*
 * Describes a revelation condition for a link as two lists: states and thresholds. Threshold
 * extends State2, so both lists hold state-like entries.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RevelationCondition {
    /**
     * With useWrapping false there is no enclosing element: each state repeats as its own State
     * element directly under the condition, and each threshold repeats as a Threshold element,
     * while JSON holds them in the arrays states and threshold.
     */
    @JacksonXmlElementWrapper(localName = "State", useWrapping = false)
    @JacksonXmlProperty(localName = "State", isAttribute = false)
    @JsonProperty("states")
    public List<State2> states;

    @JacksonXmlElementWrapper(localName = "Threshold", useWrapping = false)
    @JacksonXmlProperty(localName = "Threshold", isAttribute = false)
    @JsonProperty("threshold")
    public List<Threshold> thresholds;
}
