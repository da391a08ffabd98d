package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The answer of the cube style request: the chosen theme and the measure settings of the cube.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseBody {
	public ReportStyle.Theme theme;
	public Object mdset;
}
