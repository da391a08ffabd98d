/*
 * Bootstraps and holds the process-wide server state as a lazily created singleton. Startup reads
 * config/quatalor.properties and sys_config.json into an Environment2. It then loads locale
 * messages and fonts, extends the class path, builds the IGCBASE connection pool, reads the schema
 * version and applies ordered database patches. The entry points initServer, startup,
 * InitServletEnvironment and exportMeta chain these steps in different orders, but each one fills
 * environment before any method that reads database configs or sections. The parsed license.dat
 * content lands in licenseProps, which checkLicense and checkClientAccess test against expiry,
 * usage counts, host addresses and MAC addresses. Static maps cache system config, dictionary text
 * and content names, shared by every caller.
 */
package com.quatalor.rpc;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.quatalor.authorization.ConfigManager;
import com.quatalor.authorization.Environment2;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.SsoModule;
import com.quatalor.authorization.UserSession;
import com.quatalor.bpmn.BpmnHelper;
import com.quatalor.db.pool.ConnectionManager;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.db.pool.DatabaseConfig;
import com.quatalor.dbmeta.ScheduleService;
import com.quatalor.exceptions.GenericException;
import com.quatalor.extension.PluginLoader;
import com.quatalor.h2.H2Loader;
import com.quatalor.igc.meta.AccessEntry;
import com.quatalor.igc.meta.CachedNode;
import com.quatalor.igc.meta.Handler;
import com.quatalor.igc.meta.MailServerConfig;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.meta.SystemConfigItem;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.igc.meta.ConfigItem;
import com.quatalor.model.DictionaryModel;
import com.quatalor.model.ParameterHolder;
import com.quatalor.model.SystemConfigModel;
import com.quatalor.dbpatch.DbPatch362;
import com.quatalor.dbpatch.DbPatch363;
import com.quatalor.dbpatch.DbPatch364;
import com.quatalor.dbpatch.DbPatch365;
import com.quatalor.dbpatch.DbPatch366;
import com.quatalor.dbpatch.DbPatch367;
import com.quatalor.dbpatch.DbPatch411;
import com.quatalor.dbpatch.DbPatch412;
import com.quatalor.dbpatch.DbPatch413;
import com.quatalor.dbpatch.DbPatch422;
import com.quatalor.dbpatch.DbPatch423;
import com.quatalor.dbpatch.DbPatch424;
import com.quatalor.dbpatch.DbPatch43;
import com.quatalor.dbpatch.DbPatch432;
import com.quatalor.dbpatch.DbPatch433;
import com.quatalor.dbpatch.DbPatch434;
import com.quatalor.dbpatch.DbPatch435;
import com.quatalor.dbpatch.DbPatch436;
import com.quatalor.dbpatch.DbPatch437;
import com.quatalor.dbpatch.DbPatch438;
import com.quatalor.dbpatch.DbPatch439;
import com.quatalor.dbpatch.DbPatch451;
import com.quatalor.dbpatch.DbPatch502;
import com.quatalor.dbpatch.DbPatchExtraA;
import com.quatalor.dbpatch.DbPatchExtraB;
import com.quatalor.dbpatch.PatchVersionControl;
import com.quatalor.dbpatch.ReportStyleUpdate;
import com.quatalor.plugin.PluginClassLoader2;
import com.quatalor.utility.ApplProperties;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.DelimitedTokenizer;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.HttpBridge;
import com.quatalor.utility.JsonUtil;
import com.quatalor.utility.OSUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sql.DataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.ooxml.POIXMLDocument;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.xerces.impl.dv.util.Base64;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class igcServer {
	private final static Logger log = LoggerFactory.getLogger(igcServer.class);

	// globally caching some mapper
	public static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Replaced by the EDITION_INFO value whenever a license string is parsed into licenseProps.
	 */
	public String editionInfo = "L1";

	public final Map<String, UserSession> sessions;
	public final Map<String, UserSession> userSessions;
	public final Map<String, Integer> sessionCounts;
	public ConnectionManager connectionManager;
	static public final Map<String, Handler> handlers = new HashMap<String, Handler>();
	protected final static Map<String, MetadataObject> contentCache = new HashMap<String, MetadataObject>();
	public final static Map<String, Boolean> featureFlags = new HashMap<String, Boolean>();
	/**
	 * Keyed by database name; each value maps a config item name to its item. Filled lazily by
	 * loadSystemConfigMap, which hands callers copies rather than these maps.
	 */
	public final static Map<String, Map<String, SystemConfigItem>> systemConfigs = new HashMap<String, Map<String, SystemConfigItem>>();
	protected final static Map<String, String> localeCache = new HashMap<String, String>();
	/**
	 * Keyed by database name; each inner map holds "dictionaryName:key" to display text. Filled by
	 * loadDictionaries and emptied by clearDictionaries.
	 */
	private final static Map<String, Map<String, String>> dictionaries = new HashMap<String, Map<String, String>>();
	public final static String unauthorizedMessage = "Security error! You are not authorized for the request!";
	/**
	 * Set by checkSchemaVersion from the VERSION row of igcserver, parsed through
	 * PatchVersionControl.parseVersion.
	 */
	public float schemaVersion;
	/**
	 * Static, so every instance sees the ProductVersion value that applyPatches reads from
	 * igcserver; it stays empty until that method finds the row.
	 */
	public static String version = "";

	public String webSecurityPort = "";
	/**
	 * Holds the key=value pairs decoded from the license. initServer, InitServletEnvironment and
	 * loadConfig fill it; checkLicense and checkClientAccess read from it.
	 */
	public Properties licenseProps;
	/** the id of the licence read (none without a licence) */
	public String licenseId;
	/**
	 * Starts with no URLs and delegates to this class's loader, so anything it loads resolves
	 * shared classes from the server's own class path first.
	 */
	public static final PluginClassLoader2 pluginLoader = new PluginClassLoader2(new URL[0],
			igcServer.class.getClassLoader());
	public Environment2 environment;
	/**
	 * Per-day list of client addresses seen by checkLicense. It is cleared when the calendar day
	 * differs from the day stored in lastAccessHost.
	 */
	public final List<AccessEntry> accessLog;
	public boolean httpMode = true;
	/**
	 * Language code to message id to entry. loadLocaleFile merges into it, so several files for
	 * one language share a map and later ids overwrite earlier ones.
	 */
	public final Map<String, Map<Integer, LocaleEntry>> localeMessages;
	/**
	 * Captured once, when the class loads, from the JVM default time zone; later changes to the
	 * default are not reflected.
	 */
	public final static String timeZoneId = Calendar.getInstance().getTimeZone().getID();
	public static String dateFormat = "yyyy-MM-dd HH:mm:ss";
	public String instanceId;
	public String defaultLocale;
	/** the tenant of the answers to requests that name none */
	public String defaultMts = "ROOT";
	public final ConfigManager paths;
	public final static String BASE_DB_KEY = "IGCBASE";
	private SystemConfigModel systemConfig;
	/**
	 * Content iuid to its resolved display name, filled by resolveContentPath. Entries are never
	 * removed, so a renamed content keeps its cached name until restart.
	 */
	public static final Map<String, CachedNode> contentInfoCache = new HashMap<String, CachedNode>();
	String serverName;
	
	public SystemConfigModel getSystemConfig() {
		return systemConfig;
	}

	/**
	 * Inner (non-static) class, so each entry is tied to an igcServer instance. The message key
	 * string is converted to an int id, which keys the per-language map.
	 */
	public class LocaleEntry {
		public int id;
		public String text;

		public LocaleEntry(String key, String text) {
			this.id = CommonUtil.toInt(key);
			this.text = text;
		}
	}

	/**
	 * Private so that getInstance is the only way to obtain the server; the per-instance session
	 * and log collections start empty here.
	 */
	private igcServer() {
		this.sessions = new HashMap<>();
		this.userSessions = new HashMap<String, UserSession>();
		this.accessLog = new ArrayList<AccessEntry>();
		this.localeMessages = new HashMap<String, Map<Integer, LocaleEntry>>();
		this.sessionCounts = new HashMap<>();
		paths = ConfigManager.getInstance();
	}
	
	private static igcServer instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call. The
	 * null check is not synchronized.
	 */
	public static igcServer getInstance() {
		if (instance == null) {
			// if there is no instance available... create new Singleton
			// object.
			instance = new igcServer();
		}
		// otherwise use a active one
		return instance;
	}

	/**
	 * Lowers the count of in-flight requests; synchronized so that concurrent decrements do not
	 * lose updates to activeRequests.
	 */
	public synchronized void releaseRequest() {
		activeRequests--;
	}

	int activeRequests = 0;
	int maxRequests = 100;
	public String unusedRef = null;
	private String APP_HOME = "";
	public String jdkHome = null;	
    public String classPath = "";

	public String getAppHome() {
		return APP_HOME;
	}

	/**
	 * Keeps ConfigManager in step with this field, because folder paths such as temp, work and
	 * export are derived from the home it holds.
	 */
	public void setAppHome(String appHome) {
		this.APP_HOME = appHome;
		paths.setAppHome(appHome);
	}

	public String currentTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Reads the properties file and license presence, builds environment, applies sys_config.json
	 * through loadConfig, then loads locales and the password rule. Any failure is logged and
	 * rethrown wrapped in GenericException.
	 */
	public void loadEnvironment(boolean fromServlet) throws GenericException {
		log.info("Start get environment file {}", fromServlet ? "(servlet)" : "(app)");

		try {
			String app_home = this.APP_HOME;
			// The rest of the method builds paths by plain concatenation, so a trailing slash is
			// added first; "/opt/app" becomes "/opt/app/".
			if (app_home.endsWith("/") == false)
				app_home += "/";

			RpcBootstrap.init(app_home);

			File f;

			// Prefers config/quatalor.properties and falls back to the .template copy; xmlExist
			// records which file was used and is passed on to Environment2.
			String fileFullPath = app_home + "config/quatalor.properties";

			log.info("Getting License config file");
			f = new File(fileFullPath);
			boolean xmlExist = true;
			if (f.exists() == false) {
				xmlExist = false;
				f = new File(app_home + "config/quatalor.properties.template");
			}
			if (f.exists() == false) {
				throw new GenericException(fileFullPath + " not found !");
			}

			log.info("Getting License data file");

			// license.dat only has to exist at this point; its content is decoded later by
			// readLicenseFile or replaced by loadConfig.
			fileFullPath = app_home + "license.dat";

			File ls;
			ls = new File(fileFullPath);

			if (ls.exists() == false) {
				throw new GenericException(fileFullPath + " not found!");
			}

			log.info("Load XML config file");

			ApplProperties properties = OSUtil.readProperties(f);
			environment = new Environment2(this, properties, xmlExist);
			paths.setEnvironment(environment);
			// Needs environment set just above, since loadConfig writes its settings into the
			// environment sections.
			loadConfig();

			// if not server service start mode
			if (fromServlet == false) {
				String libLoc = app_home + "userlib/classes/";
				String separator = OSUtil.isWindows() ? ";" : ":";
				if (jdkHome != null && !jdkHome.isEmpty()) {
					libLoc += separator + jdkHome + "/lib/tools.jar";
					igcServer.addToSystemClassLoader(libLoc);
				}
				String key = "java.class.path";
				// Example on Linux: libLoc "/opt/app/userlib/classes/" and an existing path
				// "x.jar" give "/opt/app/userlib/classes/:x.jar".
				String newNewPath = libLoc + separator + System.getProperties().getProperty(key);
				log.info(newNewPath);
				System.setProperty(key, newNewPath);
			}

			loadLocales(app_home);
			// Reads password_rule from the security section, which loadConfig has just filled from
			// the model. Missing section, missing key, or an empty value all fall back to the
			// built-in pattern below.
			String passwordRule = environment.sections.containsKey("security") ? environment.sections.get("security").containsKey("password_rule") ? environment.sections.get("security").get("password_rule") : null : null;
			if (passwordRule == null || passwordRule != null && passwordRule.isEmpty())
				passwordRule = "^.{6,}$ "; // check any 6 supporting utf
			UserSession.setPasswordRule(passwordRule);
		} catch (Exception e) {
			log.error("Error while reading locale file {}", e.getMessage(), e);
			throw new GenericException(e);
		}
	}

	/**
	 * Reads config/locale.json, whose "data" array lists objects with "lang" and "file". Each
	 * file, resolved under config/, is merged into localeMessages for its language. A missing
	 * locale.json is logged and loading is skipped.
	 */
	private void loadLocales(String app_home) throws GenericException {
		// loading locales
		String filepath = app_home + "config/locale.json";
		File fxml = new File(filepath);
		if (!fxml.exists()) {
			log.error("{} not found !", filepath);
			return;
		}
		String localeLang = null;
		JSONObject localeObj;
		localeObj = JsonUtil.readJson(fxml);
		JSONArray languages = localeObj.getJSONArray("data");
		int locales = languages.size();
		for (int i = 0; i < locales; i++) {
			localeLang = languages.getJSONObject(i).getString("lang");
			String localeFile = languages.getJSONObject(i).getString("file");
			loadLocaleFile(app_home + "config/" + localeFile, localeLang);
		}

	}

	/**
	 * Reuses the existing map for the language if one exists. A missing file is only logged, but
	 * JSON read errors are logged and rethrown to the caller.
	 */
	public void loadLocaleFile(String filepath, String localeLang) throws GenericException {
		try {
			File fxml = new File(filepath);
			if (!fxml.exists()) {
				log.error("{} not found !", filepath);
				return;
			}
			JSONObject msgObj = null;
			Map<Integer, LocaleEntry> locale = null;
			if (localeMessages.containsKey(localeLang)) {
				locale = localeMessages.get(localeLang);
			} else {
				locale = new HashMap<Integer, LocaleEntry>();
				localeMessages.put(localeLang, locale);
			}
			msgObj = JsonUtil.readJson(fxml);
			Iterator<?> keys = msgObj.keys();
			while (keys.hasNext()) {
				// Keys are converted to ints by CommonUtil.toInt, so two keys that convert to the
				// same int collide and the later entry replaces the earlier one.
				String key = keys.next().toString();
				String text = msgObj.getString(key);
				LocaleEntry le = new LocaleEntry(key, text);
				locale.put(le.id, le);
			}
		} catch (Exception e) {
			log.error("Error while reading locale file {}", e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * This function will initialize database connection. If there is any
	 * request to init the database with new configuration just need to call
	 * this function.
	 * 
	 * @throws GenericException
	 */
	public void initDatabases(boolean checkSchema) throws GenericException {
		// Builds a fresh ConnectionManager and registers a pool for each config named IGCBASE,
		// compared ignoring case. It optionally checks the schema, then reapplies pool settings.
		DatabaseConfig conf = null;

		// Every entry point must call loadEnvironment before this, because it reads environment.
		if (environment.getDatabaseConfigs().isEmpty())
		{
			throw new GenericException("ERROR:  There is no database available!!!! check your config.igc");
		}

		this.connectionManager = ConnectionManager.create(this);

		int n_schemas = environment.getDatabaseConfigs().size();
		for (int i = 0; i < n_schemas; i++) {
			DatabaseConfig candidate = environment.getDatabaseConfigs().get(i);
			// If several configs match, each registers a pool and conf ends up as the last match,
			// which is the one the schema check uses.
			if (candidate.getName().equalsIgnoreCase("IGCBASE")) {
				conf = candidate;
				this.registerBasePool(candidate);
			}
		}
		if (conf == null) {
			throw new GenericException(
					"ERROR:   There is no database connection with IGCMETA (META TABLE)!!!!! check your config.igc.");
		}
		if (checkSchema)
			checkSchemaVersion(conf);

		// Pushes validation, timeout and cache settings from the configs onto the already created
		// pools.
		updateDbConfig(environment.getDatabaseConfigs());
	}

	/**
	 * Registers the JDBC driver, creates the pool and then copies tuning values from the config
	 * onto the ConnectionPool object.
	 */
	private void registerBasePool(DatabaseConfig conf) {
		connectionManager.registerDriver(conf.getJdbcDriver(), conf.getName(),
				ConnectionManager.toDbType(conf.getDataBaseType()));
		String key = conf.getName();
		HashMap<String, String> params = new HashMap<String, String>();
		// The key is a regex-escaped ${app_home} placeholder, handed to createPool with the home
		// directory, always ending in a slash, as its value.
		params.put("\\$\\{app_home\\}", APP_HOME.endsWith("/") ? APP_HOME : APP_HOME + "/");
		connectionManager.createPool(conf.isJndi, conf.dbPath, key, conf.getJdbcDriver(), conf.getJdbcUrl(),
				conf.getUserId(), conf.getPlainPassword(), conf.getMaxPoolSize(), conf.getMaxWaitMills(), true, conf.enableMonitor,
				params);

		ConnectionPool cp = connectionManager.getPool(key);
		if (cp != null) {
			// A negative or zero retry count becomes 0.
			int retry = conf.getRetryCount();
			if (retry > 0)
				cp.retryCount = retry;
			else
				cp.retryCount = 0;
			String sdbType = conf.getDataBaseType();
			// Accepts the database type either as a number or as a name. "3" is used directly; a
			// name makes toInt yield -1, so the name is mapped through ConnectionManager.toDbType.
			int dbType = CommonUtil.toInt(sdbType);
			if (dbType == -1)
				dbType = ConnectionManager.toDbType(sdbType);
			cp.dbType = dbType;
			String valquery = conf.getValidateSql();
			cp.validationQuery = valquery == null ? "" : valquery;
			cp.initSql = conf.getInitSql();
			cp.schemaName = conf.getSchemaName();
			cp.catalogName = conf.getCatalogName();
			cp.abandoned = conf.enableCache;
			cp.abandonedTimeout = conf.cacheRule;
			cp.minEvictIdle = conf.cacheInterval;
			cp.queryTimeout = conf.queryTimeoutSec;
			cp.validationTimeout = conf.scheduleQueryTimeoutSec;
			cp.setJndi(conf.isJndi);
			cp.setDbPath(conf.dbPath);
		}
	}

	/**
	 * Run after the pools exist. When the bpmn section enables it, the BPMN engine is registered.
	 * igcelog rows still at pstatus 0 are set to 5 with the current time, then pending scheduled
	 * jobs are reloaded.
	 */
	public void loadServerInit() {
		Connection conn = null;
		if (environment.getValue("bpmn", "enabled") != null
				&& environment.getValue("bpmn", "enabled").equalsIgnoreCase("true"))
			BpmnHelper.registerEngine();
		try {
			conn = connectionManager.getConnection("IGCBASE");
			// Rows left at status 0 by the previous run are marked 5 before ScheduleService
			// reloads jobs.
			String sql = "UPDATE igcelog SET pstatus=5, mdate=? WHERE pstatus=0";
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setLong(1, CommonUtil.now());
				ps.executeUpdate();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			ScheduleService.reloadPendingJobs(this);
		} catch (Exception e) {
			log.error("error on load server init", e);
		} finally {
			// Runs even when getConnection failed, in which case conn is still null when it is
			// passed back.
			connectionManager.releaseConnection("IGCBASE", conn, 2);
			conn = null;
		}

	}

	/**
	 * Derives APP_HOME when it is unset, loads the environment, logs library and font details,
	 * opens the IGCBASE pool with a test connection and reads the schema version.
	 */
	public void initialize(boolean startLogger) throws GenericException {
		try {
			if (this.APP_HOME == null || this.APP_HOME != null && this.APP_HOME.isEmpty())
			{
				// When the working directory is a bin folder, its parent becomes the home:
				// "/opt/app/bin" gives "/opt/app/", while "/opt/app" gives "/opt/app/".
				String file = CommonUtil.normalizePath(new File(".").getCanonicalPath());
				if (file.substring(file.lastIndexOf('/')).equals("/bin"))
					this.APP_HOME = file.substring(0, file.lastIndexOf('/')) + "/";
				else
					this.APP_HOME = file + "/";
			}

			if (this.APP_HOME == null || this.APP_HOME != null && this.APP_HOME.isEmpty()) {
				throw new GenericException(
						"Required parameter is missing. Need to specifiy java option -Dapproot={your app path}");
			}

			// The flag is passed on as loadEnvironment's fromServlet argument, so false prepends
			// userlib/classes to the class path.
			loadEnvironment(startLogger);

			log.info("_____________________________________________________________________");
			log.info("      __       ___      ___    _______   ___        __     ___  ___  ");
			log.info("     /\\\"\"\\     |\"  \\    /\"  |  |   __ \"\\ |\"  |      |\" \\   |\"  \\/\"  | ");
			log.info("    /    \\     \\   \\  //   |  (. |__) :)||  |      ||  |   \\   \\  /  ");
			log.info("   /' /\\  \\    /\\\\  \\/.    |  |:  ____/ |:  |      |:  |    \\\\  \\/   ");
			log.info("  //  __'  \\  |: \\.        |  (|  /      \\  |___   |.  |    /\\.  \\   ");
			log.info(" /   /  \\\\  \\ |.  \\    /:  | /|__/ \\    ( \\_|:  \\  /\\  |\\  /  \\   \\  ");
			log.info("(___/    \\___)|___|\\__/|___|(_______)    \\_______)(__\\_|_)|___/\\___| ");
			log.info("");
			log.info("                                                   49 4E 47 45 43 45 50 ");
			log.info("Copyright(C) 2008 vendorbi.example, All rights reserved (admin@vendorbi.example)   ");
			log.info("");
			log.info("Initialize server starts at............ {}", currentTimestamp());
			log.info("  - Opening web security port with {}", webSecurityPort);
			log.info("---------------- POI Class Library Checking ----------------");
			// Logs where each of the three POI jars was loaded from, then registers the .ttf fonts
			// under the font folder.
			igcServer.logPoiLocations();
			loadFonts();
			log.info("------------------------------------------------------------");
			// initialize database connections
			if (environment.getDatabaseConfigs().isEmpty())
			{
				throw new GenericException("ERROR:  There is no database available!!!! check your config.igc");
			}
			DatabaseConfig conf = null, conf2 = null;

			connectionManager = ConnectionManager.create(this);

			int n_schemas = environment.getDatabaseConfigs().size();
			for (int i = 0; i < n_schemas; i++) {
				conf = environment.getDatabaseConfigs().get(i);
				if (conf.getName().equalsIgnoreCase("IGCBASE")) {
					conf2 = conf;
					String dbkey = conf.getName();
					connectionManager.registerDriver(conf.getJdbcDriver(), dbkey,
							ConnectionManager.toDbType(conf.getDataBaseType()));
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("\\$\\{app_home\\}", APP_HOME.endsWith("/") ? APP_HOME : APP_HOME + "/");
					connectionManager.createPool(conf.isJndi, conf.dbPath, conf.getName(),
							conf.getJdbcDriver(), conf.getJdbcUrl(), conf.getUserId(), conf.getPlainPassword(),
							conf.getMaxPoolSize(), conf.getMaxWaitMills(), true, conf.enableMonitor,
							params);

					// Takes and releases one connection straight away so a bad URL or credentials
					// fail here, at startup, rather than on the first request.
					Connection conn = connectionManager.getConnection(conf.getName());
					connectionManager.releaseConnection(conf.getName(), conn, 1);

				}
			}
			if (conf2 == null) {
				throw new GenericException(
						"ERROR:   There is no database connection with IGCMETA (META TABLE)!!!!! check your config.igc.");
			}
			// Only the last IGCBASE match found in the loop is checked.
			checkSchemaVersion(conf2);
		} catch (Exception e) {
			log.error("Error on GetEnvValue", e);
			throw new GenericException(e);
		}
	}

	/**
	 * Reads the meta table list and the schema version stored in the base
	 * database.
	 * 
	 * @param dconf
	 */
	public void checkSchemaVersion(DatabaseConfig dconf)
			throws GenericException {
		Connection conn = null;
		ResultSet meta_rs = null;
		PreparedStatement stmt = null;
		String dbval;

		ArrayList<String> tbls = new ArrayList<String>();
		try {
			conn = connectionManager.getConnection(BASE_DB_KEY);

			// database meta data retrieval
			DatabaseMetaData dbmd = conn.getMetaData();
			String[] types = { "TABLE" };

			// TABLE_CAT String => table catalog (may be null)
			// TABLE_SCHEM String => table schema (may be null)
			// TABLE_NAME String => table name
			meta_rs = dbmd.getTables(null, dconf.getUserId().toUpperCase(), "%",
					types);

			while (meta_rs.next()) {
				String tblname = meta_rs.getString("TABLE_NAME");
				tbls.add(tblname.toUpperCase());
			}
			meta_rs.close();
			meta_rs = null;
			String sql = "SELECT pname, content FROM igcserver WHERE pname=?";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, "VERSION");

			meta_rs = stmt.executeQuery();
			if (meta_rs.next()) {
				dbval = meta_rs.getString(2);
				// Parsed by PatchVersionControl so that the stored string and the patch thresholds
				// use the same number scale.
				this.schemaVersion = (float) PatchVersionControl
						.parseVersion(dbval);
				log.info("Database loaded with schema version : {}", dbval);
			} else {
				throw new GenericException(
						"No information about vendorbi database schema versioning");
			}

			meta_rs.close();
			meta_rs = null;
			stmt.close();
			stmt = null;

		} catch (Exception e) {
			log.error("Error while check the meta data tables {}",
					e.getMessage(), e);
			throw new GenericException(e);
		} finally {
			// The statement is closed again here because an exception may leave it open; the
			// connection is released with mode 1 either way.
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				throw new GenericException(e);
			}
			stmt = null;
			connectionManager.releaseConnection(BASE_DB_KEY, conn, 1);
			conn = null;
		}
	}

	/**
	 * Looks for basevalue in the table list ignoring case and logs errors when it is not found.
	 */
	private boolean checkBaseTable(ArrayList<String> tbls, Connection conn,
			String basevalue) {
		boolean found = false;
		int len = tbls.size();
		for (int i = 0; i < len; i++) {
			if (tbls.get(i).equalsIgnoreCase(basevalue.toLowerCase())) {
				found = true;
				break;
			}
		}

		if (found == false) {
			try {
				log.error(
						"##### Critial Error ##### : Base Table not exist on server {}",
						basevalue);
			} catch (Exception e) {
				log.error("ERROR: Create table :{}: {}", basevalue, e.getMessage(), e);
				return false;
			}
			log.error("INSTALL ERROR: NO IGCMETA table is created : {}", basevalue);
			return false;
		}
		return false;
	}

	/**
	 * Adds a file to the system class loader by calling URLClassLoader.addURL through reflection.
	 * The cast works only where the system loader is a URLClassLoader, as on Java 8; otherwise a
	 * ClassCastException reaches the caller. A path that does not exist is ignored.
	 */
	public static void addToSystemClassLoader(String file) throws MalformedURLException, NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		File javaFile = new File(file);
		if (javaFile.exists()) {
			URL url;
			url = javaFile.toURL();
			URLClassLoader loader = (URLClassLoader) ClassLoader.getSystemClassLoader();
			Method method = URLClassLoader.class.getDeclaredMethod("addURL",
					new Class[] { URL.class });
			// addURL is protected, so it has to be made accessible before it can be invoked from
			// outside the loader.
			method.setAccessible(true);
			method.invoke(loader, new Object[] { url });
		}
	}
	
	/**
	 * Servlet start path: the environment is loaded without touching the class path, a connection
	 * manager is created and the license is parsed. If plugins are enabled, an internal session is
	 * built and the plugins are started under it.
	 */
	public void InitServletEnvironment() throws GenericException {
		loadEnvironment(true);
		connectionManager = ConnectionManager.create(this);
		String info = readLicenseFile();
		if (info != null) {
			this.licenseProps = new Properties();
			// The decoded license is "KEY=value|KEY=value|"; tokens without "=" are dropped, and
			// EDITION_INFO also sets editionInfo.
			StringTokenizer st = new StringTokenizer(info, "|");
			while (st.hasMoreTokens()) {
				String prop = st.nextToken();
				if (prop != null && prop.isEmpty() == false) {
					int apos = prop.indexOf("=");
					if (apos > -1) {
						String key = prop.substring(0, apos);
						String value = prop.substring(apos + 1);
						if ("EDITION_INFO".equals(key)) {
							this.editionInfo = value;
						}
						this.licenseProps.put(key, value);
					}
				}
			}
			if (PluginLoader.isEnabled(this)) {
				PluginLoader.load(environment, this, "quatalor");
				// Plugins are started under a synthetic session whose user and internal ids are
				// the same random lower-case GUID. It is registered in userSessions under that
				// GUID so that later lookups can find it.
				ActionRequest arequest = new ActionRequest("", null);
				arequest.protocol = 0;
				UserSession service = new UserSession(this, null, "", arequest, null, false);
				String rguid = CommonUtil.newGuid().toLowerCase();
				service.internalId = rguid;
				service.userId = rguid;
				service.loginDate = new Date();
				service.initialize();
				service.setSessionKey("0122483f-0155fb46");
				// Marks this internal session as multi-tenant before it is handed to
				// RequestHandler.
				service.mtsMode = true;
				this.userSessions.put(rguid.toLowerCase(), service);
				arequest = new ActionRequest("", null);
				arequest.protocol = 0;
				RequestHandler bgseg = new RequestHandler(this, service, rguid, arequest, false, false, service.httpSession, false);
				PluginLoader.start(bgseg, service);
			}
		}
		else {
			licenseProps = null;
		}
	}

	/**
	 * Application start path: the environment is loaded, the connection manager is reset,
	 * databases are initialised (the flag decides whether the schema is checked), pool settings
	 * are reapplied and the startup database work runs.
	 */
	public void startup(boolean startLogger) throws GenericException {

		loadEnvironment(false);

		connectionManager = ConnectionManager.create(this);
		connectionManager.reset();
		initDatabases(startLogger);
		updateDbConfig(environment.getDatabaseConfigs());
		loadServerInit();

	}

	/**
	 * Copies tuning values onto existing pools. Only the pool named exactly IGCBASE is touched,
	 * compared with case, unlike the case-insensitive lookup in initDatabases.
	 */
	public void updateDbConfig(List<DatabaseConfig> configs) {
		int iconf, n_schemas = configs.size();
		for (iconf = 0; iconf < n_schemas; iconf++) {
			String dbname = configs.get(iconf).getName();
			if (dbname != null) {
				ConnectionPool cp = connectionManager.getPool(dbname);
				if (cp != null && dbname.equals(BASE_DB_KEY)) {
					// The type must be numeric here. A non-numeric type gives NaN and the whole
					// entry is skipped, so none of the settings below are applied to that pool.
					double dt = CommonUtil.toDouble(configs.get(iconf)
							.getDataBaseType());
					if (Double.isNaN(dt) == false) {
						cp.dbType = (int) dt;
					} else
						continue;
					String t = configs.get(iconf).getValidateSql();
					if (t != null)
						cp.validationQuery = t;
					else
						cp.validationQuery = "";
					// getRetryCount is guarded, so any exception from it leaves the pool with 0
					// retries.
					try {
						cp.retryCount = configs.get(iconf).getRetryCount();
					} catch (Exception e) {
						cp.retryCount = 0;
					}
					cp.schemaName = configs.get(iconf).getSchemaName();
					cp.catalogName = configs.get(iconf).getCatalogName();
					cp.initSql = configs.get(iconf).getInitSql();
					cp.abandoned = configs.get(iconf).enableCache;
					cp.abandonedTimeout = configs.get(iconf).cacheRule;
					cp.minEvictIdle = configs.get(iconf).cacheInterval;
					cp.queryTimeout = configs.get(iconf).queryTimeoutSec;
					cp.validationTimeout = configs.get(iconf).scheduleQueryTimeoutSec;
					cp.setJndi(configs.get(iconf).isJndi);
					cp.setDbPath(configs.get(iconf).dbPath);
					log.info("***** change db configuration {} : ({})", dbname, cp.validationQuery);
		
				}
			}

		}
	}

	/**
	 * Registers every readable .ttf file directly inside APP_HOME/font with AWT. The result holds
	 * one line per font, so PDF and image output can use them by family name. Subfolders and other
	 * extensions, including upper-case .TTF, are ignored.
	 */
	public String loadFonts() {
		String fdir = APP_HOME + "/font";
		String res = "";
		log.info(">> loading font : ");
		File fdirf = new File(fdir);
		if (fdirf != null && fdirf.canRead()) {
			List<String> fontFiles = new ArrayList<String>();
			File[] files = fdirf.listFiles();
			for (File ff : files) {
				if (ff.isDirectory() == false) {
					if (ff.canRead() == false)
						continue;
					String ffname = ff.getName();
					if (ffname.endsWith(".ttf") == false)
						continue;
					fontFiles.add(ffname);
				}
			}
			int n = fontFiles.size();
			for (int i = 0; i < n; i++)
				res += registerFont(fdir, fontFiles.get(i)) + "\n";
		}
		log.info(">> end of loading font : ");
		return res;
	}

	/**
	 * Returns "file : family : name : fontName" on success, or an empty string after a failure, so
	 * one bad font does not stop the others from loading.
	 */
	private String registerFont(String dir, String f) {
		String res = "";
		try {
			File fontFile = new File(dir + "/" + f);
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Font font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
			ge.registerFont(font);
			res = f + " : " + font.getFamily() + " : " + font.getName() + " : " + font.getFontName();
			log.info(res);
		} catch (Exception e) {
			log.error("Error while register font : {}", f, e);
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Applies schema patches in ascending version order on one IGCBASE connection. Each step runs
	 * only when its checkVersion result is above zero. Failures in earlier steps are logged and
	 * later steps still run. From DbPatch435 on, most failures are rethrown and stop the remaining
	 * steps; the connection is still released.
	 */
	public void applyPatches() throws GenericException {
		String dbkey = BASE_DB_KEY;
		ConnectionPool cp = connectionManager.getPool(dbkey);
		Connection conn = connectionManager.getConnection(dbkey);
		try {

		PatchVersionControl pv = new PatchVersionControl(this);
		try {
			// Each check passes a from and to version, here both 3.6; a positive result means the
			// stored version still needs this step.
			if (pv.checkVersion(conn, 3.6, 3.6)>0) {
				log.info("** Apply patch for 3.6.0 version control.");
				pv.applyVersion(conn, 3.6);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch362 fdb = new DbPatch362(this);
			if (fdb.checkVersion(conn, 3.62, 3.62) > 0) {
				fdb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch363 fdb = new DbPatch363(this);
			if (fdb.checkVersion(conn, 3.63, 3.63) > 0) {
				fdb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}

		try {
			DbPatch364 fdb = new DbPatch364(this);
			if (fdb.checkVersion(conn, 3.64, 3.64) > 0) {
				fdb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch365 fdb = new DbPatch365(this);
			if (fdb.checkVersion(conn, 3.65, 3.65) > 0) {
				fdb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}

		try {
			DbPatch366 fdb = new DbPatch366(this);
			if (fdb.checkVersion(conn, 3.66, 3.66) > 0) {
				fdb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch367 fdb = new DbPatch367(this);
			if (fdb.checkVersion(conn, 3.67, 3.67) > 0) {
				fdb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			if (pv.checkVersion(conn, 4.01, 4.01)>0) {
				log.info("** Apply patch for 4.0.1 version control.");
				pv.applyVersion(conn, 4.01);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch411 fpb = new DbPatch411(this);
			if (fpb.checkVersion(conn, 4.11, 4.11) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}

		try {
			DbPatch412 fpb = new DbPatch412(this);
			if (fpb.checkVersion(conn, 4.12, 4.12) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch413 fpb = new DbPatch413(this);
			if (fpb.checkVersion(conn, 4.13, 4.13) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			if (pv.checkVersion(conn, 4.2, 4.2)>0) {
				log.info("** Apply patch for 4.2.0 version control.");
				pv.applyVersion(conn, 4.2);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			if (pv.checkVersion(conn, 4.21, 4.21)>0) {
				log.info("** Apply patch for 4.2.1 version control.");
				pv.applyVersion(conn, 4.21);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}

		try {
			DbPatch422 fpb = new DbPatch422(this);
			if (fpb.checkVersion(conn, 4.22, 4.22) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch423 fpb = new DbPatch423(this);
			if (fpb.checkVersion(conn, 4.23, 4.23) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}

		try {
			DbPatch424 fpb = new DbPatch424(this);
			if (fpb.checkVersion(conn, 4.24, 4.24) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch43 fpb = new DbPatch43(this);
			if (fpb.checkVersion(conn, 4.3, 4.3) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch432 fpb = new DbPatch432(this);
			if (fpb.checkVersion(conn, 4.32, 4.32) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch433 fpb = new DbPatch433(this);
			if (fpb.checkVersion(conn, 4.33, 4.33) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch434 fpb = new DbPatch434(this);
			if (fpb.checkVersion(conn, 4.34, 4.34) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch435 fpb = new DbPatch435(this);
			if (fpb.checkVersion(conn, 4.35, 4.35) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
			throw e;
		}

		try {
			DbPatch436 fpb = new DbPatch436(this);
			if (fpb.checkVersion(conn, 4.36, 4.36) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
			throw e;
		}
		
		try {
			DbPatch437 fpb = new DbPatch437(this);
			if (fpb.checkVersion(conn, 4.37, 4.37) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
			throw e;
		}
		
		try {
			DbPatch438 fpb = new DbPatch438(this);
			if (fpb.checkVersion(conn, 4.38, 4.38) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
			throw e;
		}
		
		try {
			DbPatch439 fpb = new DbPatch439(this);
			if (fpb.checkVersion(conn, 4.39, 4.39) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
			throw e;
		}
		
		try {
			DbPatch451 fpb = new DbPatch451(this);
			if (fpb.checkVersion(conn, 4.51, 4.51) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
			throw e;
		}
		
		try {
			// This version-control step uses the range 5.0 to 5.01 and records 5.01; its failure
			// is logged only.
			if (pv.checkVersion(conn, 5.0, 5.01)>0) {
				log.info("** Apply patch for 5.0.1 version control.");
				pv.applyVersion(conn, 5.01);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatch502 fpb = new DbPatch502(this);
			if (fpb.checkVersion(conn, 5.02, 5.02) > 0) {
				fpb.applyPatch(conn, cp.dbType, APP_HOME);
			}
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
			throw e;
		}
		
		// update db schema if needed
		try {
			DbPatchExtraA fpb = new DbPatchExtraA(this, APP_HOME);
			fpb.applyUpdates(conn, cp.dbType);
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		try {
			DbPatchExtraB fpb = new DbPatchExtraB(this, APP_HOME);
			fpb.applyUpdates(conn, cp.dbType);
		} catch(Exception e) {
			log.error("error on apply extra module updates", e);
		}
		
		try {
			ReportStyleUpdate fpb = new ReportStyleUpdate(this, APP_HOME, "ReportStyle");
			fpb.applyUpdates(conn, cp.dbType);
		} catch(Exception e) {
			log.error("error on apply bug fix", e);
		}
		
		// Reads the ProductVersion row into the static version field; if it is absent, version
		// keeps its previous value.
		String sql = "SELECT pname, content, mdate FROM igcserver WHERE pname=?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, "ProductVersion");
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
				{
					version = rs.getString("content");
				}
				rs.close();
			}
		} catch (Exception ex) {
			log.error("error on getting product version", ex);
		}	
		
		} finally {
			this.connectionManager.releaseConnection(dbkey, conn, 2);
			conn = null;
		}
	}

	/**
	 * Collects every .jar and .zip directly under APP_HOME/lib and stores the result in classPath.
	 * When executeIt is true, each archive is also added to the system class loader and
	 * java.class.path is replaced. Example on Linux with a.jar, b.zip and c.txt:
	 * "/opt/app/lib/a.jar:/opt/app/lib/b.zip:" followed by the old path.
	 */
	private void updateClassPath(boolean executeIt) {
		String key = "java.class.path";
		
		Properties properties = System.getProperties();
		String app_home = this.APP_HOME;
		if (app_home.endsWith("/") == false)
			app_home += "/";

		File dir= new File(app_home + "lib");
		boolean isWin = OSUtil.isWindows();
		String separator = isWin ? ";" : ":";
		String csep = isWin ? "\\" : "/";
		try {
			if (dir.exists()) {
				String[] names = dir.list();
				String my_classpath = "";
				if (names != null ) {
					int fix = 0;
					for (int i = 0; i < names.length; i++) {
						String name = names[i];
						int apos = name.lastIndexOf(".");
						if (apos > -1) {
							// The extension is taken from the last dot and compared with case, so
							// "lib.JAR" is skipped.
							String ext = name.substring(apos);
							if (ext.equals(".zip") || ext.equals(".jar")) {
								// fix counts archives already added, so the separator goes between
								// entries and not before the first one.
								if (fix > 0)
									my_classpath = my_classpath + separator;
								my_classpath = my_classpath + app_home + "lib" + csep + name;
								if (executeIt)
									igcServer.addToSystemClassLoader(app_home + "lib" + csep + name);
								fix++;
							}
						}
					}
				}
				// With no archives found, the existing class path is kept unchanged rather than
				// prefixed with an empty entry.
				if (my_classpath.isEmpty())
					my_classpath = properties.getProperty(key);
				else
					my_classpath = my_classpath + separator + properties.getProperty(key);
				if (executeIt) {
					log.info(my_classpath);
					System.setProperty(key, my_classpath);
				}
				classPath = my_classpath;
			}
		} catch (Exception e) {
			log.error("error on update class path", e);
		}
	}
	
	/**
	 * Creates the temp, home, work, sysconfig, data, data/temp and export folders when missing.
	 * mkdir makes one level only, so the data folder has to come before data/temp. Failures are
	 * logged and not rethrown.
	 */
	public void createTemporary() {
		try {
			File folder = null;
			folder = new File(paths.getTempFolder());
			if (!folder.exists())
				folder.mkdir();
			folder = new File(paths.getHomeFolder());
			if (!folder.exists())
				folder.mkdir();
			folder = new File(paths.getWorkFolder());
			if (!folder.exists())
				folder.mkdir();
			folder = new File(paths.getSysConfigFolder());
			if (!folder.exists())
				folder.mkdir();
			folder = new File(paths.getDataFolder());
			if (!folder.exists())
				folder.mkdir();
			folder = new File(paths.getDataFolder() + "temp/");
			if (!folder.exists())
				folder.mkdir();
			folder = new File(paths.getExportFolder());
			if (!folder.exists())
				folder.mkdir();
		} catch (Exception e) {
			log.error("error on create temporary folder", e);
		}
	}
	
	private static long lastPurgeTime = -1L;

	/**
	 * Synchronized on the class so concurrent purges publish the new timestamp consistently.
	 */
	private static synchronized void setLastPurgeTime(long lastPurgeTime) {
		igcServer.lastPurgeTime = lastPurgeTime;
	}	
	/**
	 * Deletes temp, template/temp and cache files older than three days on every call. The
	 * igccache table rows are cleared only when at least a day has passed since the last table
	 * purge.
	 */
	public void purgeCache() {
		Connection conn = null;
		String dbKey = BASE_DB_KEY;
		try {
			String app_home = APP_HOME;
			app_home = app_home + (app_home.endsWith("/") ? "" : "/");
			// Negative, because Calendar.add moves the cutoff back by three days from now.
			int daysback = -3;

			log.info("start     purge temporary files");
			purgeOldFiles(app_home + "temp", daysback);
			purgeOldFiles(app_home + "template/temp", daysback);
			purgeOldFiles(app_home + "cache", daysback);
			log.info("completed purge temporary files");
			conn = null;
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, daysback);
			long purgeTime = calendar.getTimeInMillis();

			String sqluc = "DELETE FROM igccache WHERE udate < ?";
			// The delay is measured between cutoffs. Cutoffs at 08:00 and 20:00 are 12 hours
			// apart, so the second call returns before the DELETE and leaves lastPurgeTime
			// unchanged.
			if (lastPurgeTime > 0) {
				long diff = purgeTime - lastPurgeTime;
				// 24 hours
				if (diff < 1000l*60*60*24)
					return;
			}
			conn = connectionManager.getConnection(dbKey);
			try (PreparedStatement ps = conn.prepareStatement(sqluc)) {
				ps.setLong(1, purgeTime);
				ps.executeUpdate();
			} catch (Exception ex) {
				log.error(">> FAILED TO CLEAR RESOURCE {}", sqluc);
			}

			// Recorded even when the DELETE failed, since that failure is only logged.
			setLastPurgeTime(purgeTime);
			
		} catch (Exception e) {
			log.error("error on clear temporary folder", e);
		} finally {
			connectionManager.releaseConnection(dbKey, conn, 2);
			conn = null;
		}
	}

	/**
	 * Deletes regular files directly in loc whose last-modified time is before now plus days (days
	 * is negative). The first delete that throws stops the loop and propagates to purgeCache. A
	 * missing or read-only folder is skipped silently.
	 */
	private void purgeOldFiles(String loc, int days) throws IOException {
		File dir = new File(loc);
		int deleted = 0, nTotal = 0;
		if (dir.exists() && dir.canWrite()) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, days);
			long purgeTime = calendar.getTimeInMillis();
			File[] nfiles = dir.listFiles();
			for (File file : nfiles) {
				if (!file.isDirectory() && file.lastModified() < purgeTime) {
					deleted++;
					Files.delete(file.toPath());
				}
				nTotal++;
			}
			if (deleted > 0)
				log.info("purged files : {} ({} in total)", deleted, nTotal);
		}
	}
	
	/**
	 * Full application start. APP_HOME comes from the field, then from -Dapproot, then from the
	 * working directory. The lib archives are added, initialize runs, and the license is parsed
	 * into licenseProps. A license failure ends the process.
	 */
	public void initServer() throws GenericException {
		// A non-empty APP_HOME is kept; otherwise the approot system property is used, and that
		// may itself be null.
		this.APP_HOME = this.APP_HOME != null && (this.APP_HOME == null || !this.APP_HOME.isEmpty()) ? this.APP_HOME : System.getProperty("approot");
		if (this.APP_HOME == null || this.APP_HOME != null && this.APP_HOME.isEmpty())
		{
			try {
				String file = CommonUtil.normalizePath(new File(".").getCanonicalPath());
				if (file.substring(file.lastIndexOf('/')).equals("/bin"))
					this.APP_HOME = file.substring(0, file.lastIndexOf('/')) + "/";
				else
					this.APP_HOME = file + "/";
			} catch (Exception e) {
				throw new GenericException(e);
			}
		}
		if (this.APP_HOME == null || this.APP_HOME != null && this.APP_HOME.isEmpty()) {
			throw new GenericException("Required parameter is missing. Need to specifiy java option -Dapproot={your app path}");
		}
		// Must run before initialize so JDBC drivers and other libraries in lib can be loaded when
		// pools are created.
		updateClassPath(true);
		initialize(false);

		try {
			String pcode = readLicenseFile();
			licenseProps = new Properties();
			StringTokenizer st = new StringTokenizer(pcode, "|");
			while (st.hasMoreTokens()) {
				String prop = st.nextToken();
				if (prop != null && prop.isEmpty() == false) {
					int apos = prop.indexOf("=");
					if (apos > -1) {
						String key = prop.substring(0, apos);
						String value = prop.substring(apos + 1);
						if ("EDITION_INFO".equals(key)) {
							this.editionInfo = value;
						}
						this.licenseProps.put(key, value);
					}
				}
			}
			log.info("");
			log.info("=============== LOADING SERVER READY ===============");
		} catch (Exception e) {
			log.error("Fatal system error : {}", e.toString(), e);
			// Exit status 0 is used even though startup failed here.
			System.exit(0);
		}
	}
	

	/**
	 * Reads license.dat under the application home and returns it decoded as "KEY=value|" pairs.
	 */
	private String readLicenseFile() throws GenericException {
		String fileFullPath = "lic";
		String key = fileFullPath;
		String app_home = this.APP_HOME;
		if (app_home.endsWith("/") == false)
			app_home += "/";
		File file = new File(app_home + key + "ense.dat");
		String content = OSUtil.readFile(file);
		return decodeLicense(content);
	}

	/**
	 * Decodes the whole text with CommonUtil.decode, splits it on the "|$I" delimiter and decodes
	 * each token. Only tokens containing "=" are kept, each followed by "|". Any failure is logged
	 * and rethrown as GenericException.
	 */
	private String decodeLicense(String encoded) throws GenericException {
		String pcode = null;
		try {
			encoded = CommonUtil.decode(encoded);
			StringBuilder sb = new StringBuilder();
			String token = null;
			DelimitedTokenizer tokenizer = new DelimitedTokenizer(encoded, "|$I");
			while (tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken();
				token = CommonUtil.decodeToken(token);
				if (token.indexOf("=") > -1)
					sb.append(token + "|");
			}
			pcode = sb.toString();
			return pcode;
		} catch (Exception e) {
			log.error("Error while reading license information", e);
			throw new GenericException(e);
		}
	}
	
	/**
	 * Despite the name, this holds the day string of the last license check, used to reset
	 * accessLog daily.
	 */
	static private String lastAccessHost;
	
	/**
	 * Returns 0 when access is allowed, otherwise an error code. 101 means the server version is
	 * not "5" or the license has expired; 100 means the client limit is exceeded; 106 means
	 * address lookup failed; 107 means no local address matches CLIENT-ACCEPT; 131 means
	 * MAC-ACCEPT does not match.
	 */
	public int checkLicense(Connection conn, String reqIp, String userId) throws GenericException {
		int auser_limit = CommonUtil.toInt(licenseProps.getProperty("CLIENT-USER-LIMIT"));
		int auser_limit_alt = CommonUtil.toInt(licenseProps.getProperty("CLIENT-IP-LIMIT"));
		// CLIENT-IP-LIMIT wins when positive: USER-LIMIT 10 with IP-LIMIT 5 gives 5, and IP-LIMIT
		// 0 keeps 10.
		auser_limit = auser_limit_alt > 0 ? auser_limit_alt : auser_limit;
		String today = CommonUtil.today();
		String uexcept = licenseProps.getProperty("USER-EXCEPT");
		
		String ver = licenseProps.getProperty("SERVER-VERSION");
		if (ver.equals("5") == false)
			return 101;

		int result = 0;
		// The client count is checked only when a limit is set and a request address is known;
		// otherwise the method goes straight to the expiry and host checks.
		if (auser_limit > 0 && reqIp != null && !reqIp.isEmpty()) {
			if (today.equals(lastAccessHost)==false) {
				accessLog.clear();
			}

			boolean isunexcept_acc = false;
			// when the user is not in exception list, check user number limit
			String loginfo = " license check info :";
			// Users in the USER-EXCEPT list skip counting altogether and are not added to
			// accessLog.
			if (UserSession.isExceptedUser(uexcept, userId))
				isunexcept_acc = true;
			
			if (isunexcept_acc==false) {
				int acnt = accessLog.size();
				loginfo += " size : " + acnt + " ";
				log.info(loginfo);
				boolean found = false;
				for (int i = 0; i < acnt; i++) {
					if (accessLog.get(i) != null
							&& accessLog.get(i).key != null
							&& accessLog.get(i).key.equals(reqIp)) {
						found = true;
						break;
					}
				}
				// The in-memory check rejects a new address only when more than the limit are
				// already logged; with limit 5, the sixth entry is still admitted and the seventh
				// distinct address is rejected.
				if (found == false && acnt > auser_limit) {
					result = 100;
				}
				
				if (result == 0) {
					// Midnight today in local time; only igcacclog rows created since then count.
					DateTime chour = new DateTime().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);
					try {
						long millis = chour.getMillis();
						// An address that already has a successful ("S") login today counts as
						// known, so it passes even when the limit is reached.
						String sql = "SELECT cdate, userid, lhostip FROM igcacclog WHERE cdate > ? AND lhostip=? AND lstat=?";
						try (PreparedStatement ps = conn.prepareStatement(sql)) {
							ps.setLong(1, millis);
							ps.setString(2, reqIp);
							ps.setString(3, "S");
							try (ResultSet rs = ps.executeQuery()) {
								if (rs.next())
									found = true;
								rs.close();
							}
						} catch (SQLException ex) {
							throw new GenericException(ex);
						}
						
						// when the request user is a new user.
						if (found==false) {
							//  check the exception list
							String[] uexceptlist = null;
							if (uexcept!=null && !uexcept.isEmpty())
								uexceptlist = uexcept.split(";");
							
							// Counts distinct successful addresses since midnight. With
							// USER-EXCEPT "a;b" the query gains "AND userid NOT IN (?,?)", bound
							// at positions 3 and 4 after the time and status.
							sql = "SELECT DISTINCT lhostip FROM igcacclog WHERE cdate > ? AND lstat=?";
							if (uexceptlist!=null) {
								sql += " AND userid NOT IN (";
								for (int i=0; i<uexceptlist.length; i++) {
									sql += (i>0 ? "," : "") + "?";
								}
								sql += ")";
							}
							
							int ipcount = 0;
							try (PreparedStatement ps = conn.prepareStatement(sql)) {
								ps.setLong(1, millis);
								ps.setString(2, "S");
								if (uexceptlist!=null) {
									for (int i=0; i<uexceptlist.length; i++) {
										ps.setString(3+i, uexceptlist[i]);
									}
								}
								try (ResultSet rs = ps.executeQuery()) {
									while(rs.next())
										ipcount++;
									rs.close();
								}
							} catch (SQLException ex) {
								throw new GenericException(ex);
							}	
							// The count includes addresses from before this request, so with limit
							// 5 a new address is refused only when six or more are already active
							// today.
							if (ipcount > auser_limit) {
								log.error("********************** license violation for user access : {} users already active limited to {}", ipcount, auser_limit);
								result = 100;
							}
						}
					} catch (Exception ex) {
						// Any database error counts as a limit violation and returns 100 right
						// away, without updating accessLog or lastAccessHost.
						log.error("error on access log information", ex);
						return 100;
					}
					if (found==false)
						accessLog.add(new AccessEntry(reqIp, today));
				}
			}
			lastAccessHost = today;
		}

		if (result > 0)
			return result;
		
		// Dates are compared as integers, so both EXPIRE-DATE and today must use the same
		// digit-only layout, such as yyyyMMdd.
		if (CommonUtil.toInt(licenseProps
				.getProperty("EXPIRE-DATE")) < CommonUtil.toInt(today)) {
			return 101;
		}

		boolean hostVerify = false;
		String clientAccept = licenseProps
				.getProperty("CLIENT-ACCEPT");
		try {

			// CLIENT-ACCEPT lists host patterns separated by "|". The wildcard checks below
			// compare the whole property value, not the single entry.
			String[] accepts = clientAccept.split("\\|");

			for (int i = 0; i < accepts.length; i++) {
				String host = accepts[i];
				if (host != null && host.isEmpty() == false) {
					if ("0.0.0.0".equals(clientAccept)) {
						hostVerify = true;
						break;
					} else if ("*.*.*.*".equals(clientAccept)) {
						hostVerify = true;
						// With the "*.*.*.*" value, the license details are reported once to the
						// license service before access is allowed.
						validateLicense(reqIp, userId);
						break;
					}
					Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
					while (interfaces.hasMoreElements()) {
					    NetworkInterface current = interfaces.nextElement();
					    Enumeration<InetAddress> addresses = current.getInetAddresses();
					    while (addresses.hasMoreElements()) {
					        InetAddress current_addr = addresses.nextElement();
					        String ipstr = current_addr.getHostAddress();
					        if (current_addr instanceof Inet4Address) {
					            String[] regip = host.split("\\.");
					            String[] userip = ipstr.split("\\.");
					            if (!ipstr.equals("127.0.0.1") && 
					            		("*".equals(regip[0]) || regip[0].equals(userip[0])) &&
					            		("*".equals(regip[1]) || regip[1].equals(userip[1])) &&
					            		("*".equals(regip[2]) || regip[2].equals(userip[2])) &&
					            		("*".equals(regip[3]) || regip[3].equals(userip[3]))) {
					            	hostVerify = true;
					            }
					        } else if (current_addr instanceof Inet6Address) {
					        	String[] regip = host.split(":");
					        	String[] userip = ipstr.split(":");
					        	// IPv6 addresses match only when both the pattern and the address
					        	// split into exactly eight groups, so compressed forms containing
					        	// "::" do not match.
					        	if (!ipstr.equals("::1:1") && regip.length==8 && userip.length==8) {
						            if (("*".equals(regip[0]) || regip[0].equals(userip[0])) && 
						            		("*".equals(regip[1]) || regip[1].equals(userip[1])) &&
						            		("*".equals(regip[2]) || regip[2].equals(userip[2])) &&
						            		("*".equals(regip[3]) || regip[3].equals(userip[3])) &&
						            		("*".equals(regip[4]) || regip[4].equals(userip[4])) && 
						            		("*".equals(regip[5]) || regip[5].equals(userip[5])) &&
						            		("*".equals(regip[6]) || regip[6].equals(userip[6])) &&
						            		("*".equals(regip[7]) || regip[7].equals(userip[7]))) {
						            	hostVerify = true;
						            } 
					        	}
					        }
		        	        if (hostVerify==true)
		        	        	break;
					    }
	    	        	if (hostVerify==true)
	    	        		break;
					}
			
					if (hostVerify==true)
						break;
				}
			}
			
		} catch(Exception e) {
			return 106;
		}

		if (hostVerify==false) {
			return 107;
		}
		
		// When MAC-ACCEPT is set, one local hardware address must equal the whole value, ignoring
		// case, in the "0A:1B:2C:3D:4E:5F" form built by getMacAddresses.
		String macAddresses = licenseProps.getProperty("MAC-ACCEPT");
		if (macAddresses!=null && !macAddresses.isEmpty()) {
			hostVerify = false;
			try {
				List<String> macs = getMacAddresses();
				int nmac = macs.size();
				for (int i=0; i<nmac; i++) {
					log.info("--- [{}]", macs.get(i));
					if (macs.get(i).equalsIgnoreCase(macAddresses)) {
						hostVerify = true;
						break;
					}
				}
			} catch(Exception e) {
				return 106;
			}
		}
		
		if (hostVerify==false) {
			return 131;
		}
		
		return 0;
	}

	/**
	 * Lists the hardware address of each interface as upper-case hex bytes joined by colons; bytes
	 * 0x0a and 0xff become "0A:FF". Interfaces with no hardware address are logged and skipped.
	 */
	private List<String> getMacAddresses() throws SocketException {
		List<String> addresses = new ArrayList<String>();
		Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
		while (networkInterfaces.hasMoreElements()) {
			NetworkInterface networkInterface = networkInterfaces.nextElement();
			byte[] mac = networkInterface.getHardwareAddress();
			if (mac!=null) {
				String[] macAddressParts = new String[mac.length];
				for (int i = 0; i < mac.length; i++) {
					macAddressParts[i] = String.format("%02X", mac[i]);
				}
				String macAddressString = String.join(":", macAddressParts);
				addresses.add(macAddressString);
			} else {
				log.error("*** Error on getting hardware information!");
			}
		}
		return addresses;
	}
	
	/**
	 * Static, so the report is sent once per JVM; it stays false after a failed attempt, so the
	 * next check tries again.
	 */
	static private boolean licenseValidated = false;
	
	/**
	 * Posts a JSON body with the date, request address, user id, every license property and all
	 * local addresses to the license service's validate page. Errors are logged only, so access is
	 * never refused from here.
	 */
	private void validateLicense(String reqIp, String userId) {
		try {
			if (licenseValidated)
				return;
			log.info(" **** trying to validate license information");
			StringBuilder requestBody = new StringBuilder();
			requestBody.append("{\"date\":\"" + CommonUtil.currentDate() + "\"");
			requestBody.append(",\n\"reqip\":\"" + reqIp  + "\"");
			requestBody.append(",\n\"reqid\":\"" + userId + "\"");
			// Values are written between quotes as they stand, with no escaping.
			for (Object  pname : licenseProps.keySet()) {
				String p = pname.toString();
				requestBody.append(",\n\"" + p + "\":\"" + licenseProps.getProperty(p) + "\"");
			}
			requestBody.append(",\n\"ipaddr\":[");
			boolean first = true;
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
			    NetworkInterface current = interfaces.nextElement();
			    Enumeration<InetAddress> addresses = current.getInetAddresses();
			    while (addresses.hasMoreElements()) {
			        InetAddress current_addr = addresses.nextElement();
			        String ipHost = current_addr.getHostAddress();
			        if (first == false)
			        	requestBody.append(",");
			        first = false;
			        requestBody.append("\"" + ipHost + "\"");
			    }
			}
			requestBody.append("]}");
			HttpBridge hb = new HttpBridge(this, "http://cloud.vendorbi.example/", null, -1, -1, -1);
			hb.sendPost("license/validate.jsp", requestBody.toString());
			hb.close();
			licenseValidated = true;
		} catch(Exception e) {
			log.error("error on 107", e);
		}
	}
	
	/**
	 * Turns the kind from checkClientAccess into a response code: 1 to 100, 2 to 101, 3 to 103, 4
	 * to 106, 5 to 107, and any other kind to 102. It returns null when access is allowed (-1).
	 */
	public ActionResult buildAccessError() {
		ActionResult res = null;
		int errorCode = checkClientAccess();
		if (errorCode > -1) {
			switch(errorCode) {
			case 1:
				errorCode = 100;
				break;
			case 2:
				errorCode = 101;
				break;
			case 3:
				errorCode = 103;
				break;
			case 4:
				errorCode = 106;
				break;
			case 5:
				errorCode = 107;
				break;
			default:
				errorCode = 102;
				break;
			}
			res = ErrorResponses.create(errorCode, this, null, false, null, null);
		}
		return res;
	}
	
	/**
	 * Checks the license expiry date and whether one of this host's addresses
	 * is accepted by the license.
	 * 
	 * @return -1 when allowed, otherwise an error kind
	 */
	public int checkClientAccess() {
		String today = CommonUtil.today();
		if (CommonUtil.toInt(licenseProps
				.getProperty("EXPIRE-DATE")) < CommonUtil.toInt(today)) {
			return 2;
		}

		String clientAccept = licenseProps
				.getProperty("CLIENT-ACCEPT");
		// These two wildcard values allow any host, with no address checks.
		if ("*.*.*.*".equals(clientAccept) || "0.0.0.0".equals(clientAccept)) {
			return -1;
		}
		String[] accepts = {};
		boolean hostVerify = false;
		String adrl = "";
		try {
			accepts = clientAccept.split("\\|");

			for (int i = 0; i < accepts.length; i++) {
				String host = accepts[i];
				if (host != null && host.isEmpty() == false) {
					Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
					while (interfaces.hasMoreElements()) {
					    NetworkInterface current = interfaces.nextElement();
					    Enumeration<InetAddress> addresses = current.getInetAddresses();
					    while (addresses.hasMoreElements()) {
					        InetAddress current_addr = addresses.nextElement();
					        String ipstr = current_addr.getHostAddress();
					        // Collects every local address seen, for the log line written when no
					        // pattern matches.
					        adrl = adrl.isEmpty() ? ipstr : adrl + "," + ipstr;
					        if (current_addr instanceof Inet4Address) {
					            String[] regip = host.split("\\.");
					            String[] userip = ipstr.split("\\.");
					            if (!ipstr.equals("127.0.0.1") && 
					            		("*".equals(regip[0]) || regip[0].equals(userip[0])) &&
					            		("*".equals(regip[1]) || regip[1].equals(userip[1])) &&
					            		("*".equals(regip[2]) || regip[2].equals(userip[2])) &&
					            		("*".equals(regip[3]) || regip[3].equals(userip[3]))) {
					            	hostVerify = true;
					            }
					        } else if (current_addr instanceof Inet6Address) {
					        	String[] regip = host.split(":");
					        	String[] userip = ipstr.split(":");
					        	if (!ipstr.equals("::1:1") && regip.length==8 && userip.length==8) {
						            if (("*".equals(regip[0]) || regip[0].equals(userip[0])) && 
						            		("*".equals(regip[1]) || regip[1].equals(userip[1])) &&
						            		("*".equals(regip[2]) || regip[2].equals(userip[2])) &&
						            		("*".equals(regip[3]) || regip[3].equals(userip[3])) &&
						            		("*".equals(regip[4]) || regip[4].equals(userip[4])) && 
						            		("*".equals(regip[5]) || regip[5].equals(userip[5])) &&
						            		("*".equals(regip[6]) || regip[6].equals(userip[6])) &&
						            		("*".equals(regip[7]) || regip[7].equals(userip[7]))) {
						            	hostVerify = true;
						            } 
					        	}
					        }
		        	        if (hostVerify==true)
		        	        	break;
					    }
	    	        	if (hostVerify==true)
	    	        		break;
					}
				}

				if (hostVerify==true) {
					break;
				}
			}
		} catch(Exception e) {
			// Any failure while reading the interfaces or splitting a pattern is reported as kind
			// 4.
			return 4;
		}

		if (hostVerify==false) {
			log.info("*************************UnAuthorized ERROR*******************************");
			log.info("{} is not allowed server ***** Please contact silos+ for more information ", adrl);
			return 5;
		}
		return -1;
	}

	/**
	 * Registers a data source under a specified name, making it
	 * accessible for further use.
	 *
	 * @param key the key used to identify the data source
	 * @param ds the {@link javax.sql.DataSource} to be registered
	 */
	public void registerDataSource(String key, DataSource ds) {
		// The data source is handed to the connection manager under the key; the DatabaseConfig
		// built below stays local to this method.
		this.connectionManager.registerDataSource(key, ds);
		DatabaseConfig dbConfig = new DatabaseConfig();
		String poolName = "dbcp";
		dbConfig.setName(key);
		dbConfig.setPoolType(poolName);
	}

	/**
	 * Returns the system config items for a database, reading them on first use and caching them
	 * per database. On a cache miss it loads the stored "systemconfig" content (type 104), or the
	 * /SYS_Config/systemconfig resource when none is stored. The returned map is a new map of item
	 * clones.
	 */
	public static Map<String, SystemConfigItem> loadSystemConfigMap(Connection conn, RequestHandler seg,
			String db) throws GenericException {
		ParameterHolder params = null;
		try {
			Map<String, SystemConfigItem> result = new HashMap<String, SystemConfigItem>();
			if (!systemConfigs.containsKey(db)) {
				UserSession service = seg.userSession;
				// Looks up a stored systemconfig content under the session's tenant code, or with
				// no tenant when there is no session.
				MetadataObject embedded = seg.findContent(conn, service != null ? service.getMtsCode() : null, "systemconfig", 104);
				if (embedded==null) {
					params = (ParameterHolder) seg.loadContent(conn, service != null ? service.getMtsCode() : db, "/SYS_Config/systemconfig", true, false);
					if (params !=null  && service!=null) {
						// Only a session with duty saves the resource file as a new stored
						// content, with fresh content and revision ids and the database as
						// attribute 1. Later misses then find it through findContent.
						if (service.hasDuty()) {
							params.contentId = CommonUtil.newGuid();
							params.revisionId = CommonUtil.newGuid();
							params.database = db;
							params.setAttribute(1, db);
							seg.saveContent(conn, service, params.contentId, params.contentId, 104, "systemconfig", null,
									params, null, 7, true, service.internalId,
									service.internalId, false, 0);
							log.info(">> system configuration updated with resource configuration");
						}
					}
				}
				else {
					params = (ParameterHolder) seg.loadObject(conn, service, embedded, 3);
				}
				// When nothing could be loaded, nothing is cached, so the next call tries again
				// and this call returns an empty map.
				if (params != null) {
					Map<String, SystemConfigItem> items = new HashMap<String, SystemConfigItem>();
					int ncfg = params.configItems.size();
					for (int i=0; i<ncfg; i++) {
						ConfigItem ci = params.configItems.get(i);
						SystemConfigItem nci = new SystemConfigItem(ci);
						items.put(ci.name, nci);
					}
					systemConfigs.put(db, items);
				}
			}
			// Read back from the cache in every case, so the first call and later calls return the
			// same kind of result.
			Map<String, SystemConfigItem> items = systemConfigs.get(db);
			if (items!=null) {
				for (String ckey : items.keySet()) {
					result.put(ckey, items.get(ckey).clone());
				}
			}
			return result;
		} catch(Exception e) {
			throw new GenericException(e);
		}
	}


	/**
	 * Exports the published content of one tenant, found by name in igcmts, into
	 * export/export_yyyyMMddHHmmss.igc. It runs initServer and initDatabases first, so it can run
	 * on its own, outside a started server. Errors are logged and the method returns without
	 * rethrowing.
	 */
	public void exportMeta(UserSession seg, String mtscat) {
		Connection conn = null;
		String lang = "en_US";
		
		try {
			APP_HOME = APP_HOME != null && (APP_HOME == null || !APP_HOME.isEmpty()) ? APP_HOME
					: System.getProperty("approot");
			initServer();
			initDatabases(true);
			String uuid = null;
			conn = connectionManager.getConnection("IGCBASE");
			String sql = "SELECT mtu FROM igcmts WHERE mtname=?";
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setString(1, mtscat);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next())
						uuid = rs.getString("mtu");
					rs.close();
				}
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			if (uuid!=null) {
				// Takes rows with pstatus 1 or 8, leaves out types 9, 10 and 5 and the
				// SYS_Document and SYS_Config folders, and orders them by node and seq, so each
				// content's part rows follow its seq 0 row.
				sql = "SELECT distinct igcms.iuid, igcms.pid, igcms.mctype, igcmcc.seq,  igcms.cname,  igcms.mdate, igcmcc.content, igcms.pstatus, igcms.node, igcms.description, igcms.memo, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.objinfo " + 
						" FROM igcms " +
						" INNER JOIN igcmcc ON igcms.iuid=igcmcc.iuid AND igcms.revise=igcmcc.revise AND igcms.mctype=igcmcc.mctype " +
						" WHERE igcms.mts=? AND igcms.pstatus IN (1, 8) AND igcms.mctype NOT IN (9,10,5) AND igcms.cname NOT IN ('SYS_Document', 'SYS_Config')" +
						" ORDER BY igcms.node, igcmcc.seq";
				String fname = "export_" + CommonUtil.formatNow("yyyyMMddHHmmss") + ".igc";
				File f = new File(paths.getExportFolder() + fname);
				if (f.exists()==false)
					f.createNewFile();
				try (PreparedStatement ps = conn.prepareStatement(sql)) {
					try (FileOutputStream stream = new FileOutputStream(f);
							OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
							BufferedWriter out = new BufferedWriter(writer)) {
						ps.setString(1, uuid);
						try (ResultSet rs = ps.executeQuery()) {
							out.write("## BOF |\n");
							// rows of a content whose path could not be resolved are skipped
							String skipIuid = null;
							while (rs.next()) {
								int seq = rs.getInt("seq");
								String iuid = rs.getString("iuid");
								String memo = rs.getString("memo");
								int mctype = rs.getInt("mctype");
								if (skipIuid != null && skipIuid.equals(iuid))
									continue;
								String skipped = writeMetaRow(conn, seg, uuid, lang, out, 0, seq, iuid, 
										rs.getString("pid"), rs.getString("cname"), rs.getString("description"), memo, 
										mctype, rs.getString("node"), rs.getInt("revise"), rs.getLong("mdate"), rs.getString("content"), rs.getInt("pstatus"));
								// The decision is made on the seq 0 row. Later rows of the same
								// iuid follow it directly because of the ORDER BY, and they are
								// caught by the check above.
								if (seq==0 && skipped != null) {
									skipIuid = skipped;
									continue;
								}
								// A content that did resolve clears the marker, so the next
								// content starts fresh.
								if (seq==0)
									skipIuid = null;
							}
							rs.close();
							out.write("\n## EOF |\n");
							out.flush();
						}
					}
				} catch (SQLException ex) {
					throw new GenericException(ex);
				} 
			}
		} catch (Exception e) {
			log.error("Error on export meta content", e);
		} finally {
			connectionManager.releaseConnection("IGCBASE", conn, 1);
			conn = null;
		}
	}	
	
	/**
	 * Writes one content row to the export file.
	 * 
	 * @return the iuid when the content path could not be resolved, otherwise null
	 */
	private String writeMetaRow(Connection conn, UserSession seg, String uuid, String lang, BufferedWriter out, int rsid, int seq, String iuid, String pid,
			String cname, String description, String memo, int mctype, String node, int revise, long mdate, String content, int pstatus) throws IOException {
		StringBuilder sb = new StringBuilder();
		String skipIuid = null;
		// Base64 output from this encoder may contain line breaks; they are removed so each field
		// stays on one line of the comma-separated row.
		cname = CommonUtil.replace(CommonUtil.replace(Base64.encode(cname.getBytes(StandardCharsets.UTF_8)), "\r\n", ""), "\n", "");
		description = CommonUtil.replace(description == null ? "" : Base64.encode(description.getBytes(StandardCharsets.UTF_8)), "\n", "");
		memo = CommonUtil.replace(memo == null ? "" : Base64.encode(memo.getBytes(StandardCharsets.UTF_8)), "\n", "");
		
		// Only the first row of a content (seq 0) writes the "## META : path|" header; part rows
		// go straight under it.
		if (seq == 0) {
			String rpath = resolveContentPath(conn, seg, node, false, uuid, lang);
			if (rpath == null)
				skipIuid = iuid;
			if (skipIuid == null)
				out.write("\n## META : " + rpath +"|\n");
		}
		// Row layout: iuid, pid, mctype, seq, cname, mdate, content, pstatus, node, description,
		// memo, revise, each followed by a comma, and the row ends with "|". The content column is
		// written as stored.
		if (skipIuid == null) {
			sb.append(iuid + ",");
			sb.append(pid + ",");
			sb.append(mctype + ",");
			sb.append(seq + ",");
			sb.append(cname + ",");
			sb.append(mdate + ",");
			sb.append(content + ",");
			sb.append(pstatus + ",");
			sb.append(node + ",");
			sb.append(description + ",");
			sb.append(memo + ",");
			sb.append(Integer.toString(revise) + ",");
			out.write(sb.toString() + "|\n");
		}
		return skipIuid;
	}
	
	/**
	 * Turns an "@"-separated node chain of iuids into a "/name/name" path, using contentInfoCache
	 * or igcms for each name. It returns null when any iuid is not visible. A "node" marker resets
	 * the path, and resolve_path drops the last part. Errors are logged and the path built so far
	 * is returned.
	 */
	public String resolveContentPath(Connection conn, UserSession seg, String node, boolean resolve_path, String MTS_IUID, String lang) {
		String rest = "";  // empty
		try {
			String[] nds = node.split("@");
			// With resolve_path and exactly two parts, the parent is the root, so the result is
			// "/".
			if (resolve_path && nds.length==2)
				rest = "/";
			else {
				// Example: "node@A@B" without resolve_path gives "" then "/nameA" then
				// "/nameA/nameB"; with resolve_path only A is used, giving "/nameA".
				int ncnt = resolve_path ? nds.length-1 : nds.length;
				for (int n=0; n<ncnt; n++) {
					if ("node".equals(nds[n])==false
						&& "NODE".equals(nds[n])==false) {
						if (nds[n].isEmpty()==false) {
							String iuid = nds[n];
							if (contentInfoCache!=null && contentInfoCache.containsKey(iuid)) {
								rest += "/" + contentInfoCache.get(iuid).name;
							}
							else {
								String sql = "SELECT igcms.cname, igcms.mctype, igcms.pstatus " +
									" FROM igcms " +
									" WHERE igcms.iuid=? AND igcms.mts=? AND igcms.cname NOT IN ('SYS_Document', 'SYS_Config')" +
									" AND (igcms.pstatus IN (1, 8) OR (igcms.pstatus=5 AND igcms.iuid=?) OR (igcms.pstatus=6 AND igcms.iuid=?))";
								int rs_pos = 1;
								try (PreparedStatement ps = conn.prepareStatement(sql)) {
									ps.setString(rs_pos++, iuid);
									ps.setString(rs_pos++, MTS_IUID);
									ps.setString(rs_pos++, seg.internalId);
									ps.setString(rs_pos++, seg.groupId);
									try (ResultSet rs3 = ps.executeQuery()) {
										if (rs3.next()) {
											String sname = MetadataObject.escapeSlashes(rs3.getString("cname"));
											int mctype = rs3.getInt("mctype");
											int pstatus = rs3.getInt("pstatus");
											if (sname!=null && !sname.isEmpty()) {
												rest += "/" + sname;
												// Only a non-empty name is cached; an empty name
												// leaves the path unchanged.
												if (contentInfoCache!=null)
													contentInfoCache.put(iuid, new CachedNode(iuid, sname, mctype, pstatus));
											}
										} else {
											// A missing or hidden ancestor makes the whole path
											// unresolvable; the check below returns null at once.
											rest = null;
										}
									}
								} catch (SQLException ex) {
									throw new GenericException(ex);
								} 
							}
						}
					} else {
						rest = "";
					}
					if (rest==null)
						return rest;
				}
			}
		} catch (Exception e) {
			log.error("error on get contentfullpath", e);
		}
		return rest;
	}

	/**
	 * The path of the item of a name in the reference repository folder (base) of the handler's tenant,
	 * null when the folder holds no such item.
	 */
	public static String resolveReferencePath(Connection conn, RequestHandler seg, String db, String base, String name) throws GenericException {
		String path = base + "/" + name;
		return seg.findMetadata(conn, seg.userSession, path, -1) != null ? path : null;
	}

	/**
	 * Looks up "category:defaultValue" in the database's dictionary, loading it on first use, and
	 * returns the text found or defaultValue itself. Example: category "status" and default "A"
	 * look up "status:A".
	 */
	public static String lookupConfigValue(Connection conn, RequestHandler seg, String db, String category, String defaultValue) throws GenericException {
		String res = defaultValue;
		if (db!=null && category!=null && !category.isEmpty()) {
			// A database is loaded only once, even when no dictionary files existed then, because
			// loadDictionaries stores its map before reading.
			if (dictionaries == null || (dictionaries!=null && dictionaries.containsKey(db)==false)) {
				loadDictionaries(conn, seg, db);
			}
			if (dictionaries!=null && dictionaries.containsKey(db)) {
				Map<String, String> dmap = dictionaries.get(db);
				String mapkey = category+":"+defaultValue;
				if (dmap.containsKey(mapkey))
					res = dmap.get(mapkey);
			}
		}
		return res;
	}

	/**
	 * Reads the .json file names under APP_HOME/sysconfig/<system name>/dictionary. Each name, cut
	 * at its first dot, selects a dictionary content at /SYS_Config/dictionary/<name>. Non-empty
	 * entries are stored as "name:key". The map is created first so a failed load is not retried.
	 */
	private static void loadDictionaries(Connection conn, RequestHandler seg, String db) throws GenericException {
		Map<String, String> dmap = null;
		if (!dictionaries.containsKey(db)) {
			dmap = new HashMap<>();
			dictionaries.put(db,dmap);
		} else
			dmap = dictionaries.get(db);
		String app_home = seg.server.APP_HOME;
		if (!app_home.endsWith("/"))
			app_home = app_home + "/";

		String sysName = RequestHandler.getSystemName(conn, seg.server, db);
		String filePath = app_home + "sysconfig/" + sysName + "/dictionary";
		File dir = new File(filePath);
		if (dir.exists() && dir.isDirectory()) {
			File[] flist = dir.listFiles();
			for (int i=0; i<flist.length;i++) {
				if (flist[i].isFile()) {
					String fname = flist[i].getName();
					if (fname.endsWith(".json")) {
						fname = fname.substring(0, fname.indexOf("."));
						DictionaryModel dm = (DictionaryModel) seg.loadContent(conn, db, "/SYS_Config/dictionary/" + fname, false, false);
						 if (dm!=null) {
							 int nDi = dm.entries.size();
							 for (int dii=0; dii<nDi; dii++) {
								 String key = dm.entries.get(dii).key;
								 String value = dm.entries.get(dii).value;
								 // Entries with null or empty text are skipped, so lookups for
								 // them fall back to the default value.
								 if (value==null || (value!=null && value.isEmpty()))
									 continue;
								 dmap.put(fname + ":" + key, value);
							 }
						 }
					}
				}
			}
		}
	}

	/**
	 * Reads sysconfig/ROOT/sys_config.json, or uses default values when it is missing or
	 * unreadable. The values are copied into environment sections and the mail, mirror and SSO
	 * settings. The log level, password rule and, when present, a new license are applied. Any
	 * failure is rethrown as GenericException.
	 */
	public void loadConfig() throws GenericException {
		try {
			String syscfgFolder = paths.getSysConfigFolder();
			syscfgFolder = syscfgFolder.endsWith("/") ? syscfgFolder : syscfgFolder + "/";
			String spath = syscfgFolder + "ROOT" + "/" + "sys_config.json";
			File scfg = new File(spath);
			Environment2 env = environment;
			SystemConfigModel model = null;
			if (scfg.exists() && scfg.canRead()) {
				log.info("** load system config (reading configuration from file)");
				model = objectMapper.readValue(scfg, SystemConfigModel.class);
			} else {
				log.info("** load system config (reading configuration with default values)");
				model = new SystemConfigModel();
			}
			systemConfig = model;
			log.info("** load system config (security snoozing and webserver protection)");
			env.setValue("post_service", "limit_count", Integer.toString(model.postLimitCount));
			env.setValue("post_service", "snooze_time", Integer.toString(model.snoozeTime));
			env.setValue("post_service", "snooze_enable", model.snoozeEnabled ? "true" : "false");
			env.setWebProtection(model.webProtection);
	
			log.info("** load system config (security fileupload limit)");
			Map<String, String> sec = env.sections.get("fileupload");
			if (sec==null) {
				sec = new HashMap<>();
				env.sections.put("fileupload", sec);
			}
			// Megabytes become bytes in int arithmetic: 50 gives 52428800. Values of 2048 or more
			// go past Integer.MAX_VALUE and wrap.
			sec.put("maxfileupload_builkmode", Integer.toString(model.maxBulkUploadMb * 1048576));
			sec.put("maxfileupload", Integer.toString(model.maxUploadMb * 1048576));
	
			log.info("** load system config (h2 loader)");
			env.setValue("h2", "jdbcurl", model.h2JdbcUrl);
			env.setValue("h2", "username", model.h2Username);
			env.setValue("h2", "password", model.h2Password);
			
			// Called after the h2 section is written, since the H2 loader is set up from those
			// values.
			H2Loader.init();

			log.info("** load system config (python information)");
			env.setValue("python", "method", model.pythonMethod);
			env.setValue("python", "path", model.pythonPath);
			env.setValue("python", "url", model.pythonUrl);
			env.setValue("python", "username", model.pythonUsername);
			env.setValue("python", "password", model.getPythonPassword());
			
			log.info("** load system config (r information)");
			env.setValue("rstat", "hostname", model.rHostname);
			env.setValue("rstat", "port", model.rPort);
			env.setValue("rstat", "username", model.rUsername);
			env.setValue("rstat", "password", model.getRPassword());
			env.setValue("rstat", "tempfolder", model.rTempFolder);
			env.setValue("excel_output", "type", model.excelOutputType);

			log.info("** load ocr information");
			env.setValue("ocr", "ocr_engine", model.ocrEngine);
			env.setValue("ocr", "ocr_tess_loc", model.ocrTessLocation);
			
			log.info("** load system config (metacontent mirroring)");
			env.getMirrorConfig().enabled = model.mirrorEnabled;
			env.getMirrorConfig().location = model.mirrorTarget;
			// A key type of "uid" sorts mirrored content by uid (1); any other value gives 0.
			env.getMirrorConfig().sortBy = model.mirrorKeyType.equals("uid") ? 1 : 0;
			env.setValue("tenant_post_proc", "post_class", model.tenantPostClass);			
	
			log.info("** load system config (email sender)");
			MailServerConfig senderCfg = env.getMailConfig();
			if (senderCfg==null) {
				senderCfg = new MailServerConfig();
				env.setMailConfig(senderCfg);
			}
			senderCfg.hostName = model.mailHost;
			senderCfg.setAuthUser(model.mailAccount);
			senderCfg.setPassword(model.getMailPassword());
			senderCfg.portNumber = Integer.toString(model.mailPort);
			senderCfg.sender = model.mailSender;
			senderCfg.senderName = model.mailSenderName;
			senderCfg.encryption = model.mailUseSsl ? "ssl" : "";
			senderCfg.startTls = model.mailUseTls;
			senderCfg.useAuth = model.mailUseAuth;
			senderCfg.timeout = model.mailTimeout;
			senderCfg.charset = model.mailCharset;
			
			log.info("** loading assistant bot configurations");
			env.setValue("assistant_bot", "nlp_enable", model.nlpEnabled ? "true" : "false");
			env.setValue("assistant_bot", "npl_host", model.nlpHost);
			env.setValue("assistant_bot", "npl_port", Integer.toString(model.nlpPort));
			env.setValue("assistant_bot", "agent_thread", Integer.toString(model.agentThreads));
			env.setValue("assistant_bot", "bot_nickname", model.botNickname);
			
			env.setValue("api_key", "gpt_api_key", model.gptApiKey);
			
			log.info("** load system config (security password rules)");
			String password_rule = model.passwordRule;
			env.setValue("security", "password_rule", password_rule);
			env.setValue("security", "server_address", model.getServerAddress());
			env.setValue("security", "wrong_passwd", Integer.toString(model.wrongPasswordLimit));
			env.setValue("security", "wrong_passwd_action", model.wrongPasswordAction);
			env.setValue("security", "twoway_auth", model.twoWayAuth ? "true" : "false");
			// Also stored on UserSession directly; loadEnvironment later reads the same security
			// value and substitutes its default when it is empty.
			UserSession.setPasswordRule(password_rule);
			
			// manual change level
			log.info("** load system config (system loglevel)");
			
			if (model.logLevel!=null && !model.logLevel.isEmpty()) {
				try {
					LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
					JoranConfigurator configurator = new JoranConfigurator();
					configurator.setContext(lc);
					// reset drops the current appenders. The properties are set before doConfigure
					// so logback.xml can refer to app_home, log_filename, LOG_LEVEL and hostname.
					// The test lines that follow show which levels now pass.
					lc.reset();
					String app_home = paths.getHomeFolder();
					String log_file_name = paths.getLogFileName();
					String hostname = OSUtil.getHostName();
					log.info("**** initializing logback log file {}", hostname);
					lc.putProperty("app_home", app_home);
					lc.putProperty("log_filename", log_file_name);
					lc.putProperty("LOG_LEVEL", model.logLevel);
					lc.putProperty("hostname", hostname);
					configurator.doConfigure(paths.getConfigFolder()+"logback.xml");
					// logger order : DEBUG > INFO > WARN > ERROR
					log.debug("logger ==== DEBUG");
					log.info("logger ==== INFO");
					log.warn("logger ==== WARN");
					log.error("logger ==== ERROR");
					log.trace("logger ==== TRACE");
				} catch (Exception e) {
					log.error("Error while changing logger configuration", e);
				}
			}
			log.info("** load system config (sso modules)");
			// Rebuilt on each load, keyed by module id, so modules removed from the file disappear
			// and a duplicate id keeps the last module.
			environment.getSsoModules().clear();
			if (model.ssoModules!=null) {
				int n_sso_module = model.ssoModules.size();
				for (int i=0; i<n_sso_module; i++) {
					SsoModule ssomodule = model.ssoModules.get(i);
					log.info("  --- sso module {} ({})", ssomodule.name, ssomodule.id);
					environment.getSsoModules().put(ssomodule.id, ssomodule);
				}
			}
			
			env.setValue("bpmn", "enabled", Boolean.toString(model.bpmnEnabled));
			String license = model.getLicense(); 
			// A license string longer than 100 characters replaces licenseProps. The old
			// license.dat is copied to license.dat.backup.<timestamp> and then overwritten with
			// the new text.
			if (license!=null && license.length()>100) {
				log.info("=============== Updating license data ===============");
				// decoding license data
				String pcode = decodeLicense(license);
				licenseProps = new Properties();
				StringTokenizer st = new StringTokenizer(pcode, "|");
				while (st.hasMoreTokens()) {
					String prop = st.nextToken();
					if (prop != null && prop.isEmpty() == false) {
						int apos = prop.indexOf("=");
						if (apos > -1) {
							String key = prop.substring(0, apos);
							String value = prop.substring(apos + 1);
							if ("EDITION_INFO".equals(key)) {
								this.editionInfo = value;
							}
							this.licenseProps.put(key, value);
						}
					}
				}

				// create backup file
				String app_home = this.APP_HOME;
				if (app_home.endsWith("/") == false)
					app_home += "/";
				File ls = new File(app_home + "license.dat");
				File lso = new File(app_home + "license.dat.backup." + CommonUtil.formatNow("yyyyMMddHHmmss"));
				// Any failure while copying, including opening license.dat, ends the process
				// through System.exit(0) before the file can be overwritten.
				try {
					try (InputStream in = new FileInputStream(ls); 
							OutputStream out = new FileOutputStream(lso) ) {
						if (ls.exists()) {
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
						}
					}
				} catch (Exception e) {
					log.error("Fatal system error : {}", e.toString(), e);
					System.exit(0);
				}
				try (OutputStream out = new FileOutputStream(ls))
				{
					byte[] strToBytes = license.getBytes(StandardCharsets.UTF_8);
					out.write(strToBytes);
					out.flush();
					log.info("");
					log.info("=============== LOADING SERVER READY ===============");
				}
			}
			
		} catch(Exception e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Empties every cached dictionary, so the next lookupConfigValue reloads the files for its
	 * database.
	 */
	public static void clearDictionaries() {
		dictionaries.clear();
	}
	
	/**
	 * Logs the location each POI class was loaded from. When several POI jars are on the class
	 * path, this shows which copy of each part is in use.
	 */
	public static void logPoiLocations() {
		String poiCore = POIFSFileSystem.class.getClassLoader().getResource("org/apache/poi/poifs/filesystem/POIFSFileSystem.class").getPath();
		log.info("POI Core came from -> {}", poiCore);
		String poiOOXML = POIXMLDocument.class.getClassLoader().getResource("org/apache/poi/ooxml/POIXMLDocument.class").getPath();
		log.info("POI OOXML came from -> {}", poiOOXML);
		String poiScratchpad = HSLFSlideShow.class.getClassLoader().getResource("org/apache/poi/hslf/usermodel/HSLFSlideShow.class").getPath();
		log.info("POI Scratchpad came from -> {}", poiScratchpad);
	}
	
	/**
	 * Returns the SERVER_BOOT_CONFIG group of the given properties file as a name-to-value map.
	 */
	public static Map<String, String> GetBootConfig(File inputFile) throws GenericException {
		ApplProperties properties = OSUtil.readProperties(inputFile);
		return properties.getPropertyGroup("SERVER_BOOT_CONFIG").getPropertyMap();
	}

}
