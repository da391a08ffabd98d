package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The user, tenant and client of a session, as the login status request answers them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientInfo {
	public String userName;
	public String userId;
	public String mtsName;
	public String serverName;
	public String language;
	public String sessionLabel;
	public String remoteAddr;
	public String remoteHost;
	public String lastLoginTime;
	public String lastHost;
	public String lastIp;
	public String buildDate;
	public String version;
}
