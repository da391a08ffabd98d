/*
 * Jackson model of one cell output, holding the stream name, output type, text lines and data map.
 */
package com.quatalor.jupyter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Output {

    @JsonProperty("name")
    public String name;

    @JsonProperty("output_type")
    public String outputType;

    @JsonProperty("text")
    public List< String > text;
    
    @JsonProperty("data")
    public Map< String, Object > data;
    
    /**
     * A primitive int, so an output without this key reads as 0.
     */
    @JsonProperty("execution_count")
    public int executionCount;
}
