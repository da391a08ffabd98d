package com.quatalor.install;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of the installation (an entry of "steps" in install/data/steps.json):
 * type "sql" runs the SQL file install/data/fileName ("{dbtype}" in the name stands for the
 * database type number), type "meta" imports the metadata file install/sample_meta/fileName.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InstallStep {

	/** "sql" or "meta" */
	@JsonProperty("type")
	public String type;

	@JsonProperty("fileName")
	public String fileName;

	/** "meta": the file runs on the base repository and {dbtype} is the base repository's type */
	@JsonProperty("dbType")
	public String dbType;

	/** database type numbers the step is skipped on */
	@JsonProperty("appliesTo")
	public List<Integer> appliesTo = new ArrayList<Integer>();

	/** a failing statement does not end the step */
	@JsonProperty("continueOnError")
	public boolean continueOnError;

	/** the database of a sample data step (schema and account); null: the base repository */
	@JsonProperty("dbConfig")
	public StepDatabase dbConfig;

	/**
	 * Schema and account of the database a step works on.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class StepDatabase {
		@JsonProperty("schemaName")
		public String schemaName;

		@JsonProperty("username")
		public String username;

		@JsonProperty("password")
		public String password;
	}
}
