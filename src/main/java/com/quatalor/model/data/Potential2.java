/*
 * A potential of a network document: its type, its role, the names of its variables (the conditioned
 * one first) and its values, the first variable's state changing fastest.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Potential2 {
    @JacksonXmlProperty(localName = "type", isAttribute = true)
    @JsonProperty("type")
    public String type;

    @JacksonXmlProperty(localName = "role", isAttribute = true)
    @JsonProperty("role")
    public String role;

    @JsonProperty("variables")
    public List<String> variables;

    @JsonProperty("values")
    public double[] values;
}
