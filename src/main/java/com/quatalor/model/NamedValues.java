/*
 * Pairs a name with a list of ElementValue entries for JSON; unknown keys are ignored and nulls
 * are omitted on output.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NamedValues {

    public @JsonProperty("name") String name; 	
	
    public @JsonProperty("values") List<ElementValue> values; 	

	
}
