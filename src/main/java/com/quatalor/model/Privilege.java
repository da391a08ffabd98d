/*
 * The privilege settings of a user group (igcdepts): the privilege content and the list and
 * create access values.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Privilege {

	/** uid of the group (igcdepts.gid) */
	public String gid;

	/** igcdepts.privilege, "" when the group has none */
	public String content;

	/** igcdepts.lacc */
	public int lacc;

	/** igcdepts.cacc: how many users the group may hold (0: no limit) */
	public int cacc;
}
