/*
 * The rows and columns of a variable's table, as a Variable2 carries them.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Dimensions {
    @JsonProperty("rows")
    public double rows;

    @JsonProperty("columns")
    public double columns;
}
