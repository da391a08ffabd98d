/*
 * One tenant (igcmts) as listed to the system administrator.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtsEntry {

	/** uid of the tenant */
	public String mtu;

	/** name of the tenant */
	public String mtName;

	public String pstatus;

	// igcmts.a1 and igcmts.a2, "" when not set
	public String a1;
	public String a2;
}
