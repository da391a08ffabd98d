/*
 * Records a description, its motivation text and an isAllowed flag for JSON. isAllowed is a
 * primitive, so it is always written and defaults to false when absent.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Motivation {
    @JsonProperty("description")
    public String description;

    @JsonProperty("motivation")
    public String motivation;

    @JsonProperty("is_allowed")
    public boolean isAllowed;

}
