/*
 * Holds a variable's relevance, purpose, comment and always-observed flag for JSON. relevance and
 * the flag are primitives, so NON_NULL never drops them, and missing input leaves 0 and false.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VariableMetadata {

    @JsonProperty("relevance")
    public double relevance;
    @JsonProperty("purpose")
    public String purpose;
    @JsonProperty("is_always_observed")
    public boolean isAlwaysObserved;
    @JsonProperty("comment")
    public String comment;
}
