package com.quatalor.model;

import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One value of a filter condition: a constant (type 1) or a reference to another field of the
 * sheet (type 2, referencedId).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FilterElement {
    @JsonProperty("type")
    public int type = 1;

    @JsonProperty("value")
    public String value;

    @JsonProperty("multivalue")
    public boolean multiValue;

    @JsonProperty("refid")
    public String referencedId;

    public int getType() {
        return type;
    }

    /**
     * The value as the query takes it; variables in it (${NAME}) stay for the query's own
     * variables to fill.
     */
    public String resolveValue(igcServer server, int context) {
        return value;
    }
}
