/*
 * Drives first-time setup of the server's metadata database and sample content as an action
 * handler whose execute method dispatches on the request's action type. A status action returns
 * the step list from steps.json and reports whether the igcserver table already holds a
 * ProductVersion. A connection action test-connects a submitted database through a throwaway pool.
 * A configure action writes the database settings into the properties file and restarts the
 * server, and a step action runs one numbered install step, either loading a SQL script or
 * importing metadata XML. SQL scripts pass through loadSqlFile, which splits them into statements,
 * then executeStatements, which may merge inserts, then executeSqlStatement, which runs each one;
 * failures come back as numeric codes, with the message kept in lastError. doInitialInstall and
 * extractSQL use the same chain without a client, and extractSQL can write the SQL to a file
 * instead of running it.
 */
package com.quatalor.install;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.core.data.meta.MetaImporter;
import com.quatalor.igc.query.types.ColumnTypes;
import com.quatalor.db.pool.ConnectionManager;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.db.pool.DatabaseConfig;
import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.db.pool.SqlStatement;
import com.quatalor.exceptions.GenericException;
import com.quatalor.exceptions.PasswordSecurityException;
import com.quatalor.model.ActionPayload;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ApplProperties;
import com.quatalor.utility.ApplPropertyGroup;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.OSUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance handles one request; the fields below persist between calls, so doInitialInstall
 * can call execute repeatedly on one instance.
 */
public class appInstaller extends RequestHandler {
	private static final Logger logger = LoggerFactory.getLogger(appInstaller.class);
	/**
	 * Taken from the server paths at construction and used as a plain string prefix for "data/"
	 * and "sample_meta/", so it must end with a path separator.
	 */
	private String installDir;
	/**
	 * Set by loadSqlFile and executeSqlStatement when they return 900; execute copies it into the
	 * error result for code 900 and then clears it.
	 */
	private String lastError;
	
