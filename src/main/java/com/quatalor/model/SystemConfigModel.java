/*
 * Holds server-wide settings that Jackson fills from JSON. It skips keys it does not know, and any
 * key left out keeps the value its field starts with. The fields are grouped by what they set up:
 * upload limits, an H2 database, Python and R connections, output and OCR, mirroring, mail,
 * language services, login rules, sign-on modules and the licence.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.quatalor.authorization.SsoModule;

import java.util.List;

/**
 * System configuration read from sysconfig/ROOT/sys_config.json; a new instance holds the defaults.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SystemConfigModel {

	public int postLimitCount = 0;
	public int snoozeTime = 0;
	public boolean snoozeEnabled = false;
	public boolean webProtection = false;
	/**
	 * Upload limits are in megabytes: 100 for a bulk upload and 20 for a single file, unless the
	 * JSON sets them.
	 */
	public int maxBulkUploadMb = 100;
	public int maxUploadMb = 20;

	public String h2JdbcUrl;
	public String h2Username;
	public String h2Password;

	public String pythonMethod;
	public String pythonPath;
	public String pythonUrl;
	public String pythonUsername;
	@JsonProperty("pythonPassword")
	private String pythonPassword;

	public String rHostname;
	public String rPort;
	public String rUsername;
	@JsonProperty("rPassword")
	private String rPassword;
	public String rTempFolder;

	public String excelOutputType;
	public String ocrEngine;
	public String ocrTessLocation;

	public boolean mirrorEnabled = false;
	public String mirrorTarget;
	public String mirrorKeyType = "path";
	public String tenantPostClass;

	public String mailHost;
	public String mailAccount;
	@JsonProperty("mailPassword")
	private String mailPassword;
	/**
	 * Mail defaults to port 25, a timeout of 10000 and UTF-8, with SSL, TLS and authentication
	 * each off until set.
	 */
	public int mailPort = 25;
	public String mailSender;
	public String mailSenderName;
	public boolean mailUseSsl = false;
	public boolean mailUseTls = false;
	public boolean mailUseAuth = false;
	public int mailTimeout = 10000;
	public String mailCharset = "UTF-8";

	public boolean nlpEnabled = false;
	public String nlpHost;
	public int nlpPort = 0;
	public int agentThreads = 1;
	public String botNickname;
	public String gptApiKey;

	public String passwordRule;
	@JsonProperty("serverAddress")
	private String serverAddress;
	public int wrongPasswordLimit = 0;
	public String wrongPasswordAction;
	public boolean twoWayAuth = false;

	public String logLevel;
	public List<SsoModule> ssoModules;
	public boolean bpmnEnabled = false;

	@JsonProperty("license")
	private String license;

	public String getPythonPassword() {
		return pythonPassword;
	}

	public String getRPassword() {
		return rPassword;
	}

	public String getMailPassword() {
		return mailPassword;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getLicense() {
		return license;
	}
}
