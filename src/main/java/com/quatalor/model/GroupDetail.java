/*
 * A user group (igcdepts) and the groups below it. The groups of a tenant form a tree: node is
 * "NODE@<gid>@...@<gid>" from the top group down.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupDetail {

	/** uid of the group (igcdepts.gid) */
	public String gid;

	/** igcdepts.dname */
	public String name;

	public String description;

	/** the group's own department id (igcdepts.dept_id), "" when not set */
	public String deptId;

	/** igcdepts.active: 1 active, 2 removed */
	public int active;

	/** igcdepts.mdate */
	public long mdate;

	/** the groups below the group */
	public List<GroupDetail> children;

	// further columns of igcdepts, read for a security export
	/** uid of the group above (igcdepts.pid) */
	public String parentUid;
	/** uid of the user who changed the group last (igcdepts.mid) */
	public String modifierId;
	/** igcdepts.dtype: A predefined, C created */
	public String deptType;
	public String privilege;
	/** igcdepts.lacc */
	public int listAccess;
	/** igcdepts.cacc */
	public int createAccess;
	/** single sign-on module the group was synchronized from (igcdepts.ssomod, ssodsr) */
	public String ssoMod;
	public String ssoDescriptor;

	// the group as an item of a security export: its type code (99) and path
	public int typeCode;
	public String path;
}
