package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * The content of a script module item (ClassModule): the class ScriptActionHandler compiles from
 * the java_templates/class_module template, one method a fragment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SourceMetaObject extends ConnectionSettings {
	/** lines the class opens its connection with (template variable DBCON) */
	@JsonProperty("dbcon")
	public String dbCon;

	/** import lines of the class */
	@JsonProperty("import_classes")
	public String importClasses;

	@JsonProperty("fragments")
	public List<ScriptFragment> fragments;

	/** further settings: "ds" the data source the class runs its SQL on */
	@JsonProperty("extras")
	public Map<String, String> extras;
}
