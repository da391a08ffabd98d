/*
 * Builds and hands out JDBC connections for one named database, from either a supplied JNDI
 * DataSource or a DBCP BasicDataSource built lazily from the public tuning fields. connect,
 * reached through getConnection, first runs initDataSource, which builds the pool once. Those
 * fields must therefore be set before the first connect or getDataSource call, and later changes
 * apply only after releasePool drops the pool. connect then takes the JNDI source, a direct
 * DriverManager login or the pool, and turns any failure into a GenericException, keeping its
 * message in lastError.
 */
package com.quatalor.db.pool;

import com.quatalor.monitor.ConnectionMonitor;
import com.quatalor.monitor.MonitorFactory;
import com.quatalor.monitor.MonitorHandle;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic connection pool for databases, backed either by a DBCP data source
 * or by a JNDI data source.
 */
public class ConnectionPool {

	private static final Logger log = LoggerFactory.getLogger(ConnectionPool.class);

	private int poolSize;
	private long maxWaitMillis;
	public String poolName;
	private String password;
	private String driverClassName;
	private String url;
	private String username;
	private DataSource jndiDataSource;
	public static final int MODE_NONE = 0, MODE_LOW = 1, MODE_HIGH = 2;
	public boolean monitorEnabled = true;
	public int monitorLevel = MODE_HIGH;
	public static final int FLAG_NONE = 0, FLAG_1 = 1, FLAG_2 = 2, FLAG_4 = 4, FLAG_8 = 8;
	/**
	 * Message of the last failure in connect; a later successful connect does not clear it.
	 */
	public String lastError = null;

	public String initSql = null;
	public boolean ignoreErrors = false;
	public boolean unused = false;
	public String validationQuery = "";

	public String poolLabel = null;
	/**
	 * Checked by initDataSource: 60 enables the h2 path rules, 85 with user "dummy" sets no
	 * credentials, 53 and 68 get no query or validation timeouts, 68 turns rollback-on-return off,
	 * and 1 or 55 get a default validation query.
	 */
	public int dbType = 100;
	public boolean debugMode = false;
	public int retryCount = 0;
	public String schemaName = null, catalogName = null;

	public int idleCheck = 0;

	public static final int TYPE_NONE = 0, TYPE_ONE = 1, TYPE_TWO = 2, TYPE_THREE = 3;

	public boolean abandoned = false;
	public int abandonedTimeout = 0;
	public int minEvictIdle = 5;

	public static final int DEFAULT_TIMEOUT_SEC = 600;
	public static final int LONG_TIMEOUT_SEC = 60 * 60 * 2;
	/**
	 * Seconds; positive values and -1 pass to the pool unchanged, while 0 or other negatives
	 * become DEFAULT_TIMEOUT_SEC.
	 */
	public int queryTimeout = 0;
	public int validationTimeout = 0;
	/**
	 * initDataSource overwrites maxIdle with the adjusted poolSize and caps initialSize and
	 * minIdle at it; poolSize 1 gives an initial size of 1, not 5.
	 */
	public int initialSize = 5, maxIdle = 5, minIdle = 0;

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	/** the data source the pool's connections come from */
	public DataSource getDataSource() {
		// Any set JNDI source is returned regardless of jndiEnabled; otherwise the DBCP pool is
		// built if needed, and the result is null if that build failed.
		if (jndiDataSource != null) {
			return jndiDataSource;
		}
		initDataSource();
		return dataSource;
	}

	public ConnectionPool(String connName, String jdbcDriver, String jdbcUrl, String userid, String password,
			int poolSize, long maxWaitMills) {
		this.poolName = connName;
		this.driverClassName = jdbcDriver;
		this.url = jdbcUrl;
		this.username = userid;
		this.password = password;
		this.poolSize = poolSize;
		this.maxWaitMillis = maxWaitMills;
		this.lastError = null;
	}

	public ConnectionPool(String connName, DataSource dataSource) {
		this.poolName = connName;
		this.jndiDataSource = dataSource;
		this.lastError = null;
	}

	/**
	 * True when bit 4 or bit 8 is set: 5 (4+1) gives true, 3 (2+1) gives false.
	 */
	public static boolean hasFlag(int flags) {
		return ((flags & FLAG_4) == FLAG_4) || ((flags & FLAG_8) == FLAG_8);
	}

	public int getPoolSize() {
		return poolSize;
	}

	public static int parseTimeUnit(String timeunit) {
		int value = 0;

		if ("min".equals(timeunit)) {
			value = 1;
		} else if ("hour".equals(timeunit)) {
			value = 2;
		} else if ("day".equals(timeunit)) {
			value = 3;
		}
		return value;
	}

