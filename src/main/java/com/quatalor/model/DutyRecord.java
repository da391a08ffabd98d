/*
 * A duty (role) of the server (igcduty): who has it is kept in igcuserduty. Predefined duties
 * (type A) belong to every tenant, the others to the tenant of the duty.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DutyRecord {

	/** uid of the duty (igcduty.sid) */
	public String sid;

	/** igcduty.dname */
	public String name;

	/** igcduty.dutytype: A predefined, G group, C custom, U user */
	public String dutyType;

	/** name of the duty type ("PreDefined", "Group", "Custom", "User") */
	public String typeLabel;

	/** igcduty.pstatus */
	public String status;

	/** tenant of the duty (igcduty.mts) */
	public String dutyMts;

	/** single sign-on module the duty was synchronized from (igcduty.ssomod) */
	public String ssoMod;

	public String description;

	/** values of the columns of igcduty beyond the fixed ones, by column name */
	public Map<String, String> attributes;

	/** the items the duty has access to (igcobjectauth): item uid -> writable and manage flags ("TF") */
	public Map<String, String> privileges;

	// the duty as an item of a security export: its type code (103) and export path ("/Auth/<name>")
	public int typeCode;
	public String path;
}
