/*
 * One job of a schedule's content (an element of its "jobs" list in igcscp): the kind of job and
 * its body, passed on to the user as they are stored.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScheduleReport {

	public @JsonProperty("meta_type") String metaType;

	public @JsonProperty("mbody") JsonNode body;
}
