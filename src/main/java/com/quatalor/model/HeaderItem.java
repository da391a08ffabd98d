package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A named value of a report's header, published to its queries as a variable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderItem {
    @JsonProperty("name")
    public String name;

    @JsonProperty("value")
    private String value;

    public String getValue() {
        return value;
    }
}
