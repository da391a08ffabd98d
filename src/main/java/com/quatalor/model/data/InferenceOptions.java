/*
 * Bundles the inference settings under an InferenceOptions root element: multicriteria options,
 * temporal options and cost-effectiveness options.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "InferenceOptions")
public class InferenceOptions {
    @JacksonXmlProperty(localName = "MulticriteriaOptions", isAttribute = false)
    @JsonProperty("multicriteria_options")
    public MulticriteriaOptions multicriteriaOptions;

    @JacksonXmlProperty(localName = "TemporalOptions", isAttribute = false)
    @JsonProperty("temporal_options")
    public TemporalOptions temporalOptions;

    /**
     * costEffectiveness has no annotations, so it maps under its field name, and it is separate
     * from the cost-effectiveness options nested inside multicriteriaOptions.
     */
    public CostEffectivenessOptions costEffectiveness;
}
