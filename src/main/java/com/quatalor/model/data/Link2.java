/*
 * Describes one link of the network. The variables it joins are held as repeated Variable2
 * elements, alongside its potentials, an optional revelation condition, and the directed and
 * dashstyle flags. ProbNet2.fillVariableIds fills the sid of each linked variable from the network
 * variable with the same name.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "Link")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Link2 {
    /**
     * directed and dashstyle are primitives, so both are always written and default to false when
     * absent.
     */
    @JacksonXmlProperty(localName = "directed", isAttribute = true)
    @JsonProperty("directed")
    public boolean directed;

    @JacksonXmlProperty(localName = "dashstyle", isAttribute = true)
    @JsonProperty("dashstyle")
    public boolean dashstyle;

    /**
     * Without wrapping, each linked variable repeats as a Variable element directly under Link.
     */
    @JacksonXmlElementWrapper(localName = "Variable", useWrapping = false)
    @JacksonXmlProperty(localName = "Variable", isAttribute = false)
    @JsonProperty("variables")
    public List<Variable2> variables;

    @JacksonXmlElementWrapper(localName = "Potential", useWrapping = false)
    @JacksonXmlProperty(localName = "Potential", isAttribute = false)
    @JsonProperty("potential")
    public List<Potential2> potentials;

    /**
     * revelationCondition has only an XML annotation and no JSON property name of its own.
     */
    @JacksonXmlProperty(localName = "RevelationCondition",isAttribute = false)
    public RevelationCondition revelationCondition;
}
