/*
 * Holds four double values x, y, w and h, each an XML attribute of a Coordinates element; as
 * primitives they default to 0 and are always written. This is the only type here that does not
 * set ignoreUnknown, so unknown input properties follow the mapper's own setting.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "Coordinates")
public class Coordinates {
    @JacksonXmlProperty(localName = "x", isAttribute = true)
    @JsonProperty("x")
    public double x;

    @JacksonXmlProperty(localName = "y", isAttribute = true)
    @JsonProperty("y")
    public double y;

    @JacksonXmlProperty(localName = "w", isAttribute = true)
    @JsonProperty("w")
    public double w;

    @JacksonXmlProperty(localName = "h", isAttribute = true)
    @JsonProperty("h")
    public double h;
}
