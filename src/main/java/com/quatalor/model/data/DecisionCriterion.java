/*
 * Names a decision criterion and its unit as XML attributes and attaches a list of free-form
 * Property entries; Variable2 and ProbNet2 hold lists of these.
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
public class DecisionCriterion {
    @JacksonXmlProperty(localName = "name", isAttribute = true)
    @JsonProperty("name")
    public String name;

    @JacksonXmlProperty(localName = "unit", isAttribute = true)
    @JsonProperty("unit")
    public String unit;

    /**
     * useWrapping true nests every Property inside one AdditionalProperties element; a null list
     * is omitted entirely under NON_NULL, while an empty list is still written.
     */
    @JacksonXmlElementWrapper(localName = "AdditionalProperties", useWrapping = true)
    @JacksonXmlProperty(localName = "AdditionalProperties", isAttribute = false)
    @JsonProperty("additional_properties")
    public List<Property> additionalProperties;
}
