package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A step of a report run (a row of igcrptlogs of its job).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportLogDetail {
	public String status;
	public int statusCode;
	public long elapsed;
}
