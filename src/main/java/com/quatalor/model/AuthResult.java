/*
 * A feature of the server (a node of config/features.json) with whether a user may use it: the
 * features of a user are the features her duties allow (their permission sets), the others are
 * restricted. Entries of permission sets are features too.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthResult {

	public String name;

	/** key of the feature ("cls" in features.json) */
	public String cls;

	/** keys of the feature and of the features above it, joined by "-" (e.g. "ig_mngr-ig_sys-ig_ft") */
	public String path;

	public boolean allowed;

	public boolean restricted;

	public AuthResult() {
	}

	public AuthResult(String name, String cls, String path) {
		this.name = name;
		this.cls = cls;
		this.path = path;
	}
}
