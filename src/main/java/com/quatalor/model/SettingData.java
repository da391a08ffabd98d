package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Content of a cube item as far as its style request reads it: its measure settings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SettingData {
	public Object mdset;
}
