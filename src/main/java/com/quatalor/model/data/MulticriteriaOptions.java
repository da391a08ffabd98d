/*
 * Holds the multicriteria analysis settings as a plain Jackson bean that is read and written as
 * both JSON and XML. Each field carries a separate name for each format. Unknown input properties
 * are dropped on read, and null fields are left out on write.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MulticriteriaOptions {
    @JacksonXmlProperty(localName = "SelectedAnalysisType", isAttribute = false)
    @JsonProperty("selected_analysis_type")
    public String selectedAnalysisType;

    @JacksonXmlProperty(localName = "Unicriterion", isAttribute = false)
    @JsonProperty("unicriterion")
    public Unicriterion unicriterion;

    @JacksonXmlProperty(localName = "CostEffectiveness", isAttribute = false)
    @JsonProperty("costeffectiveness")
    public CostEffectivenessOptions costEffectiveness;
}
