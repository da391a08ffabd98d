/*
 * Holds display settings for one bar: a not-compiled flag, a bar length and a formatted value
 * string. Both primitives are always written, since NON_NULL cannot omit them.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BarFormat {
    @JsonProperty("notcompiled")
    public boolean notCompiled;
    @JsonProperty("barlength")
    public double barLength;
    @JsonProperty("formatvalue")
    public String formatValue;
}
