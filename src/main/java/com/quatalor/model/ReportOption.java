package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Report settings of a sheet (roption).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportOption extends JsonOptions {
}