	public appInstaller(igcServer server, UserSession userSession, String requestKey, ActionRequest request, boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server,userSession, requestKey, request, scheduled, false, httpSession, flag);
		installDir = server.paths.getInstallDir(); 
	}

	/**
	 * The installed check is done first, on a borrowed IGCBASE connection, and every action that
	 * changes anything refuses with code 113 once ProductVersion exists. Any exception escaping a
	 * case becomes error 900 with the exception message, and the finally block hands back any
	 * IGCBASE connection still held.
	 */
	@Override
	public ActionResult execute() throws GenericException {
		ActionResult actionResult = new ActionResult();
		Properties serverProperties;
		boolean dbConnected = false;
		int errorCode = 0;
		int stepCount = 0;
		Connection metaConn = null;
		int currentStep = -1;
		try {
			// A failed connect is only logged, so the status action can still answer with
			// connected=false on a fresh server that has no metadata database yet.
			try {
				metaConn = server.connectionManager.getConnection("IGCBASE");	
			}catch(Exception e) {
				logger.error("Error on database connection", e);
			}
			if(metaConn!=null) {
				dbConnected = true;
			}
			// With a null connection the query throws inside loadServerProperties, which returns
			// an empty set, so an unreachable database is treated the same as an uninstalled one.
			serverProperties = loadServerProperties(metaConn);
			UserSession userSession = this.userSession;
			// Step requests on an uninstalled server run with a privileged session, so the
			// installer can write metadata before any user exists.
			if (requestContext.actionType == 21 && !serverProperties.containsKey("ProductVersion")) {
				userSession.markPrivileged();
			}
			// The connection is returned before the switch; only the step action borrows a new
			// one.
			server.connectionManager.releaseConnection("IGCBASE", metaConn, this.releaseMode);
			metaConn = null;
			switch (requestContext.actionType) {
			case 24:
				// Reading steps.json can throw a GenericException, which the outer catch turns
				// into error 900.
				InstallConfig config = loadSteps();
				config.productVersion = serverProperties.containsKey("ProductVersion") ? serverProperties.getProperty("ProductVersion") : ""; 
				
				if(serverProperties.containsKey("ProductVersion")) {
					config.installed = true; 
				}else {
					config.installed = false;
					config.appHome = server.getAppHome();
					config.connected = dbConnected;
					// Database settings are exposed only while uninstalled, so an installed server
					// does not report its connection configuration.
					config.databases = server.environment.getDatabaseConfigs();
				}
				actionResult.data = config;
				break;
			case 4:
				if(serverProperties.containsKey("ProductVersion")) {
					actionResult = errorResult(113, null,null);
					return actionResult;
				}else {
					// Only the first entry of databases is used; an empty list throws outside the
					// inner try, and the outer catch reports it as 900.
					InstallConfig reqConfig = (InstallConfig)requestContext.payload;
					DatabaseConfig dbConfig = reqConfig.databases.get(0);			
					ProductInfo productInfo = new ProductInfo();
					ConnectionManager connManager = server.connectionManager;
					Connection sourceConn = null;
					ConnectionPool pool=null;
					// The database type string doubles as the pool id, so the test pool is
					// registered and removed under that name.
					String id = dbConfig.getDataBaseType();
					try {
						connManager.registerDriver(dbConfig.getJdbcDriver(), id, ConnectionManager.toDbType(dbConfig.getDataBaseType()));
						String userPwd = dbConfig.getPlainPassword();
						
						Map<String,String> params = new HashMap<>();
						String appHome = server.getAppHome();
						// Ensures a trailing slash so app_home substitutions join cleanly; for
						// example "/opt/app" becomes "/opt/app/".
						appHome = appHome.endsWith("/") ? appHome : appHome +"/";
						// The key is a regex that matches the literal text ${app_home}.
						params.put("\\$\\{app_home\\}", appHome);
						
						pool = connManager.createPool(dbConfig.isJndi, dbConfig.dbPath, id, dbConfig.getJdbcDriver(), dbConfig.getJdbcUrl(), dbConfig.getUserId(), userPwd, 10, dbConfig.getMaxWaitMills(), false, dbConfig.enableMonitor, params);						
						pool.validationQuery = dbConfig.getValidateSql();
						pool.dbType = ConnectionManager.toDbType(dbConfig.getDataBaseType());
						sourceConn = pool.getConnection(null);
						if (sourceConn != null) {
							// The product name and version are read from the live connection;
							// status "S" is only set on this path.
							Properties db_props = ColumnTypes.readProductProperties(sourceConn);					
							logger.info("********** Database Information **********");
							logger.info("ProductName    : {}", db_props.getProperty("ProductName"));
							logger.info("ProductVersion : {}", db_props.getProperty("ProductVersion"));
							productInfo.status = "S";
							productInfo.productName = db_props.getProperty("ProductName");
							productInfo.productVersion = db_props.getProperty("ProductVersion");
							actionResult.data = productInfo;
						}else {
							// Thrown inside the try, so it is caught below and reported as 900
							// along with the pool's own error text.
							throw new GenericException("Database connection failed! " + pool.lastError);
						}
					}catch(Exception e) {
						logger.error("error on process install", e);
						actionResult = errorResult(900, "Error on connect database! " + e.getMessage(), e);
					}finally {
						server.connectionManager.releaseConnection(id, sourceConn, this.releaseMode);
						sourceConn = null;
						server.connectionManager.removePool(id);
						if(pool!=null) {
							pool.releasePool();
						}
						pool = null;
					}
				}
				break;
			case 26:
				InstallConfig reqConfig = (InstallConfig)requestContext.payload;
				if(serverProperties.containsKey("ProductVersion")) {
					errorCode = 113;
				}
				// Each later stage runs only while errorCode is still 0, so a refused or failed
				// write skips the server restart.
				if(errorCode==0) errorCode = updateDatabaseConfig(reqConfig);
				// On success the server has reloaded its configuration, so later step requests
				// connect to the newly written database.
				if(errorCode==0) errorCode = reloadConfig();
				if(errorCode==0) {
					stepCount = reqConfig.stepCount();
				}
				if(errorCode==0) {
					StepResult result = new StepResult();
					result.complete = false;
					result.step = stepCount;
					actionResult.data = result;
				}else {
					// Only code 900 carries a message; the other codes are passed without text.
					actionResult = errorResult(errorCode, errorCode==900 ? this.lastError : null,null);
					this.lastError = null;
				}
				break;
			case 21:
				if(serverProperties.containsKey("ProductVersion")) {
					errorCode = 113;
				}
				if(errorCode==0) {
					InstallConfig modSteps = (InstallConfig)requestContext.payload;	
					stepCount = modSteps.stepCount();
					currentStep = -1;
					// A missing step parameter sets 114 but leaves currentStep at -1, so no step
					// runs, and the request still ends as error 114.
					if(requestContext.params!=null && requestContext.params.containsKey("step")) {
						String stepId = requestContext.params.get("step");
						currentStep = Integer.parseInt(stepId);
					}else {
						errorCode=114;
					}
					logger.info(">> installing process on : {}",currentStep);
					// The admin password is only checked on step 0, so a weak password fails
					// before any script has changed the database.
					if(currentStep==0) {
						String passwd = null;
						if(requestContext.params!=null && requestContext.params.containsKey("apu")) {
							passwd = requestContext.params.get("apu");
						}
						// A password from the "apu" parameter is RSA-encrypted with the session's
						// key, while "apua" in extra is plain text and used as it is.
						if(passwd!=null && !passwd.isEmpty()) {
							this.validateAdminPassword(this.httpSession, passwd);
						}else {
							if(this.requestContext.extra!=null && this.requestContext.extra.containsKey("apua"))
								this.validateAdminPassword(null, this.requestContext.extra.get("apua"));
						}
					}
					// Borrowed here even when errorCode is set; the outer finally returns it.
					ConnectionPool metaPool = server.connectionManager.getPool("IGCBASE");
					metaConn = server.connectionManager.getConnection("IGCBASE");
					ConnectionPool sourceDB = null;
					Connection sourceConn = null;
					if(errorCode==0) {						
						int dbType = metaPool.dbType;						
						
						// Bounds check: for a list of 5 steps only indexes 0 to 4 run; any other
						// value skips execution and still returns complete=true.
						if((stepCount>currentStep && currentStep>-1)) {
							try{
								InstallStep step = modSteps.getStep(currentStep);
								Map<String,String> params = new HashMap<>();
								// A step with its own dbConfig targets a separate schema; without
								// one it runs against the metadata connection.
								if(step.dbConfig!=null) {
									DatabaseConfig dbConfig = modSteps.databases.get(0);
									if(step.type.equals("meta")) {
										sourceConn = metaConn;
										if(dbConfig!=null) {
											String jdbcUrl = dbConfig.getJdbcUrl();
											   if(dbConfig.getSchemaName()!=null && !dbConfig.getSchemaName().isEmpty())
												   jdbcUrl = jdbcUrl.replace(dbConfig.getSchemaName(), step.dbConfig.schemaName);
											   // These params are passed to the metadata importer,
											   // where they fill connection placeholders in the
											   // imported XML.
											   params.put("db_passwd",step.dbConfig.password);
											   params.put("db_username",step.dbConfig.username);							
											   params.put("db_type", dbConfig.getDataBaseType());
											   params.put("db_driver", dbConfig.getJdbcDriver()); 
											   params.put("db_jdbcurl", jdbcUrl);						    
											   params.put("db_validatesql", dbConfig.getValidateSql());
											   params.put("db_schemaname", step.dbConfig.schemaName);	
										}
									}else {
										ConnectionManager connManager = server.connectionManager;							   
										String jdbcUrl = dbConfig.getJdbcUrl();
										if(dbConfig.getSchemaName()!=null && !dbConfig.getSchemaName().isEmpty())
											jdbcUrl = jdbcUrl.replace(dbConfig.getSchemaName(), step.dbConfig.schemaName);
										Map<String,String> poolParams = new HashMap<>();
										String appHome = server.getAppHome();
										appHome = appHome.endsWith("/") ? appHome : appHome +"/";
										poolParams.put("\\$\\{app_home\\}", appHome);
										
										// The pool is named "sample_db" and uses a 10 000 ms wait,
										// independent of the submitted max wait setting.
										sourceDB = connManager.createPool(dbConfig.isJndi, dbConfig.dbPath, "sample_db", dbConfig.getJdbcDriver(),jdbcUrl, step.dbConfig.username, step.dbConfig.password, 10, 10_000L, false, dbConfig.enableMonitor, poolParams);							   
										sourceConn = sourceDB.getConnection(null);
									}								 
								}else {
									sourceConn = metaConn;
								}
								// When no separate pool was made, the metadata pool is passed as
								// the source pool.
								errorCode = runStep(userSession, metaConn, metaPool, sourceConn, sourceDB !=null ? sourceDB : metaPool, step,dbType, null,params);							
							}catch(Exception e) {
								throw e;
							}finally {
								if(sourceDB!=null) {
									server.connectionManager.releaseConnection(sourceDB.poolName, sourceConn, this.releaseMode);
									sourceConn = null;
									server.connectionManager.removePool(sourceDB.poolName);
									sourceDB.releasePool();
									sourceDB = null;
								}
							}							
						}					
					}

					// Runs only after the last step succeeds; it sets the admin password and
					// optionally renames the admin login.
					if(errorCode==0 && currentStep==stepCount-1) {
						// finish up the last step						
						String passwd = null;
						// Defaults to "admin" when no "anm" parameter is given, which keeps the
						// existing login name.
						String loginId = "admin";
						if(requestContext.params!=null && requestContext.params.containsKey("apu")) {
							passwd = requestContext.params.get("apu");
						}
						if(requestContext.params!=null && requestContext.params.containsKey("anm")) {
							loginId = requestContext.params.get("anm");
						}
						if(passwd!=null && !passwd.isEmpty()) {
							this.updateAdminUser(metaConn, this.httpSession, passwd,loginId);
						}else {
							if(this.requestContext.extra!=null && this.requestContext.extra.containsKey("apua"))
								this.updateAdminUser(metaConn, null, this.requestContext.extra.get("apua"), loginId);
						}
					}
				}
				// complete=true means the requested step finished; the caller advances the step
				// index itself.
				if(errorCode==0) {
					StepResult result = new StepResult();
					result.complete = true;
					result.step = currentStep;
					actionResult.data = result;
				}else {
					actionResult = errorResult(errorCode, errorCode==900 ? this.lastError : null,null);
					this.lastError = null;
				}
				break;
			}
		}catch(Exception e) {
			actionResult = errorResult(900,e.getMessage(), e);
			logger.error("error on process install", e);
		}finally {
			server.connectionManager.releaseConnection("IGCBASE", metaConn, this.releaseMode);
			metaConn = null;
		}
		return actionResult;
	}
	
	/**
	 * Reads steps.json from the install data folder and maps it to InstallConfig through the
	 * server's shared Jackson mapper.
	 */
	private InstallConfig loadSteps() throws GenericException {
		try {
			String jsonData = FileUtil.read(installDir +"data/" +"steps.json");
			InstallConfig config = igcServer.objectMapper.readValue(jsonData, InstallConfig.class);
			return config;
		}catch(Exception e) {
			throw new GenericException(e);
		}
	}
	
	/**
	 * Starts from quatalor.properties, or from the template when that file is missing, updates the
	 * META_DATABASE group, and saves through updateConfig. JNDI settings replace the JDBC driver,
	 * URL and user fields; the JDBC fields are only written when non-null. The method returns 0 or
	 * throws, so its caller's later stages are skipped only by an exception.
	 */
	private int updateDatabaseConfig(InstallConfig installConfig) throws GenericException{
		int errorCode = 0;
		String confDir = server.paths.getConfigFolder();
		String configFilePath = ( confDir + "quatalor.properties");
		File propFile = new File(configFilePath);
		if(!propFile.exists())
			propFile = new File( confDir +"quatalor.properties.template");
		DatabaseConfig config = installConfig.databases.get(0); 
		ApplProperties props = OSUtil.readProperties(propFile);
		ApplPropertyGroup metaConfig = props.getPropertyGroup("META_DATABASE");
		if(metaConfig!=null) {
			metaConfig.setProperty("databasetype", config.getDataBaseType());
			
			if(config.isJndi) {
				metaConfig.setProperty("is_jndi", "true");
				if(config.dbPath!=null) metaConfig.setProperty("db_path", config.dbPath);
			}else {
				if(config.getJdbcDriver()!=null) metaConfig.setProperty("jdbcdriver", config.getJdbcDriver());
				if(config.getJdbcUrl()!=null) metaConfig.setProperty("jdbcurl", config.getJdbcUrl());
				if(config.getUserId()!=null) metaConfig.setProperty("userid", config.getUserId());
				metaConfig.setProperty("password", config.getPassword());
			}
			if(config.getValidateSql()!=null) metaConfig.setProperty("validatesql", config.getValidateSql());			
			props.updateConfig(server.paths.getConfigFolder(), true);
		}else {
			throw new GenericException("META_DATABASE section does not exists on properties templates");
		}
		return errorCode;
	}
	
	/**
	 * Any startup failure maps to code 1, which reaches the client without a message.
	 */
	private int reloadConfig() {
		int errorCode = 0;
		try {
			server.startup(false);
		}catch(Exception e) {
			errorCode = 1;
			logger.error("Error on reloading config file!",e);
		}
		return errorCode;
	}
	
	/**
	 * A "sql" step fills {dbtype} in its file name with a numeric database type; for example
	 * "meta_{dbtype}.msql" with type 3 loads data/meta_3.msql. A "meta" step imports XML from
	 * sample_meta through MetaImporter on the source connection. Other step types do nothing and
	 * return 0.
	 */
	private int runStep(UserSession userSession,Connection metaConn,ConnectionPool metaDb,Connection sourceDBConn,ConnectionPool sourceDB,InstallStep step,int db_type ,BufferedWriter writer,Map<String,String> jsonParams) throws SQLException, Exception {
		int errorCode = 0;
		if(step.type.equals("sql")) {
			boolean doRun = true;
			// the step is skipped for the database types it lists
			if (!step.appliesTo.isEmpty()) {
				int targetCount = step.appliesTo.size();
				for (int targetIndex =0;targetIndex<targetCount;targetIndex++) {
					if (step.appliesTo.get(targetIndex) == db_type) {
						doRun = false;
						break;
					}
				}
			}
			if (doRun) {
				String fileFormat = step.fileName;
				String dbTypeStr = null;
				// A step marked dbType "meta" always runs against the metadata connection and uses
				// its pool's type, even when the step has its own source database.
				if(step.dbType!=null&&step.dbType.equals("meta")) {
					dbTypeStr = Integer.toString(metaDb.dbType);
				}else {
					dbTypeStr = Integer.toString(db_type);
				}				
				String fileName = fileFormat.replace("{dbtype}", dbTypeStr);
				String installSQLFile = this.installDir + "data/" + fileName;
				if(step.dbType!=null&&step.dbType.equals("meta")) {
					errorCode = this.loadSqlFile(metaConn, installSQLFile, metaDb.dbType,step,writer,false);
				}else {
					errorCode = this.loadSqlFile(sourceDBConn, installSQLFile, db_type,step,writer,false);
				}
			}
		}else if(step.type.equals("meta")) {
			// Missing or unreadable files throw, and the caller reports this as 900.
			String xmlDataFile = this.installDir + "sample_meta/" + step.fileName;
			File xmlFile = new File(xmlDataFile);
			if(xmlFile.exists() && xmlFile.canRead()) {
				ActionRequest request = new ActionRequest();
				ActionPayload payload = new ActionPayload();
				payload.data = null;
				payload.flag = true;
				request.payload = payload;
				request.params = new HashMap<>();
				request.params.put("option", "imp_load");				
				request.sessionKey = userSession.getSessionKey();
				// The importer gets a fresh request with option imp_load and this user's session
				// key, so it runs under the installer's privileged session.
				MetaImporter importer = new MetaImporter(this.server, null, this.requestKey, request,false, this.httpSession, false);
				importer.userSession = userSession;				
				importer.importFile(sourceDBConn, userSession, xmlFile,jsonParams);			
			}else {
				throw new GenericException("Error! content " + step.fileName +  " does not exists.");
			}
		}
		return errorCode;
	}
	
	/**
	 * With a session, the value is decrypted using the RSA private key stored on that session;
	 * otherwise it is taken as plain text. The rule requires at least 8 characters with a digit, a
	 * lower- and an upper-case letter, one of @#$%^&+= and no whitespace.
	 */
	private void validateAdminPassword(HttpSession httpSession, String encPassword) throws GenericException, PasswordSecurityException {
		PrivateKey akey = null;
		String plainData = null;
		if(httpSession!=null) {
			akey = (PrivateKey)httpSession.getAttribute("__rsaPrivateKey__"); 
			plainData = CommonUtil.decryptRsa(akey, encPassword);
		}else {
			plainData = encPassword;
		}		
		String regex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,}$";
		// Also stores this rule on UserSession through a static call, so it applies beyond this
		// check.
		UserSession.setPasswordRule(regex);
		if(!UserSession.validatePassword(regex, plainData)) {			
			throw new GenericException("AMPERR_143");
		}
	}
	
	/**
	 * Looks up the admin row's iuid and uses it as the salt for the new hash; if no admin row
	 * exists, the salt is null and the update matches no rows. The same update sets the login
	 * name, so afterwards "admin" no longer matches when loginId differs. Any failure is rethrown
	 * unchecked, and execute reports it as 900.
	 */
	private void updateAdminUser(Connection conn,HttpSession httpSession, String encPassword, String loginId) {
		try {
			PrivateKey akey = null;
			String plainData = null;
			if(httpSession!=null) {
				akey = (PrivateKey)httpSession.getAttribute("__rsaPrivateKey__"); 
				plainData = CommonUtil.decryptRsa(akey, encPassword);
			}else {
				plainData = encPassword;
			}
			String iuid = null;
			String sql = "SELECT iuid FROM igcusers WHERE userid=?";
			try(PreparedStatement ps = conn.prepareStatement(sql)){
				ps.setString(1, "admin");
				ResultSet rs = ps.executeQuery();
				if(rs.next()) {
					iuid = rs.getString("iuid");
				}
				rs.close();
			}catch(SQLException e) {
				throw new GenericException(e);
			}
			String hashed = CommonUtil.saltedSha2(plainData, iuid);
			sql = "UPDATE igcusers SET upasswd=?, userid=? WHERE userid=?";
			try(PreparedStatement ps = conn.prepareStatement(sql)){
				ps.setString(1, hashed);
				ps.setString(2, loginId);
				ps.setString(3, "admin");
				ps.executeUpdate();
			}catch(SQLException e) {
				throw new GenericException(e);
			}
			// The releaseMode is raised to 2 after the write; execute later passes it to
			// releaseConnection for this connection.
			this.releaseMode = 2;
		}catch(Exception e) {
			logger.error("Error while update user password",e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads every pname/content row of igcserver into Properties. Any failure, including a null
	 * connection, rolls back quietly and returns what was read so far, usually empty.
	 */
	private Properties loadServerProperties(Connection conn) {
		Properties properties = new Properties();
		String sql = "SELECT pname, content FROM igcserver";
		try(PreparedStatement ps = conn.prepareStatement(sql)){
			try(ResultSet rs = ps.executeQuery()){				
				while(rs.next()) {
					String key = rs.getString("pname");
					String val = rs.getString("content");
					properties.put(key, val);
				}
			}
		}catch(Exception e) {
			try {conn.rollback();}catch(Exception e1) {}			
			logger.info("Warning >> Server is not installed or cannot find server meta.");
		}
		return properties;
	}
	
	public int loadSqlFile(Connection conn, String filePath, int db_type,InstallStep step,BufferedWriter writer, boolean isSamplDB) {
		int errorCode = 0;
		File file  = new File(filePath);
		String currentDate = CommonUtil.formatNow("yyyyMMddHHmmss");
		Properties props = new Properties();
		// These values fill the CURDATETIME and CURUTCTIME placeholders when SqlBuilder builds
		// each statement.
		props.put("CURDATETIME", currentDate);
		props.put("CURUTCTIME", Long.toString(CommonUtil.currentMillis()));
		if(file.exists() && file.canRead()) {
			try(FileInputStream fis = new FileInputStream(file)){
				try(InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)){
					try(BufferedReader reader = new BufferedReader(isr)){
						String inputLine;
						List<String> statements = new ArrayList<String>();
						String inputBlock = "";
						int statementCount = 0;
						int batchSize = (db_type!=5 && db_type!=74) ? 2 : 100;
						int counter = 0;
						while((inputLine = reader.readLine())!=null) {
							if(inputLine.isEmpty() || inputLine.startsWith("--") || inputLine.startsWith("/*")) continue;
							// For type 67 this exact column line is dropped from table
							// definitions.
							if(db_type==67 && inputLine.trim().equals("position #VARCHAR#(1) #NULL#,") ) continue;
							// Lines are joined without a separator, so script lines must carry
							// their own leading or trailing spaces.
							inputBlock+= inputLine;
							if(inputLine.endsWith(";")) {
								statements.add(inputBlock);
								inputBlock = "";
								statementCount++;
								counter++;
							}
							if(statementCount>0 && statementCount%batchSize==0) {
								errorCode = executeStatements(conn, statements, props, db_type,step,writer,isSamplDB);
								statements.clear();
								statementCount = 0;
								if(errorCode!=0) break;
							}
							// Counter only increases when a statement ends, so on lines that do
							// not end a statement this message repeats at the same count.
							if(counter%100==0) {
								logger.info("data writing processed {}",counter);
							}
						}
						if(errorCode==0) {
							errorCode = executeStatements(conn, statements, props, db_type,step,writer,isSamplDB);
						}
					}
				}
			}catch(Exception e) {
				errorCode = 900;
				logger.error("error on load sql block", e);
				this.lastError = e.getMessage();
			}
		}else {
			errorCode = 112;
		}
		return errorCode;
	}
	
	/**
	 * With a writer, the built SQL is written and not executed, so stmtResult stays 0; otherwise
	 * each statement is run. Processing stops at the first failure unless the step sets
	 * continueOnError; without a step, every failure stops it.
	 */
	private int executeStatements(Connection conn,List<String> statements,Properties props,int db_type,InstallStep step,BufferedWriter writer, boolean isSampleDB)throws IOException {
		int errorCode = 0;
		SqlStatement sqlRef = null;
		String inputLine = null;
		int stmtResult = 0;
		if (db_type == 5 || db_type == 74) {
			// combine consecutive INSERTs into the same table into one multi-row INSERT
			List<String> newStmts = new ArrayList<>();
			int len = statements.size();
			int index = 0;
			int jumpIndex = 0;
			// Merge trace: "INSERT INTO t (a) VALUES (1);" followed by "INSERT INTO t (a) VALUES
			// (2);" becomes "INSERT INTO t (a) VALUES (1), (2);". A run stops at the first
			// non-INSERT, a different table, or a statement without " VALUES ".
			while(index < len) {
				inputLine = statements.get(index);
				if (inputLine.startsWith("INSERT INTO")) {
					String tableName = extractTableName(inputLine);
					jumpIndex = index + 1;
					for( ; statements.size() > jumpIndex ; jumpIndex++ ) {
						String nextStmt = statements.get(jumpIndex);
						if (!nextStmt.startsWith("INSERT INTO")) {
							break;
						}
						String nexTableName = extractTableName(nextStmt);
						int valDataIndex = nextStmt.indexOf(" VALUES ");
						if ( nexTableName.equals(tableName) && valDataIndex > -1) {
							if (inputLine.endsWith(";")) inputLine = inputLine.substring(0, inputLine.length()-1);
							String valData = nextStmt.substring(valDataIndex+" VALUES ".length());
							inputLine += ", "+valData;
						} else {
							break;
						}
					}
					newStmts.add(inputLine);
					// Continues from the first statement that was not merged, so each statement is
					// emitted exactly once.
					index = jumpIndex;
					continue;
				}
				newStmts.add(inputLine);
				index++;
			}
			statements = newStmts;
		}
		int count = statements.size();
		for(int counter = 0;counter<count;counter++) {
			// SqlBuilder converts the generic script text for db_type and may pull values out into
			// parameters.
			sqlRef = SqlBuilder.build(db_type, statements.get(counter), props);
			if(writer!=null) {
				writer.write(sqlRef.getSql()+"\n");
			}else {				
				stmtResult = this.executeSqlStatement(conn, sqlRef, isSampleDB);
			}
			if(stmtResult!=0 && (step==null || !step.continueOnError)) {
				errorCode = stmtResult;
				break;
			}
		}
		return errorCode;
	}

	/**
	 * Returns the text between "INSERT INTO " and the first "(", including any trailing space, so
	 * table names only match when their spacing is identical.
	 */
	private String extractTableName(String inputLine) {
		return inputLine.substring("INSERT INTO ".length(), inputLine.indexOf("("));
	}
	
	/**
	 * Drops a trailing ";" and runs the SQL as a plain statement, or as a prepared one when the
	 * builder produced parameters. When ignoreError is true and a CREATE TABLE fails, the table
	 * named before "(" is truncated instead. Any other failure rolls back and returns 900 with the
	 * message in lastError; a negative update count returns 122.
	 */
	public int executeSqlStatement(Connection conn,SqlStatement inSQL,boolean ignoreError) {		
		int errorCode = 0;
		String sql = null;
		try{
			sql = inSQL.getSql();			
			sql = sql.trim();
			if(sql.endsWith(";")) sql = sql.substring(0,sql.length()-1);
			int retValue = 0;
			boolean isCreateTable = sql.startsWith("CREATE TABLE");
			try {
				if (inSQL.params.isEmpty()) {
					try(Statement stmt = conn.createStatement()){
						retValue = stmt.executeUpdate(sql);
						this.releaseMode = 2;
					}catch(SQLException e) {
						throw e;
					}
				}else {
					try(PreparedStatement ps = conn.prepareStatement(sql)){
						int size = inSQL.params.size();
						for (int key = 0; key < size; key++) {
							ps.setObject(key + 1, inSQL.params.get(key));
						}
						ps.executeUpdate();
						this.releaseMode = 2;
					}catch(SQLException e) {
						throw e;
					}
				}
			}catch(Exception e){
				if(!isCreateTable || !ignoreError) {
					logger.error("error while processing : {}",sql);
					throw new GenericException(e);
				}else {
					// table already exists: empty it instead
					String tableName = sql.substring("CREATE TABLE".length());
					tableName = tableName.substring(0, tableName.indexOf("(")).trim();
					String truncateSql = "TRUNCATE TABLE " + tableName;
					try(Statement stmt = conn.createStatement()){
						retValue = stmt.executeUpdate(truncateSql);
						this.releaseMode = 2;
					}catch(SQLException e1) {
						throw e1;
					}
				}				
			}			
			if(retValue<0) {
				errorCode = 122;
			}
		}catch(Exception e) {
			try {
				if(conn!=null) conn.rollback();
			}catch(Exception e1) {}
			errorCode = 900;
			this.lastError = e.getMessage();
			logger.error("error on execute sql", e);
			logger.error(sql);
		}
		return errorCode;
	}
	
	/**
	 * Runs the connection action, then the step action for every index in steps.json on this same
	 * instance, passing the password as plain text through extra "apua". Step 0 therefore
	 * validates it, and the last step writes it. The first step result with an error stops the
	 * install with an exception.
	 */
	public void doInitialInstall(String newPassword) throws GenericException {
		ActionRequest request = new ActionRequest();
		this.requestContext = request;
		request.actionType = 4;
		this.execute();
		InstallConfig installConfig = this.loadSteps();
		request.payload = installConfig;
		
		request.actionType = 21;
		request.params = new HashMap<>();
		request.extra = new HashMap<>();
		request.extra.put("apua", newPassword);
		int count = installConfig.steps.size();
		for(int index=0;index<count;index++) {
			request.params.put("step", Integer.toString(index));
			ActionResult result2 = this.execute();
			if(result2.error!=null) {
				throw new GenericException("Error on install script : " + result2.error + ": " + result2.message);
			}
		}
	}
		
	/**
	 * Mode "sample" selects the sample scripts; any other mode selects the metadata scripts, and
	 * they are read from the install folder itself, not its data subfolder. Without a path the
	 * scripts are executed on IGCBASE, and sample mode truncates tables whose CREATE fails. With a
	 * path every built statement is written to that file in UTF-8.
	 */
	public void extractSQL(String db_type, String mode, String extractFilePath, String adminPassword) throws GenericException {
		String[] sqlFiles;
		File extractFile = extractFilePath!=null?new File(extractFilePath): null;
		if (mode.equals("sample")) {
			sqlFiles = new String[] { "sample_sch.msql", "sample_dat1.msql", "sample_dat2.msql", "sample_dat3.msql",
					"sample_dat4.msql", "sample_dat5.msql", "sample_dat6.msql", "sample_dat7.msql", "sample_dat8.msql",
					"sample_dat9.msql", "sample_dat10.msql", "sample_dat11.msql", "sample_dat12.msql", "sample_idx.msql" };
		} else {
			sqlFiles = new String[]{ "meta_sch.msql", "meta_dat1.msql","meta_dat2.msql", "meta_dat3.msql", "meta_fnl.msql"};
		}
		int dbType = ConnectionManager.toDbType(db_type);
		if(extractFile==null) {
			try {
				try (Connection conn = server.connectionManager.getConnection("IGCBASE")) {
					for (int counter = 0; counter < sqlFiles.length; counter++) {
						logger.info(" --------  processing step {}", counter);
						int rc = this.loadSqlFile(conn, server.paths.getInstallDir() + sqlFiles[counter], dbType,null,null, mode.equals("sample"));
						if(rc!=0) throw new GenericException("Error on install script : " + rc + ": " + this.lastError);
						logger.info(" **** done successfully");
					}
					// Executed metadata installs set the password through updateAdminUser, using
					// the salted hash.
					if (mode.equals("meta")) {
						this.updateAdminUser(conn, null, adminPassword, "admin");
					}
				} catch (Exception e) {
					throw e;
				}				
			}catch(Exception e) {
				throw new GenericException(e);
			}
		}else {
			try (FileOutputStream os = new FileOutputStream(extractFile)){
				try (OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)){
					try (BufferedWriter writer = new BufferedWriter(osw)){
						// Type 1 output gets this header line before any statement.
						if(dbType==1) writer.write("SET DEFINE OFF;\n");
						for (int counter = 0; counter < sqlFiles.length; counter++) {
							logger.info(" --------  processing step {}", counter);
							int rc = this.loadSqlFile(null, server.paths.getInstallDir() + sqlFiles[counter], dbType,null,writer, mode.equals("sample"));
							if(rc!=0) throw new GenericException("Error on install script : " + rc + ": " + this.lastError);
							logger.info(" **** done successfully");
						}
						if (mode.equals("meta")) {
							// The written file carries an unsalted SHA-1 hex hash in upper case,
							// unlike the salted hash used when executing.
							String hashed = CommonUtil.bytesToHexUpper(CommonUtil.sha1Bytes(adminPassword)).toUpperCase();
							String sql = "UPDATE igcusers SET upasswd='" + hashed + "' WHERE userid='admin'";
							writer.write("\n\n");
							writer.write(sql +";");
							writer.write("\n");
						}
						writer.flush();
					}
				}
			}catch(Exception e) {
				throw new GenericException(e);
			}
		}
	}
	
	
	/**
	 * JSON reply for the configure and step actions: step holds the step count or the finished
	 * index.
	 */
	class StepResult {
		@JsonProperty("step")
		public int step;
		
		@JsonProperty("complete")
		public boolean complete;
	}
	
	/**
	 * JSON reply for the connection test, filled from the driver's product properties when it
	 * connects.
	 */
	class ProductInfo {
		@JsonProperty("status")
		public String status;
		
		@JsonProperty("errormessage")
		public String errorMessage;
		
		@JsonProperty("prodname")
		public String productName;
		
		@JsonProperty("prodversion")
		public String productVersion;
	}
}
