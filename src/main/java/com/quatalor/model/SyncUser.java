/*
 * A user of the server (igcusers) as the user administration reads and writes it: the user's
 * account, group and duties, and, when the detail of a user is read, the settings the client
 * works with (tenant, licence, date format, features, fonts, screen template, report styles).
 * Users synchronized from a single sign-on module or a user database come in the same form.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncUser {

	/** uid of the user (igcusers.iuid); empty for a user to create */
	public String iuid;

	/** login id (igcusers.userid) */
	public String userId;

	/** display name (igcusers.uname) */
	public String name;

	public String email;

	/** a new password as the client gives it (plain, or RSA encrypted with the login page key) */
	public String password;

	/** the stored password (igcusers.upasswd), kept when no new password is given */
	public String passwordHash;

	/** uid of the user's group (igcusers.gid) */
	public String groupId;

	/** name of the user's group */
	public String deptName;

	/** igcusers.pid, the user's own uid when not given */
	public String pid;

	/** igcusers.active: 1 active, 2 removed; -1 when not given (taken as 1) */
	public int active = -1;

	public String description;

	/** single sign-on module the user came from (igcusers.ssomod, ssodsr) */
	public String ssoMod;
	public String ssoDescriptor;

	/** name of the user's screen template (igcusers.a1; "default" when not set) */
	public String templateName;

	/** igcusers.mdate, and as the user's date format shows it */
	public long mdate;
	public String mdateFormatted;

	/** values of the columns of igcusers beyond the fixed ones, by column name */
	public Map<String, String> attributes = new HashMap<String, String>();

	/** the user's duties */
	public List<DutyRecord> duties;

	// tenant of the user: uid, name and igcmts.a2; the tenant of the session asking, in lower case
	public String mtu;
	public String mtName;
	public String mtA2;
	public String mtsCode;

	// licence entries ALLOW_ADVANCED_CHART, ALLOW_SCRIPTING, EDITION_INFO and A_BIGDATA
	public String allowAdvancedChart;
	public String allowScripting;
	public String editionInfo;
	public String allowBigData;

	/** the user's date format (igcusers.dfrm) and the same escaped for HTML */
	public String dateFormat;
	public String dateFormatEscaped;

	/** the user's time zone (igcusers.dtz, else the server's) */
	public String timeZoneId;

	/** the features of the server by key, and whether the user may use them */
	public Map<String, AuthResult> featureMap;

	/** the font files the reports of the user may use */
	public List<String> fonts;

	public ScreenTemplate screenTemplate;

	/** names of the style themes of the tenant */
	public List<String> reportStyles;

	// the user as an item of a security export: its type code (98) and path ("/User/<userId>")
	public int typeCode;
	public String path;
}
