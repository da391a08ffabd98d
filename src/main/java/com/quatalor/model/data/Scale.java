/*
 * Holds a criterion, a value and a unit; CriterionScale and CeCriterion reuse this mapping
 * unchanged.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Scale {
    @JacksonXmlProperty(localName = "Criterion", isAttribute = true)
    @JsonProperty("criterion")
    public String criterion;

    @JacksonXmlProperty(localName = "Value", isAttribute = true)
    @JsonProperty("value")
    public String value;

    /**
     * Unlike criterion and value, unit has no XML annotation declaring it an attribute, so
     * Jackson's XML default writes it as a child element.
     */
    @JsonProperty("unit")
    public String unit;
}
