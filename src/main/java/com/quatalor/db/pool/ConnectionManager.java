package com.quatalor.db.pool;

import com.quatalor.authorization.ConfigManager;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.limits.LimitConfigs;
import com.quatalor.rpc.igcServer;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The named connection pools of the server ("IGCBASE" is the base repository). A connection taken
 * with getConnection goes back with releaseConnection: mode 2 commits its work, any other mode
 * (and the two-argument form, used on errors) rolls it back.
 */
public class ConnectionManager {

	private static final Logger LOG = LoggerFactory.getLogger(ConnectionManager.class);

	/** release mode that commits the connection's work (as Connection.TRANSACTION_READ_COMMITTED) */
	private static final int RELEASE_COMMIT = 2;

	/** database type of an unknown database name, as ConnectionPool starts with */
	private static final int DB_TYPE_OTHER = 100;

	/** the data sources of the servlet container (JNDI), by name */
	public static final Map<String, DataSource> jndiDataSources = new ConcurrentHashMap<String, DataSource>();

	/** the file of the config folder that holds the row limit rules and the like */
	private static final String LIMITS_FILE = "limits.json";

	private static final Map<String, LimitConfigs> limitConfigs = new ConcurrentHashMap<String, LimitConfigs>();

	/** the manager of the server, made by create */
	public static ConnectionManager instance = null;

	private final Map<String, ConnectionPool> pools = new ConcurrentHashMap<String, ConnectionPool>();
	private final Map<String, Integer> dbTypes = new ConcurrentHashMap<String, Integer>();

	private ConnectionManager() {
	}

	/**
	 * Returns the manager of the server; the first call makes it.
	 */
	public static synchronized ConnectionManager create(igcServer server) {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	/**
	 * Database type number of a database type name ("h2", "oracle", ...) or of a number given as
	 * text.
	 */
	public static int toDbType(String dbType) {
		if (dbType == null) {
			return DB_TYPE_OTHER;
		}
		String name = dbType.trim().toLowerCase();
		if (!name.isEmpty() && name.chars().allMatch(Character::isDigit)) {
			return Integer.parseInt(name);
		}
		switch (name) {
		case "oracle":
			return 1;
		case "mysql":
			return 5;
		case "mssql":
		case "sqlserver":
			return 12;
		case "postgresql":
		case "postgres":
			return 53;
		case "h2":
			return 60;
		case "mongodb":
			return 65;
		case "elasticsearch":
			return 66;
		case "mariadb":
			return 74;
		case "derby":
			return 85;
		default:
			return DB_TYPE_OTHER;
		}
	}

	/**
	 * The database type settings of limits.json in the config folder (null: the config folder of
	 * the server), read once; without that file there are no row limit rules.
	 */
	public static LimitConfigs getConfigs(String configFolder) {
		String folder = configFolder != null ? configFolder : ConfigManager.getInstance().getConfigFolder();
		return limitConfigs.computeIfAbsent(folder, ConnectionManager::readLimitConfigs);
	}

	private static LimitConfigs readLimitConfigs(String folder) {
		File file = new File(folder, LIMITS_FILE);
		if (file.isFile()) {
			try {
				return igcServer.objectMapper.readValue(file, LimitConfigs.class);
			} catch (IOException e) {
				LOG.error("error on reading {}", file, e);
			}
		}
		return new LimitConfigs();
	}

	/**
	 * Loads the JDBC driver class of the pool that will be made under the name, and keeps the
	 * database type for it.
	 */
	public void registerDriver(String driver, String name, int dbType) {
		dbTypes.put(name, dbType);
		if (driver == null || driver.isEmpty()) {
			return;
		}
		try {
			Class.forName(driver);
			LOG.debug("JDBC driver {} loaded for {}", driver, name);
		} catch (ClassNotFoundException e) {
			LOG.error("JDBC driver {} for {} not found", driver, name);
		}
	}

	/**
	 * Makes the pool under the name, in place of a pool of that name made before. Each params key
	 * is a regular expression in the url that is replaced by its value (${app_home} and the like).
	 * With jndi the url names a data source of the container.
	 */
	public ConnectionPool createPool(boolean jndi, String dbPath, String name, String driver, String url, String user,
			String password, int poolSize, long maxWaitMillis, boolean debugMode, boolean monitor,
			Map<String, String> params) {
		String jdbcUrl = url;
		if (jdbcUrl != null && params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				jdbcUrl = jdbcUrl.replaceAll(p.getKey(), Matcher.quoteReplacement(p.getValue()));
			}
		}
		ConnectionPool pool = new ConnectionPool(name, driver, jdbcUrl, user, password, poolSize, maxWaitMillis);
		if (jndi) {
			pool.setJndi(true);
			pool.setJndiName(jdbcUrl);
		}
		pool.setDbPath(dbPath);
		pool.debugMode = debugMode;
		pool.monitorEnabled = monitor;
		if (dbTypes.containsKey(name)) {
			pool.dbType = dbTypes.get(name);
		}
		ConnectionPool old = pools.put(name, pool);
		if (old != null) {
			old.releasePool();
		}
		LOG.info("connection pool {} created ({})", name, jndi ? "jndi" : "dbcp");
		return pool;
	}

	/**
	 * Makes a pool over a data source of the container under the key.
	 */
	public void registerDataSource(String key, DataSource dataSource) {
		jndiDataSources.put(key, dataSource);
		ConnectionPool pool = new ConnectionPool(key, dataSource);
		pool.setJndi(true);
		ConnectionPool old = pools.put(key, pool);
		if (old != null) {
			old.releasePool();
		}
	}

	public ConnectionPool getPool(String name) {
		return name == null ? null : pools.get(name);
	}

	/**
	 * Takes the pool out of the manager; closing it is left to the caller.
	 */
	public void removePool(String name) {
		if (name != null) {
			pools.remove(name);
		}
	}

	/**
	 * Closes every pool and forgets it.
	 */
	public void reset() {
		for (ConnectionPool pool : pools.values()) {
			pool.releasePool();
		}
		pools.clear();
	}

	public Connection getConnection(String name) throws GenericException {
		ConnectionPool pool = getPool(name);
		if (pool == null) {
			throw new GenericException("connection pool " + name + " not found");
		}
		return pool.getConnection(null);
	}

	/**
	 * A connection of the given pool, opened with the password when one is given.
	 */
	public Connection getConnection(ConnectionPool pool, String password) throws GenericException {
		if (pool == null) {
			throw new GenericException("no connection pool");
		}
		return pool.getConnection(password);
	}

	/**
	 * Rolls the connection's work back and gives it back to its pool.
	 */
	public void releaseConnection(String name, Connection connection) {
		release(name, connection, false);
	}

	public void releaseConnection(String name, Connection connection, int mode) {
		release(name, connection, mode == RELEASE_COMMIT);
	}

	public void releaseConnection(ConnectionPool pool, Connection connection, int mode) {
		release(pool == null ? null : pool.poolName, connection, mode == RELEASE_COMMIT);
	}

	private void release(String name, Connection connection, boolean commit) {
		if (connection == null) {
			return;
		}
		try {
			if (!connection.isClosed() && !connection.getAutoCommit()) {
				if (commit) {
					connection.commit();
				} else {
					connection.rollback();
				}
			}
		} catch (Exception e) {
			LOG.error("error on ending the transaction of a {} connection", name, e);
		} finally {
			try {
				connection.close();
			} catch (Exception e) {
				LOG.error("error on giving back a {} connection", name, e);
			}
		}
	}
}
