/*
 * Content of the schedule configuration (/SYS_Config/schedule_config): the controller scripts of
 * the scheduler. DbPatchExtraB merges the controllers of an update file into the stored list by
 * script name, and ScriptActionHandler compiles them one by one.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScheduleConfig extends ConnectionSettings {

	public @JsonProperty("controllers") List<ControllerSpec> controllers = new ArrayList<ControllerSpec>();
}