	public static String timeUnitName(int timeUnit) {
		String timeunit = null;

		switch (timeUnit) {
		case 1:
			timeunit = "min";
			break;
		case 2:
			timeunit = "hour";
			break;
		case 3:
			timeunit = "day";
			break;
		default:
			timeunit = "";
		}
		return timeunit;
	}

	// initialize datasource pool
	private void initDataSource() {
		try {
			// A built pool is reused as is, ignoring changed fields until releasePool resets it to
			// null.
			if (dataSource == null) {
				log.debug("initializing pool source (dbcp)");
				dataSource = new BasicDataSource();
				dataSource.setUrl(url);
				dataSource.setDriverClassName(driverClassName);

				// h2 file databases must reside below the home directory
				if (dbType == 60) {
					// Worked example: "jdbc:h2:file:~/db/app" gives p2 "file:~/db/app", prefix
					// "file" and path "~/db/app"; "jdbc:h2:~/app" has no colon after the scheme,
					// so the whole rest is the path; "jdbc:h2:mem:test" yields no path and keeps
					// its url.
					if (url.toLowerCase().startsWith("jdbc:h2:")) {
						String p2 = url.substring("jdbc:h2:".length());
						String fm = null;
						if (p2.indexOf(":") > 0) {
							fm = p2.substring(0, p2.indexOf(":"));
						}
						String path = null;
						if (fm != null && fm.equalsIgnoreCase("file")) {
							path = p2.substring(p2.indexOf(":") + 1);
						} else if (fm == null) {
							path = p2;
						}
						// A path that does not normalize to a "~" form throws, which the catch
						// below only logs, leaving the pool null; otherwise "~" is resolved and
						// any "file:" prefix kept.
						if (path != null && !path.isEmpty()) {
							if (!CommonUtil.normalizePath(path).startsWith("~")) {
								throw new GenericException("AMPERR_221");
							}
							dataSource.setUrl("jdbc:h2:" + (fm != null ? fm + ":" : "") + resolveHome(CommonUtil.normalizePath(path)));
						}
					}
				} else if (dbType == 85 && username != null && username.equals("dummy")) {
					log.debug("ignore derby password");
				} else {
					// Null, empty, "empty" or "blank" (any case) users leave the pool without
					// credentials.
					if (username != null && (!username.isEmpty())) {
						if ((!username.equalsIgnoreCase("empty") && (!username.equalsIgnoreCase("blank")))) {
							dataSource.setUsername(username);
							dataSource.setPassword(password);
						}
					}
				}

				// setup pool parameters
				if ((poolSize > 1 && poolSize < maxIdle) || poolSize < 1) {
					poolSize = Math.max(poolSize, Math.max(maxIdle, 2));
				}

				if (!(dbType == 53 || dbType == 68)) {
					if (queryTimeout > 0 || queryTimeout == -1) {
						dataSource.setDefaultQueryTimeout(queryTimeout);
					} else {
						dataSource.setDefaultQueryTimeout(DEFAULT_TIMEOUT_SEC);
					}
				}

				// set validation things
				if (validationQuery != null && !validationQuery.isEmpty()) {
					dataSource.setValidationQuery(validationQuery);
					if (!(dbType == 53 || dbType == 68)) {
						dataSource.setValidationQueryTimeout(10);
					}
				} else {
					switch (dbType) {
					case 1:
					case 55: {
						String validationQuery = "SELECT 1 FROM DUAL";
						dataSource.setValidationQuery(validationQuery);
						dataSource.setValidationQueryTimeout(10);
					}
						break;
					default:
						break;
					}
				}

				// disable rollback on return for this database type
				if (dbType == 68) {
					dataSource.setRollbackOnReturn(false);
				}

				// maxIdle now equals poolSize, so the idle cap and the max total both use the
				// adjusted poolSize.
				maxIdle = poolSize;
				dataSource.setTestOnBorrow(true);
				dataSource.setTestOnReturn(true);
				dataSource.setTestWhileIdle(true);
				dataSource.setMaxIdle(Math.min(maxIdle, poolSize));
				dataSource.setMinIdle(Math.min(minIdle, Math.min(maxIdle, poolSize)));
				dataSource.setMaxTotal(poolSize);
				dataSource.setMinEvictableIdleTimeMillis(60000);
				dataSource.setTimeBetweenEvictionRunsMillis(60000);
				dataSource.setMaxWaitMillis(maxWaitMillis);
				// Effective after these calls: eviction runs every 10 minutes, idle connections
				// become evictable after 60 seconds, and each connection's lifetime is capped at
				// 10 minutes.
				dataSource.setTimeBetweenEvictionRunsMillis(10 * 60 * 1000);
				dataSource.setSoftMinEvictableIdleTimeMillis(10 * 60 * 1000);
				dataSource.setMinEvictableIdleTimeMillis(60 * 1000);
				dataSource.setMaxConnLifetimeMillis(10 * 60 * 1000);
				dataSource.setNumTestsPerEvictionRun(10);
				dataSource.setAccessToUnderlyingConnectionAllowed(true);

				dataSource.setInitialSize(Math.min(initialSize, poolSize));
				dataSource.setLogAbandoned(true);
				// Pooled connections start with auto-commit off, so callers must commit or roll
				// back.
				dataSource.setDefaultAutoCommit(false);
				log.debug("initializing pool source (dbcp) ==> successful");
			}
		} catch (Exception ex) {
			// Failures are only logged; the null dataSource makes the next call retry the whole
			// build.
			log.error(">> error while initialize pool (tomcat dbcp)", ex);
			dataSource = null;
		}
	}

