/*
 * Extends State2 with value and belongs_to attributes, so a threshold is written like a state plus
 * these two fields. Variable2 and RevelationCondition hold lists of thresholds.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Threshold extends State2 {
    @JacksonXmlProperty(localName ="value", isAttribute = true)
    @JsonProperty("value")
    public String value;

    @JacksonXmlProperty(localName ="belongs_to", isAttribute = true)
    @JsonProperty("belongs_to")
    public String belongsTo;
}
