/*
 * Represents a whole network document under a ProbNet root element, holding its variables, links,
 * potentials, decision criteria, properties and agents. Most lists start empty rather than null,
 * so callers can append without checks. fillVariableIds first makes sure every network variable
 * has a sid, then copies those sids by name into the variables each Link2 refers to. It therefore
 * needs both lists loaded before it runs.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "ProbNet")
public class ProbNet2 {
    @JsonProperty("type")
    @JacksonXmlProperty(localName = "type", isAttribute = true)
    public String type;

    @JsonProperty("typename")
    @JacksonXmlProperty(localName = "typename", isAttribute = true)
    public String typeName;

    @JsonProperty("default_states")
    @JacksonXmlProperty(localName = "default_states", isAttribute = true)
    public String defaultStates;

    @JsonProperty("variable_types")
    @JacksonXmlProperty(localName = "variable_types", isAttribute = true)
    public String variableTypes;

    /**
     * Starts empty, but input with an explicit null replaces the list with null, which is why
     * fillVariableIds still checks for null.
     */
    @JacksonXmlProperty(localName = "Variables", isAttribute = false)
    @JacksonXmlElementWrapper(localName = "Variables", useWrapping = true)
    @JsonProperty("variables")
    public List<Variable2> variables = new ArrayList<>();

    @JacksonXmlProperty(localName = "Links", isAttribute = false)
    @JacksonXmlElementWrapper(localName = "Links", useWrapping = true)
    @JsonProperty("links")
    public List<Link2> links = new ArrayList<>();

    @JacksonXmlProperty(localName = "Potentials", isAttribute = false)
    @JacksonXmlElementWrapper(localName = "Potentials", useWrapping = true)
    @JsonProperty("potentials")
    public List<Potential2> potentials = new ArrayList<>();

    @JacksonXmlProperty(localName = "Comment", isAttribute = false)
    @JsonProperty("comment")
    public CommentText comment;

    /**
     * label and scale carry no annotations, so Jackson maps them under their field names.
     */
    public String label;
    public Scale scale;

    @JacksonXmlProperty(localName = "AdditionalProperties", isAttribute = false)
    @JacksonXmlElementWrapper(localName = "AdditionalProperties", useWrapping = true)
    @JsonProperty("additional_properties")
    public List<Property> additionalProperties = new ArrayList<>();

    @JacksonXmlProperty(localName = "Properties", isAttribute = false)
    @JacksonXmlElementWrapper(localName = "Properties", useWrapping = true)
    @JsonProperty("properties")
    public List<Property> properties = new ArrayList<>();

    /**
     * additionalConstraints is the only list here left null by default and unwrapped, so each
     * string repeats as its own AdditionalConstraints element.
     */
    @JacksonXmlProperty(localName = "AdditionalConstraints", isAttribute = false)
    @JacksonXmlElementWrapper(localName = "AdditionalConstraints", useWrapping = false)
    @JsonProperty("additional_constraints")
    public List<String> additionalConstraints;

    @JacksonXmlProperty(localName = "DecisionCriteria", isAttribute = false)
    @JacksonXmlElementWrapper(localName = "DecisionCriteria", useWrapping = true)
    @JsonProperty("decision_criteria")
    public List<DecisionCriterion> decisionCriteria = new ArrayList<>();

    /**
     * agents has only a JSON name and starts as an empty list.
     */
    @JsonProperty("agents")
    public List<Agent> agents = new ArrayList<>();

    @JsonProperty("oon")
    public OonOptions oon;

    /**
     * Gives every variable without a sid a generated one, then copies the sids
     * onto link variables of the same name that have none.
     */
    @JsonIgnore
    public void fillVariableIds() {
        // Maps each variable name to its sid. When two variables share a name, the later one
        // overwrites the entry, so link variables with that name receive the last sid seen.
        Map<String, String> aux = new HashMap<>();
        if (variables != null && !variables.isEmpty()) {
            int tmp = variables.size();
            for (int i = 0; i < tmp; i++) {
                // Null and empty sids are both replaced: for sids null, "" and "v1" the results
                // are a new id, a new id and "v1".
                if (variables.get(i).sid == null || (variables.get(i).sid != null && variables.get(i).sid.isEmpty())) {
                    variables.get(i).sid = com.quatalor.utility.CommonUtil.generateId();
                }
                // Every variable is recorded, including those whose sid was already set, so
                // preexisting sids also reach the links; a null name becomes a HashMap null key.
                aux.put(variables.get(i).name, variables.get(i).sid);
            }
        }

        if (links != null) {
            int tmp = links.size();
            for (int i = 0; i < tmp; i++) {
                Link2 link = links.get(i);
                if (link.variables != null) {
                    int tmp2 = link.variables.size();
                    for (int j = 0; j < tmp2; j++) {
                        // Only null is checked for link variables, so one holding an empty sid
                        // keeps it, and one whose name matches no network variable stays null.
                        if (link.variables.get(j).sid == null) {
                            if (aux.containsKey(link.variables.get(j).name)) {
                                link.variables.get(j).sid = aux.get(link.variables.get(j).name);
                            }
                        }
                    }
                }
            }
        }
    }
}
