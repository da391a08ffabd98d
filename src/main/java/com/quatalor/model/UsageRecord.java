/*
 * One usage entry (igcctl) as listed to the user.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageRecord {

	public String sid;

	public String dname;

	/** igcctl.usagetype: A predefined, G group, C custom, U user */
	public String usageType;

	/** name of the usage type ("PreDefined", "Group", "Custom", "User") */
	public String typeLabel;

	/** igcctl.pstatus */
	public String status;
}
