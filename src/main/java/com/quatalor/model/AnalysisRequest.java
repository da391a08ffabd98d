package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One analysis (statistics, forecast, ...) requested for a sheet (anal_options).
 * The server passes its settings through as they are (see JsonOptions); ResultTableBuilder reads
 * the method, the uids of the fields it runs on (the predictors of a regression apart) and its
 * parameters.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AnalysisRequest extends JsonOptions {
    @JsonProperty("method")
    public String method;

    @JsonProperty("fieldids")
    public List<String> fieldIds;

    @JsonProperty("predictorids")
    public List<String> predictorIds;

    @JsonProperty("params")
    public Map<String, String> params = new HashMap<String, String>();
}
