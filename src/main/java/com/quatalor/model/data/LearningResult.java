/*
 * The outcome of a learning run: the proposed edits of a stepwise run, and whether the run finished.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LearningResult {
    @JsonProperty("edit_result")
    public EditResult editResult;

    @JsonProperty("finished")
    public boolean finished;

    public void finish() {
        finished = true;
    }
}
