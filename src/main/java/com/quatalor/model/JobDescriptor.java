/*
 * Content of a schedule's message (igcscp rows of the schedule's mid, joined and decoded) as
 * ScheduledJobThread reads it: the jobs a run of the schedule does, in order.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class JobDescriptor {

	public @JsonProperty("jobs") List<ScheduleReport> jobs = new ArrayList<ScheduleReport>();
}
