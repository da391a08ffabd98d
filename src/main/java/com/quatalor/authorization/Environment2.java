/*
 * Builds the server's runtime configuration from ApplProperties once, inside the constructor.
 * parseDeployConfig resets the collections, and parseConfig then reads the groups
 * SERVER_BOOT_CONFIG, META_DATABASE, EMAIL, APPLICATION, DEPLOY and SINGLESIGNON. The persist and
 * NOSQLDB loads run only when META_DATABASE exists. Each APPLICATION sub group lands in the
 * sections map under its lower-cased name; getApplicationProperty, getValue and setValue work on
 * that map, and the main pages, environment, scheduler type and disk mirror are derived from it.
 * When a database loader finds a password without the {ENC} prefix it writes the config's stored
 * form back into the group, and the file is rewritten only if the constructor's flag allows it.
 */
package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.db.pool.DatabaseConfig;
import com.quatalor.igc.meta.MailServerConfig;
import com.quatalor.igc.meta.MetaFileConfig;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ApplProperties;
import com.quatalor.utility.ApplProperty;
import com.quatalor.utility.ApplPropertyGroup;
import com.quatalor.utility.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Environment2 {
	
	private static final Logger LOG = LoggerFactory.getLogger(Environment2.class);
	private igcServer server;
	
	private ApplProperties properties;	
	/**
	 * Receives one entry per loadDatabase call; the getter hands out this same list.
	 */
	private List<DatabaseConfig> databases = null;
	/**
	 * Stays null unless META_DATABASE has persist.enabled set true.
	 */
	private DatabaseConfig metaDatabase = null;
	private List<DatabaseConfig> nosqlDatabases = null;
	
	private List<Properties> mainPages;
	/**
	 * Replaced by the "environment" key of the APPLICATION "service" section; isProduction
	 * compares it case-sensitively.
	 */
	private String environment = "development";
	private MetaFileConfig diskMirror;
	private MailServerConfig email;
	private Properties rawProperties;	
	private boolean configChanged;
	/**
	 * Keyed by lower-cased sub group name, so a later sub group with the same name replaces an
	 * earlier one.
	 */
	private final Map<String, SsoModule> ssoProviders = new HashMap<String, SsoModule>();
	private final Map<String, DeployServer> deployServers = new HashMap<String, DeployServer>();
	
	/**
	 * Values held in schedulerType and returned by getMode.
	 */
	public static final int INTERNAL_SCHEDULER = 1;
	public static final int EXTERNAL_SCHEDULER = 2;
	
	// scheduling engine type
	private int schedulerType = INTERNAL_SCHEDULER;
	
	// unmapped data tree for config
	public Map<String, Map<String, String>> sections;
	/**
	 * Replaced by the SERVER_BOOT_CONFIG map when that group exists, otherwise it stays an empty
	 * map.
	 */
	public Map<String, String> bootProperties;
	
	public List<DatabaseConfig> getDatabaseConfigs() {
		return databases;
	}
	
	public DatabaseConfig getMetaDatabase() {
		return metaDatabase;
	}
	
	public List<DatabaseConfig> getNosqlDatabases() {
		return nosqlDatabases;
	}
	
	public List<Properties> getApplications() {
		return mainPages;
	}
	
	public MetaFileConfig getMirrorConfig() {
		return diskMirror;
	}
	
	public MailServerConfig getMailConfig() {
		return this.email;
	}
	
	public void setMailConfig(MailServerConfig e){
		this.email = e;
	}
	
	/** errors are answered with the HTTP error page too ([[security]] send_error=true) */
	public boolean isSendError() {
		// Only the exact lower-case text "true" enables this; "TRUE" gives false.
		return "true".equals(getValue("security", "send_error"));
	}

	/** the audit settings of section [[audit]] (enabled, target); null when there is none */
	public com.quatalor.igc.meta.AuditConfig getAuditConfig() {
		// A section that exists but lacks "enabled" still yields a config, with enabled false and
		// target null.
		if (!sections.containsKey("audit"))
			return null;
		com.quatalor.igc.meta.AuditConfig config = new com.quatalor.igc.meta.AuditConfig();
		config.enabled = "true".equals(getValue("audit", "enabled"));
		config.target = getValue("audit", "target");
		return config;
	}

	/** a deploy server of the [DEPLOY] settings by its name (lower case), null when there is none */
	public DeployServer getDeployServer(String name) {
		// The name is lower-cased to match the keys stored by loadDeployServers, so "Prod" finds
		// the entry "prod"; a null name gives null.
		return name != null ? deployServers.get(name.toLowerCase()) : null;
	}

	public boolean isProduction() {
		return "production".equals(environment);
	}
		
	public Properties getRawProperties() {
		return rawProperties;
	}
	
	public boolean isConfigChanged() {
		return configChanged;
	}
	
	public Map<String, SsoModule> getSsoModules() {
		return ssoProviders;
	}
	
	public Environment2(igcServer server, ApplProperties prop, boolean bSaveChanges) throws GenericException {
		properties = prop;
		this.server = server;
		
		this.configChanged = false;
		// The server may be null; then only the locale default is skipped here.
		if (server != null)
			server.defaultLocale = "en_US";
		
		parseDeployConfig(bSaveChanges);		
	}
	
	
	
	/**
	 * Falls back to "Identity-H" when the pdf_codepage section or its codepage key is missing.
	 */
	public String getPdfCodepage() {
		String val = getApplicationProperty("pdf_codepage", "codepage");
		if (val == null)
			val = "Identity-H";
		return val;
	}
	
	
	public String getExcelOutputType() {
		String val = getApplicationProperty("excel_output", "type");
		if (val == null)
			val = "xlsx";
		return val;
	}
	
	public String getExcelDefaultFont() {
		String val = getApplicationProperty("excel_output", "default_font");
		if (val == null)
			val = "Verdana";
		return val;
	}
	
	
	/** 
	 * Returns running mode for scheduler server (internal or external)
	 */
	public String getSchedulerServerMode() {
		// A missing key yields "internal"; the value is returned as written and not checked.
		String mode = getApplicationProperty("scheduler", "server_mode");
		if (mode == null)
			mode = "internal";
		return mode;
	}
	
	public int getMode() {
		return schedulerType;
	}
	
	public void setSchedulerType(String engineType) {
		// A null argument throws NullPointerException. An unknown value is only logged and leaves
		// the current type unchanged.
		if (engineType.equals("internal"))
			schedulerType = INTERNAL_SCHEDULER;
		else if (engineType.equals("external"))
			schedulerType = EXTERNAL_SCHEDULER;
		else 
			LOG.error("error on scheduler server type {}", engineType);
		
	}
	 
	
	
	/**
	 * Reads the META_DATABASE group into a config always named "IGCBASE" and appends it to
	 * databases. It returns true when the stored password had no {ENC} prefix, so that parseConfig
	 * can save the file.
	 */
	private boolean loadDatabase(ApplPropertyGroup g) throws GenericException {
		boolean bChanged = false;
		try {
			DatabaseConfig cfg = new DatabaseConfig();
			LOG.info(">> loading database configuration : {}", g.getProperty("name"));
			
			String dbType = g.getProperty("databasetype");
			
			cfg.setName("IGCBASE");
			cfg.setDataBaseType(dbType);
			cfg.setJdbcDriver(g.getProperty("jdbcdriver"));
			cfg.setJdbcUrl(g.getProperty("jdbcurl"));
			
			String userName = g.getProperty("userid");
			// Only a prefixed user id is decrypted, after dropping the 5 characters of "{ENC}";
			// plain text is used as is.
			if (userName != null && userName.startsWith("{ENC}")) 
				userName = CommonUtil.decryptSecret(userName.substring(5));
			cfg.setUserId(userName);
				
			String password = g.getProperty("password");
			cfg.setPassword(password);
			// A clear-text password counts as a change. The group gets cfg.getPassword() back, so
			// the next saveConfig writes that form.
			if (password != null && ! password.startsWith("{ENC}")) {
				bChanged = true;
				g.setProperty("password", cfg.getPassword()); // reencrypt pwd
			}
			
			cfg.setUseRowLimit(g.getInt("userowlimit", 0));
			
			cfg.setValidateSql(g.getString("validatesql", ""));
			cfg.setAutocommit(g.getBoolean("autocommit", "T"));
			cfg.setMaxPoolSize(g.getInt("maxpoolsize", 0));
			
			// The key is parsed only when non-empty. Text that is not a number throws
			// NumberFormatException, which the catch below wraps.
			if (!g.getString("max_wait_mills", "").isEmpty())
				cfg.setMaxWaitMills(Long.parseLong(g.getProperty("max_wait_mills")));
			
			// Passing the config's own schema name as default keeps DatabaseConfig's value when
			// the key is absent.
			cfg.setSchemaName(g.getString("schemaname", cfg.getSchemaName()));
			cfg.setCatalogName(g.getProperty("catalogname"));
			cfg.setInitSql(g.getProperty("initsql"));
			cfg.setRetryCount(g.getInt("retrycount", 0));
			cfg.setCharSetDb(g.getProperty("charset_db"));
			cfg.setCharSetOut(g.getProperty("charset_out"));
			
			cfg.enableMonitor = g.getBoolean("monitor", "");
			cfg.enableCache = false;
			cfg.queryTimeoutSec = g.getInt("query_timeout", 0);
			
			cfg.dbPath = g.getString("db_path", cfg.dbPath);
			// The current isJndi flag becomes the "T"/"F" default, so an absent key leaves it
			// unchanged.
			cfg.isJndi = g.getBoolean("is_jndi", (cfg.isJndi ? "T" : "F"));
			
			databases.add(cfg);
			
			return bChanged;
		} catch (Exception exp) {
			throw new GenericException(exp);
		}
	}
	
	
	private void parseDeployConfig(boolean bSaveChanges) throws GenericException {
		
		// The collections are rebuilt before parsing because the loaders only append or put into
		// them.
		databases = new ArrayList<DatabaseConfig>();
		mainPages = new ArrayList<Properties>();
		nosqlDatabases = new ArrayList<DatabaseConfig>();
		
		sections = new HashMap<String, Map<String, String>>();
		bootProperties = new HashMap<String, String>();
		
		parseConfig(bSaveChanges);
		
	}
	
	private void parseConfig(boolean bSaveChanges) throws GenericException {

		LOG.debug("Start Parse config file");
		try {			
			
			boolean bChanged  = false;
			
			ApplPropertyGroup group = null;
			LOG.debug("... boot node processing: ");
			group = properties.getPropertyGroup("SERVER_BOOT_CONFIG");
			if (group != null ) {				
				bootProperties = group.getPropertyMap();
			}
			
			
			group = properties.getPropertyGroup("META_DATABASE"); 
			// The persist and NoSQL loads are nested here, so without META_DATABASE neither runs.
			// loadPersistDatabase reads the persist.* keys of this same group.
			if (group != null) {
				LOG.debug("... database node processing: ");
				// The "? true : bChanged" form keeps a change flag once any loader has set it.
				bChanged = loadDatabase(group) ? true : bChanged;
				
				bChanged = loadPersistDatabase(group) ? true : bChanged;
				
				LOG.debug("... database node processing: nosql_db");
				group = properties.getPropertyGroup("NOSQLDB"); 
				bChanged = loadNosqlDatabases(group) ? true : bChanged;
			}
			
			
			loadEmail(properties.getPropertyGroup("EMAIL"));
			
			
			loadApplications(properties.getPropertyGroup("APPLICATION"));
			
			
			loadDeployServers(properties.getPropertyGroup("DEPLOY"));
			loadSso(properties.getPropertyGroup("SINGLESIGNON"));
			// if password was changed, rewrite config file
			if (bChanged && bSaveChanges) {			
				LOG.debug("update configurations to file : ");
				saveConfig(false);
			}
 			
		} catch(Exception exp) {
			throw new GenericException(exp);
		}    
	}
	
	private void loadSso(ApplPropertyGroup group) throws GenericException {
		if (group == null)
			return;
		
		LOG.debug("... sso node processing: ");
		
		List<ApplPropertyGroup> sublist = group.getSubProperties();
		int count = sublist.size();
		// Each sub group becomes an SsoModule under its lower-cased name; a duplicate name
		// replaces the earlier module.
		for (int i = 0; i < count; i++) {
			SsoModule m = new SsoModule(sublist.get(i));
			ssoProviders.put(m.name, m);
		}
	}
	
	private void loadDeployServers(ApplPropertyGroup group) throws GenericException {
		if (group == null)
			return;
		
		LOG.debug("... deploy servers processing: ");
		
		List<ApplPropertyGroup> sublist = group.getSubProperties();
		int count = sublist.size();
		// Same pattern as loadSso: a duplicate server name keeps only the last entry.
		for (int i = 0; i < count; i++) {
			DeployServer ds = new DeployServer(sublist.get(i));
			deployServers.put(ds.serverName, ds);
		}
		
	}
	
	private void loadApplications(ApplPropertyGroup group) throws GenericException {
	
		if (group == null)
			return;
		
		Map<String, String> map;
		
		LOG.debug("... applications node processing: ");
		List<ApplPropertyGroup> sublist = group.getSubProperties();
		int count = sublist.size();
		
		for (int i = 0; i < count; i++) {
			
			// Section keys are lower-cased, so later lookups must use lower-case names such as
			// "mainpage" or "scheduler".
			String sectionName = sublist.get(i).groupname.toLowerCase();
			map = sublist.get(i).getPropertyMap();
			sections.put(sectionName, map);
		}
		
		if (sections.containsKey("mainpage")) {
			
			map = sections.get("mainpage");
			
			// Each mainpage entry becomes one Properties with the key as "name" and the value as
			// "url".
			for ( String key1 : map.keySet()) {
				
				String value = map.get(key1);
				Properties p = new Properties();
				p.put("name", key1);
				p.put("url", value);
				mainPages.add(p);
			}
		}
		
		if (sections.containsKey("service")) {
			
			map = sections.get("service");
			
			for ( String key1 : map.keySet()) {
				
				if ( key1.equals("environment")) {
				
					environment = map.get(key1);
				}
			}
		}
		
		// scheduler server type		
		String engineType = getApplicationProperty("scheduler", "engine_type");
		// Any engine_type other than "internal" or "external", or none at all, keeps the current
		// scheduler type.
		if ("internal".equals(engineType))			
			schedulerType = INTERNAL_SCHEDULER;
		else if ("external".equals(engineType))
			schedulerType = EXTERNAL_SCHEDULER;
		
		// Without a disk_mirror section, sections.get returns null and that null is passed to
		// MetaFileConfig.
		diskMirror = new MetaFileConfig(sections.get("disk_mirror"));	
	}
	
	private void loadEmail(ApplPropertyGroup group) throws GenericException {
		if (group == null)
			return;
		LOG.debug("... email node processing: ");
		
		email = new MailServerConfig();
		// Boolean keys here accept "true" in any case; anything else, or a missing key, gives
		// false.
		email.setEnabled("true".equalsIgnoreCase(group.getProperty("enabled")));
		email.useAuth = "true".equalsIgnoreCase(group.getProperty("useauth"));
		
		email.encryption = group.getProperty("encryption");
		email.startTls = "true".equalsIgnoreCase(group.getProperty("starttls"));
		email.hostName = group.getProperty("hostname");
		email.protocol = group.getProperty("protocol");
		email.portNumber = group.getProperty("port");
		
		email.setAuthUser(group.getProperty("authuser"));
		email.setPassword(group.getProperty("password"));
		// When setPassword reports a set password, the group receives the encrypted form for the
		// next save.
		if (email.passwordWasSet)
			group.setProperty("password", email.getEncryptedPassword()); // reencrypt
		
		email.externalAddress = group.getProperty("external");
	}
	
	
	private boolean loadPersistDatabase(ApplPropertyGroup group) throws GenericException {
		
		boolean bChanged = false;
		
		if (group == null)
			return bChanged;
		
		// Persisting is off unless persist.enabled is set; the default is "F".
		boolean bPersist = group.getBoolean("persist.enabled", "F");
		
		if (bPersist) {
			
			LOG.debug("... database node processing: meta_connection - persist connection");
			DatabaseConfig cfg = new DatabaseConfig();
			
			String dbType = group.getProperty("persist.databasetype");
			
			// The fixed name "IGCBASE_persist" sets this config apart from the main "IGCBASE" one.
			cfg.setName("IGCBASE_persist");
			cfg.setDataBaseType(dbType);
			
			cfg.setJdbcDriver(group.getProperty("persist.jdbcdriver"));
			cfg.setJdbcUrl(group.getProperty("persist.jdbcurl"));
			String userName = group.getProperty("persist.userid");
			if (userName != null && userName.startsWith("{ENC}")) {
				userName = CommonUtil.decryptSecret(userName.substring(5));
			}
				
			cfg.setUserId(userName);
			
			String password = group.getProperty("persist.password");
			cfg.setPassword(password);
			// The same clear-text rule as loadDatabase applies, with the key "persist.password".
			if (password != null && ! password.startsWith("{ENC}")) {
				bChanged = true;
				group.setProperty("persist.password", cfg.getPassword());
			}
				
			cfg.setUseRowLimit(group.getInt("persist.userowlimit", 0));
			cfg.setValidateSql(group.getProperty("persist.validatesql"));
			cfg.setAutocommit(group.getBoolean("persist.autocommit", "T"));
			
			cfg.setMaxPoolSize(group.getInt("persist.maxpoolsize", 0));
			
			cfg.setSchemaName(group.getProperty("persist.schemaname"));
			cfg.setCharSetDb(group.getProperty("persist.charset_db"));
			cfg.setCharSetOut(group.getProperty("persist.charset_out"));
			
			cfg.enableMonitor = group.getBoolean("persist.monitor", "F");
			cfg.enableCache = false;
			// The config's own query timeout is the default, so an absent key keeps it.
			cfg.queryTimeoutSec = group.getInt("persist.query_timeout", cfg.queryTimeoutSec);
			this.metaDatabase = cfg;
		}
		
		return bChanged;
	}
	
	
	private boolean loadNosqlDatabases(ApplPropertyGroup group) throws GenericException {
		if (group == null)
			return false;
		
		List<ApplPropertyGroup> sublist = group.getSubProperties();
		boolean bChanged = false; ;
		int count = sublist.size();
		
		// Each NOSQLDB sub group gives one config named by its own "name" key. The user id is
		// stored without the {ENC} decryption the other loaders do.
		for (int i = 0; i < count; i++) {
			ApplPropertyGroup item = sublist.get(i);
			DatabaseConfig cfg = new DatabaseConfig();
			
			LOG.info(">> loading nosql database configuration : {}", item.getProperty("name"));
			
			String dbType = item.getProperty("databasetype");
			cfg.setDataBaseType(dbType);
			cfg.setName(item.getProperty("name"));
		
			String userName = item.getProperty("userid");
			String password = item.getProperty("password");
			cfg.setUserId(userName);
			cfg.setPassword(password);
			if (password != null && !password.startsWith("{ENC}")) {
				bChanged = true;
				item.setProperty("password", cfg.getPassword());
			}

			cfg.setHostname(item.getProperty("hostname"));

			// loadFromGroup runs after the explicit setters above and gets the whole sub group.
			cfg.loadFromGroup(item);
		
			nosqlDatabases.add(cfg);
		}
		
		return bChanged;
	}
	
	
	public String getApplicationProperty(String key, String name) {
		// Returns null when the section or key is missing, and also when the key is present with a
		// null value.
		if (sections.containsKey(key)) {			
			Map<String, String> map = sections.get(key);
			if (map.containsKey(name))
				return map.get(name);
		}
		return null;
	}
	
	public String getValue(String key, String name) {
		return getApplicationProperty(key, name);
	}
	
	public void setWebProtection(boolean enabled) {
		setValue("security", "web_protection", enabled ? "true" : "false");
	}
	
	public void setValue(String key, String name, String value) {
		// A missing section is created on demand, so writing to "security" works before the file
		// has such a section.
		if (!sections.containsKey(key)) {
			sections.put(key, new HashMap< String, String>());
		}
		Map<String, String> map = sections.get(key);
		map.put(name, value);
	}
	
	/**
	 * Sets a setting and its line of config/quatalor.properties (written by saveConfig): a key of a
	 * top level section (META_DATABASE, EMAIL, ...) or of a sub section of APPLICATION.
	 */
	public void setApplicationProperty(String key, String name, String value) throws GenericException {
		// A top-level group name sets only the file group. An APPLICATION sub section also updates
		// the lower-cased sections entry, so getValue sees the new value at once. Nothing reaches
		// disk until saveConfig.
		ApplPropertyGroup group = properties.getPropertyGroup(key);
		if (group == null) {
			ApplPropertyGroup applications = properties.getPropertyGroup("APPLICATION");
			group = applications == null ? null : applications.getPropertyGroup(key);
			if (group == null)
				throw new GenericException("no section " + key + " in the settings");
			setValue(key.toLowerCase(), name, value);
		}
		group.setProperty(name, value);
	}

	public void saveConfig(boolean bClean) throws GenericException {
		String fileName = server.paths.getConfigPath();
		// bClean is passed through unchanged to updateConfig.
		properties.updateConfig(fileName, bClean);
	}
	
	
	public List<ApplProperty> getParameters(){
		return properties.getParameters();
	}


}
