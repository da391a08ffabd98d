/*
 * Holds three parallel-named JSON arrays, code, disp and datum, as lists; unknown keys are ignored
 * on reading and null lists are left out on writing.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CodeValueList {
	public @JsonProperty("code") List<String> codes;
	public @JsonProperty("disp") List<String> displays;
    public @JsonProperty("datum") List<Double> datums;
}
