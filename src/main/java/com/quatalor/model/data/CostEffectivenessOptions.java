/*
 * Groups the cost-effectiveness settings as a list of Scale entries and a list of CeCriterion
 * entries. MulticriteriaOptions and InferenceOptions refer to these options.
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
public class CostEffectivenessOptions {
    @JacksonXmlElementWrapper(localName = "Scales", useWrapping = true)
    @JacksonXmlProperty(localName = "Scales", isAttribute = false)
    @JsonProperty("scales")
    public List<Scale> scales;

    /**
     * As with Scales, useWrapping true puts every CeCriterion inside one CE_Criteria element; in
     * JSON the list is the ce_criteria array.
     */
    @JacksonXmlElementWrapper(localName = "CE_Criteria", useWrapping = true)
    @JacksonXmlProperty(localName = "CE_Criteria", isAttribute = false)
    @JsonProperty("ce_criteria")
    public List<CeCriterion> ceCriteria;
}
