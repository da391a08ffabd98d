package com.quatalor.authorization;

import com.quatalor.db.pool.DatabaseConfig;

/**
 * The folders and files of the application home (APP_HOME) the server works in.
 * One instance for the server (igcServer.paths); every folder name ends with "/".
 */
public class ConfigManager {

	/** name of the base repository when the settings name none */
	public static final String BASE_REPOSITORY = "IGCBASE";

	private static ConfigManager instance = null;

	private String homeFolder = "./";
	private Environment2 environment = null;

	private ConfigManager() {
	}

	public static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	/**
	 * Sets the application home all other folders lie in.
	 */
	public void setAppHome(String appHome) {
		String home = appHome == null || appHome.isEmpty() ? "." : appHome.replace('\\', '/');
		if (!home.endsWith("/")) {
			home += "/";
		}
		this.homeFolder = home;
	}

	/**
	 * Sets the settings read from config/quatalor.properties.
	 */
	public void setEnvironment(Environment2 environment) {
		this.environment = environment;
	}

	public String getHomeFolder() {
		return homeFolder;
	}

	/** config/: quatalor.properties, logback.xml and the other setting files */
	public String getConfigFolder() {
		return homeFolder + "config/";
	}

	/** the folder the environment's settings file (quatalor.properties) is saved to */
	public String getConfigPath() {
		return getConfigFolder();
	}

	/** sysconfig/: system configuration of each tenant (sysconfig/&lt;tenant name&gt;/...) */
	public String getSysConfigFolder() {
		return homeFolder + "sysconfig/";
	}

	public String getDataFolder() {
		return homeFolder + "data/";
	}

	/** manual/: the manual documents of each language (manual/&lt;lang&gt;/&lt;uid&gt;.json and its menustructure.json) */
	public String getManualFolder() {
		return homeFolder + "manual/";
	}

	/** helper/: the alias lists (name,label lines) of the helper options */
	public String getHelperDir() {
		return getDataFolder() + "helper/";
	}

	/** resources/: the files of the resource items (&lt;uid&gt;.brcs) */
	public String getResourcePath() {
		return getDataFolder() + "resources/";
	}

	public String getTempFolder() {
		return homeFolder + "temp/";
	}

	/** result files of cached queries */
	public String tempPathForCache() {
		return getTempFolder() + "cache/";
	}

	public String getWorkFolder() {
		return homeFolder + "work/";
	}

	/**
	 * The storage of the files a user exports and uploads (igclexp and igclimp rows): the exports are
	 * read back from where the uploads are, so both are the session folder.
	 */
	public String getExportFolder() {
		return getSessionPath();
	}

	/** templates/: the report templates (Jasper, Office and HTML) */
	public String getTemplateFolder() {
		return homeFolder + "templates/";
	}

	/** font/: the font files (.ttf) the server registers and the PDF export embeds */
	public String getFontFolder() {
		return homeFolder + "font/";
	}

	/** tools/: outside programs the server runs */
	public String getToolsFolder() {
		return homeFolder + "tools/";
	}

	/** install/: the installer's steps and SQL files (install/data/) and sample metadata (install/sample_meta/) */
	public String getInstallDir() {
		return homeFolder + "install/";
	}

	/** plugins/: the jar files of the plugins and server extensions */
	public String getPluginPath() {
		return homeFolder + "plugins/";
	}

	/** userlib/: the compiled classes of the script modules, one folder a tenant (ScriptActionHandler) */
	public String getUserRoot() {
		return homeFolder + "userlib/";
	}

	/** uploaded and exported files of the client sessions */
	public String getSessionPath() {
		return getDataFolder() + "session/";
	}

	/** log files of scheduled jobs (job_&lt;jid&gt;_&lt;executeid&gt;.log) */
	public String getJobLogDir() {
		return getDataFolder() + "joblog/";
	}

	/** result files of scheduled jobs (named by job id) */
	public String getJobResultDir() {
		return getDataFolder() + "jobresult/";
	}

	/** logs/: the server's log files (&lt;prefix&gt;-&lt;host name&gt;.log) */
	public String getLogDir() {
		return homeFolder + "logs/";
	}

	/** first part of the names of the server's log files */
	public String getLogPrefix() {
		return "quatalor";
	}

	/** name of the log file (logback property log_filename) */
	public String getLogFileName() {
		return "quatalor.log";
	}

	/** name of the base repository database */
	public String getDatabase() {
		DatabaseConfig meta = environment != null ? environment.getMetaDatabase() : null;
		if (meta != null && meta.getName() != null && !meta.getName().isEmpty()) {
			return meta.getName();
		}
		return BASE_REPOSITORY;
	}
}
