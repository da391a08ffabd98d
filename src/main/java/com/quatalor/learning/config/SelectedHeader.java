/*
 * Jackson-bound record pairing a name with an array of header strings; unknown JSON keys are
 * ignored and null fields are left out when written.
 */
package com.quatalor.learning.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SelectedHeader {
    @JsonProperty(value = "headers")
    public String[] headers;
    @JsonProperty(value = "name")
    public String name;
}
