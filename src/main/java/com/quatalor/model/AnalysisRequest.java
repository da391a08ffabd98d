package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One analysis (statistics, forecast, ...) requested for a sheet (anal_options).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AnalysisRequest extends JsonOptions {
}
