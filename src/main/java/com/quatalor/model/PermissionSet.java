/*
 * Content of a feature item (type 108, "Feature"): the features a duty allows, one item for each
 * duty in the folder "features" of the tenant, named by the sid of the duty. A duty without an
 * item starts from the file /SYS_Config/feature/<sid> of the tenant. The base fields hold the
 * item (uid) and its folder (projectId).
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PermissionSet extends ConnectionSettings {

	/** the features (path) and whether the duty allows them (allowed) */
	@JsonProperty("entries")
	public List<AuthResult> entries;

	/** the duty the set belongs to, written with the set when it is exported */
	@JsonProperty("role")
	private DutyRecord role;

	public void setRole(DutyRecord role) {
		this.role = role;
	}
}
