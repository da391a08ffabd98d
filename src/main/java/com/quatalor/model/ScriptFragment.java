package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One method of a script module (SourceMetaObject): its name and its Java lines, which may hold
 * SQL blocks (@SQL_START ... @SQL_END).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptFragment {
	@JsonProperty("name")
	public String name;

	@JsonProperty("script")
	public String script;
}
