package com.quatalor.install;

import com.quatalor.db.pool.DatabaseConfig;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The installation: its steps (read from install/data/steps.json) and the database the base
 * repository goes to. The installer answers the status request with it and reads it back as
 * the payload of the requests that check the database, write its settings and run the steps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InstallConfig {

	@JsonProperty("steps")
	public List<InstallStep> steps = new ArrayList<InstallStep>();

	/** the base repository's database first */
	@JsonProperty("databases")
	public List<DatabaseConfig> databases;

	/** version of the installed product, "" when none is installed */
	@JsonProperty("productVersion")
	public String productVersion;

	@JsonProperty("installed")
	public boolean installed;

	@JsonProperty("appHome")
	public String appHome;

	/** the base repository's database answers */
	@JsonProperty("connected")
	public boolean connected;

	public int stepCount() {
		return steps == null ? 0 : steps.size();
	}

	public InstallStep getStep(int index) {
		return steps.get(index);
	}
}
