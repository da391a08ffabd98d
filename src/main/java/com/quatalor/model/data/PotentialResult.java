/*
 * Carries one potential result as a type string plus its table data. Null parts are omitted from
 * output and unknown input keys are ignored.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PotentialResult {

    @JsonProperty("potential_type")
    public String potentialType;

    @JsonProperty("table_result")
    public TableData tableResult;
}