	public synchronized void closeConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception ex) {
			log.error(">> error while closing connection", ex);
		}
	}

	/**
	 * Synchronized, so attempts through one pool run one at a time; connect returns a connection
	 * or throws, and the error is wrapped again.
	 */
	public synchronized Connection getConnection(String password) throws GenericException {
		Connection conn = null;
		try {
			conn = connect(password);
		} catch (GenericException he) {
			log.error("Error on connecting datasource", he);
			throw new GenericException(he);
		}
		return conn;
	}

	/**
	 * Tests whether a connection can be obtained with the given password.
	 * 
	 * @throws GenericException
	 * @return true if a connection was obtained
	 */
	public boolean testConnection(String password) throws GenericException {
		// The connection is closed right away; a failed attempt reaches the caller as
		// getConnection's GenericException.
		Connection conn = getConnection(password);
		boolean success = false;
		if (conn != null) {
			success = true;
		}
		closeConnection(conn);
		return success;
	}

	public synchronized Connection getConnectionWithTimeout(String password, long timeout) throws GenericException {
		long startTime = System.nanoTime();
		Connection connect;
		while ((connect = getConnection(password)) == null) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
			}
			// nanoTime makes the elapsed check immune to wall-clock changes; null comes back once
			// it reaches timeout milliseconds.
			if (TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS) >= timeout) {
				return null;
			}
		}
		return connect;
	}

	public synchronized void releasePool() {
		try {
			// If close throws, the reference is kept and the error only logged; otherwise the next
			// connect builds a fresh pool.
			if (dataSource != null) {
				dataSource.close();
			}
			dataSource = null;
		} catch (Exception ex) {
			log.error("datasource (tomcat dbcp) release error", ex);
		}
	}

	private BasicDataSource dataSource = null;
	private boolean driverRegistered = false;
	private boolean jndiEnabled = false;
	private String jndiName;
	private String dbPath = null;

	private Connection connect(String password) throws GenericException {
		Connection connection = null;
		MonitorHandle mon = null;
		if (monitorEnabled) {
			ConnectionMonitor.setLevel(monitorLevel);
			mon = MonitorFactory.start("monproxy-interface (connection=" + poolName + ")");
		}

		// apache datasource
		initDataSource();

		try {
			Properties userDetails = new Properties();

			// collect user and password details
			if (username != null && (!username.isEmpty())) {
				if ((!username.equalsIgnoreCase("empty") && (!username.equalsIgnoreCase("blank")))) {
					userDetails.setProperty("user", username);
				}
			}

			// A non-null argument wins even when empty: "" with stored "abc" sends "", null with
			// stored "abc" sends "abc", and both null or empty send no password.
			if ((password != null && (!password.isEmpty())) || (this.password != null && (!this.password.isEmpty()))) {
				userDetails.setProperty("password", password != null ? password : (this.password == null ? "" : this.password));
			}

			// set timeout params
			userDetails.setProperty("connectTimeout", "30000");
			// The login timeout is JVM-wide, so 60 seconds applies to every DriverManager login,
			// not only this pool's.
			DriverManager.setLoginTimeout(60);

			switch (dbType) {
				default: {
					int retry = 0;
					if (isJndi()) {
						if (jndiDataSource != null) {
							connection = jndiDataSource.getConnection();
						} else {
							log.error("=====> JNDI datasource {} not found!", getJndiName());
						}
					} else {
						try {
							logPoolStatus();
							// A non-null password, unless the user is "empty" or "blank", opens a
							// direct DriverManager connection with userDetails, outside DBCP's
							// limits and auto-commit default; null borrows from the pool.
							if (password != null && (!"empty".equalsIgnoreCase(username) && (!"blank".equalsIgnoreCase(username)))) {
								connection = DriverManager.getConnection(dataSource.getUrl(), userDetails);
							} else {
								connection = dataSource.getConnection();
							}
							if (connection != null && connection.isClosed()) {
								log.warn("evict closed connection for resource cleaning ({})", retry);
								connection = null;
							}
						} catch (Exception ex) {
							try {
								if (connection != null)
									connection.close();
								connection = null;
							} catch (Exception ig) {
							}
							log.error("error on poolable dataconnection : try count {}", retry, ex);
							throw new GenericException(ex);
						}
						retry++;
					}

					if (connection != null) {
						return (monitorEnabled) ? ConnectionMonitor.wrap(connection) : connection;
					}
					throw new GenericException("connection failed");
				}
			}

		} catch (Exception ex) {
			// Every failure lands here, the GenericException thrown above included: it is logged
			// with the url, its message kept in lastError, and rethrown wrapped.
			log.error("Can't create a new connection for {}", url, ex);
			lastError = ex.getMessage();
			try {
				if (connection != null) {
					connection.close();
				}
				connection = null;
			} catch (Exception ig) {
			}
			throw new GenericException(ex);
		} finally {
			if (mon != null) {
				mon.stop();
			}
		}
	}

	private void logPoolStatus() {
		log.debug("*** db_debug *** {}, {} Act/MaxCon {}/{} : Idl/MaxIdl {}/{}", this.poolName, this.poolLabel,
				dataSource.getNumActive(), dataSource.getMaxTotal(), dataSource.getNumIdle(), dataSource.getMaxIdle());
	}

	private Driver getRegisteredDriver(String driver) {
		Driver jdbcDriver = null;
		try {
			log.debug("Get registered driver {}", driver);
			jdbcDriver = DriverManager.getDriver(driver);
		} catch (Exception e) {
		}
		return jdbcDriver;
	}

	private void registerDriver(String driver) {

		// Registration happens once per instance; a failure is only logged, leaving
		// driverRegistered false so a later call retries.
		if (driverRegistered) {
			return;
		}

		try {
			DriverManager.registerDriver((Driver) Class.forName(driver).getDeclaredConstructor().newInstance());
			log.debug("Registered JDBC driver {}", driver);
			this.driverRegistered = true;
		} catch (Exception e) {
			log.error("Can't register JDBC driver: {}, Exception: ", driver, e);
		}
	}

	public boolean isJndi() {
		return jndiEnabled;
	}

	public void setJndi(boolean jndiEnable) {
		this.jndiEnabled = jndiEnable;
	}

	public void setJndiName(String jndiName) {
		// Null or empty names are ignored. The lookup in ConnectionManager.jndiDataSources happens
		// now, so that map must be filled first, and a missing name is only logged. jndiEnabled is
		// left untouched.
		if ((jndiName == null) || (StringUtils.isEmpty(jndiName))) {
			return;
		}
		this.jndiName = jndiName;
		if (ConnectionManager.jndiDataSources.containsKey(jndiName)) {
			this.jndiDataSource = ConnectionManager.jndiDataSources.get(jndiName);
		} else {
			log.error("==========> JNDI datasource {} not found!", jndiName);
		}
	}

	public String getJndiName() {
		return jndiName;
	}

	/**
	 * Sets the folder that "~" stands for in an h2 file url: dbPath below the application home,
	 * or the application home itself when dbPath is empty.
	 */
	public void setDbPath(String dbPath) {
		this.dbPath = dbPath;
	}

	// h2 path "~/name" (or "~name") with "~" turned into the database folder
	private String resolveHome(String path) {
		File home = new File(igcServer.getInstance().getAppHome());
		if (dbPath != null && !dbPath.isEmpty()) {
			home = new File(home, dbPath);
		}
		// Example: dbPath "db" under app home "/srv/app" and path "~sales" give rest "/sales",
		// appended to the normalized absolute path of /srv/app/db.
		String rest = path.substring(1);
		if (!rest.startsWith("/")) {
			rest = "/" + rest;
		}
		return CommonUtil.normalizePath(home.getAbsolutePath()) + rest;
	}
}
