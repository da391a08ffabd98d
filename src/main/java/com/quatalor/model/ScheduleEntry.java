/*
 * One schedule (a row of igcsc) as listed to the user, with the names joined from igcusers and
 * igcms, the date it was last picked up for execution (igcsj.pickdate) and, when details are
 * asked for, its programs or reports read from the schedule content (igcscp).
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScheduleEntry {

	public @JsonProperty("sid") String sid;

	public @JsonProperty("iuid") String iuid;

	public @JsonProperty("userid") String userId;

	public @JsonProperty("uname") String userName;

	public @JsonProperty("mts_id") String mtsId;

	public @JsonProperty("rid") String rid;

	public @JsonProperty("cname") String clientName;

	public @JsonProperty("type") String typeName;

	public @JsonProperty("scname") String scName;

	public @JsonProperty("crtdate") String crtDate;

	public @JsonProperty("uptdate") String upDate;

	public @JsonProperty("sctype") String scType;

	public @JsonProperty("scoption") String scOption;

	public @JsonProperty("pstatus") String pStatus;

	public @JsonProperty("pickdate") String pickDate;

	public @JsonProperty("a1") String a1;

	public @JsonProperty("a1a") String a1a;

	public @JsonProperty("a1b") String a1b;

	public @JsonProperty("a1c") String a1c;

	public @JsonProperty("sccmd") String scCmd;

	/**
	 * Schedule programs of a schedule without a resource; filled only when details are asked for.
	 */
	public @JsonProperty("programs") List<ControllerSpec> programs = new ArrayList<ControllerSpec>();

	/**
	 * Jobs of a report (or mapreduce) schedule; set only when details are asked for.
	 */
	public @JsonProperty("reports") List<ScheduleReport> reports;
}
