package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A database driver the server offers (igcdbh) and its group (igcdbhgrp).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DbConnectionInfo {
	public String typeId;
	public String driverName;
	public String driverClass;
	public String url;
	public int groupId;
	public String groupName;
}
