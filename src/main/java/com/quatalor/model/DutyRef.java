package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A duty a security filter of a cube applies to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DutyRef {
    @JsonProperty("sid")
    public String dutyId;
}
