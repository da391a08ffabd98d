/*
 * The edits learning proposes next and the edits the user blocked.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EditResult {
    @JsonProperty("best_edits")
    public UserContext bestEdits;

    @JsonProperty("blocked_edits")
    public UserContext blockedEdits;
}
