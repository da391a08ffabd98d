/*
 * What the client learns about the logged in user when it asks for the login information: the
 * user, the tenant, what the licence allows and the build of the server.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoginInfo {

	/** uid of the tenant of the session */
	public String mtsCode;

	/** uid of the user (igcusers.iuid) */
	public String userId;

	/** display name of the user */
	public String userName;

	// licence entries ALLOW_ADVANCED_CHART, ALLOW_SCRIPTING, EDITION_INFO and A_BIGDATA
	public String allowAdvancedChart;
	public String allowScripting;
	public String editionInfo;
	public String allowBigData;

	public String buildDate;
	public String buildVersion;
}
