/*
 * Holds one name and value pair with an optional distribution, all as XML attributes of a Property
 * element. Variable2, ProbNet2, DecisionCriterion and Agent use lists of these for their
 * properties and additional properties.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Null attributes, such as a missing distribution, are left out of the element on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "Property")
public class Property {
    @JacksonXmlProperty(localName = "name", isAttribute = true)
    @JsonProperty("name")
    public String name;

    @JacksonXmlProperty(localName = "value", isAttribute = true)
    @JsonProperty("value")
    public String value;

    @JacksonXmlProperty(localName = "distribution", isAttribute = true)
    @JsonProperty("distribution")
    public String distribution;
}
