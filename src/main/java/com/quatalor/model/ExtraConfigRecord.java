package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

/**
 * Content of the extra system configuration item of a tenant (/SYS_Config/extra_sys_config, type
 * ExtraSysConfig): the item (uid), its folder (parentUid), its tenant (projectId) and its attributes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExtraConfigRecord {
	public String uid;
	public String parentUid;
	public String projectId;
	public Map<Integer, String> attributes = new HashMap<Integer, String>();

	/**
	 * Sets the attribute of the index (1: the tenant the content belongs to).
	 */
	public void setAttribute(int index, String value) {
		attributes.put(index, value);
	}
}
