package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Run settings of a sheet kept with it (execution_info).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExecutionInfo extends JsonOptions {
}
