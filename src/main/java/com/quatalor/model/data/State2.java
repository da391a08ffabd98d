/*
 * One state of a Variable2 (also the base of Threshold), named by an XML attribute.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class State2 {
    @JacksonXmlProperty(localName = "name", isAttribute = true)
    @JsonProperty("name")
    public String name;
}
