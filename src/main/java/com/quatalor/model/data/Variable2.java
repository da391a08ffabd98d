/*
 * Models one network variable for both JSON and XML. Name, type, role and shape are XML
 * attributes, while states, thresholds, potential and decision criteria are child elements.
 * ProbNet2 keeps these in its variables list, and Link2 repeats them per link, where
 * ProbNet2.fillVariableIds matches them by name to copy the sid. addState is the only behaviour
 * and creates the states list on first use before appending.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "Variable")
public class Variable2 {
    /**
     * sid has no XML annotation, unlike its neighbours. ProbNet2.fillVariableIds replaces it with
     * a generated id when it is null or empty, and uses name as the key to share it with link
     * variables.
     */
    @JsonProperty("sid")
    public String sid;

    @JacksonXmlProperty(localName = "name", isAttribute = true)
    @JsonProperty("name")
    public String name;

    @JacksonXmlProperty(localName = "Comment", isAttribute = false)
    @JsonProperty("comment")
    public CommentText comment;

    @JacksonXmlProperty(localName = "label", isAttribute = true)
    @JsonProperty("label")
    public String label;

    @JsonProperty("title")
    public String title;

    @JsonProperty("visible")
    public boolean visible;

    @JacksonXmlProperty(localName = "type", isAttribute = true)
    @JsonProperty("type")
    public String type;

    @JacksonXmlProperty(localName = "Unit", isAttribute = false)
    @JsonProperty("unit")
    public String unit;

    @JacksonXmlProperty(localName = "role", isAttribute = true)
    @JsonProperty("role")
    public String role;

    @JacksonXmlProperty(localName = "shape", isAttribute = true)
    @JsonProperty("shape")
    public String shape;

    /**
     * isInput, timeslice and alwaysObserved are primitives, so NON_NULL never omits them, and
     * absent input leaves false or 0.
     */
    @JacksonXmlProperty(localName = "isInput", isAttribute = true)
    @JsonProperty("is_input")
    public boolean isInput;

    @JacksonXmlProperty(localName = "timeslice", isAttribute = true)
    @JsonProperty("timeslice")
    public int timeslice;

    @JsonProperty("dimensions")
    public Dimensions dimensions;

    @JacksonXmlProperty(localName = "Coordinates", isAttribute = false)
    @JsonProperty("coordinates")
    public Coordinates coordinates;

    @JacksonXmlElementWrapper(localName = "AdditionalProperties", useWrapping = true)
    @JacksonXmlProperty(localName = "AdditionalProperties", isAttribute = false)
    @JsonProperty("additional_properties")
    public List<Property> additionalProperties;

    @JacksonXmlElementWrapper(localName = "Properties", useWrapping = true)
    @JacksonXmlProperty(localName = "Properties", isAttribute = false)
    @JsonProperty("properties")
    public List<Property> properties;

    @JacksonXmlProperty(localName = "AlwaysObserved", isAttribute = false)
    @JsonProperty("always_observed")
    public boolean alwaysObserved;

    @JacksonXmlProperty(localName = "Precision", isAttribute = false)
    @JsonProperty("precision")
    public String precision;

    @JacksonXmlProperty(localName = "Reference", isAttribute = false)
    @JsonProperty("reference")
    public String reference;

    /**
     * The States wrapper encloses all State2 entries, whereas thresholds below sets useWrapping
     * false and repeats Thresholds elements directly under the variable.
     */
    @JacksonXmlElementWrapper(localName = "States", useWrapping = true)
    @JacksonXmlProperty(localName = "States", isAttribute = false)
    @JsonProperty("states")
    public List<State2> states;

    @JacksonXmlElementWrapper(localName = "Thresholds", useWrapping = false)
    @JacksonXmlProperty(localName = "Thresholds", isAttribute = false)
    @JsonProperty("thresholds")
    public List<Threshold> thresholds;

    @JacksonXmlElementWrapper(localName = "Potential", useWrapping = false)
    @JacksonXmlProperty(localName = "Potential", isAttribute = false)
    @JsonProperty("potential")
    public Potential2 potential;

    /**
     * criterion has only an XML annotation and no JSON property name of its own.
     */
    @JacksonXmlProperty(localName = "Criterion", isAttribute = false)
    public DecisionCriterion criterion;

    @JacksonXmlElementWrapper(localName = "DecisionCriteria", useWrapping = true)
    @JacksonXmlProperty(localName = "DecisionCriteria", isAttribute = false)
    @JsonProperty("decision_criteria")
    public List<DecisionCriterion> decisionCriteria;

    /**
     * stateList and options carry no annotations, so Jackson maps these public fields under their
     * field names.
     */
    public List<State2> stateList;
    public VariableOptions options;

    /**
     * Appends a State2 carrying only the given name. Names are not checked for duplicates, so two
     * calls with one name add two states.
     */
    @JsonIgnore
    public void addState(String stateName) {
        // The list stays null until the first call, so NON_NULL keeps it out of the output for
        // variables that never get states.
        if (states == null)
            states = new ArrayList<>();
        State2 state = new State2();
        state.name = stateName;
        states.add(state);
    }
}
