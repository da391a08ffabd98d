package com.quatalor.utility;

/**
 * One "key=value" line of the application's config/quatalor.properties, with the comment lines
 * that stand right above it in the file (kept so a rewrite of the file does not lose them).
 */
public class ApplProperty {

	public String name;
	public String value;
	String comment;

	ApplProperty(String name, String value, String comment) {
		this.name = name;
		this.value = value;
		this.comment = comment;
	}
}
