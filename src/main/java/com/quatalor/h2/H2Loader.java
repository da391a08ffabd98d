package com.quatalor.h2;

import com.quatalor.authorization.Environment2;
import com.quatalor.rpc.igcServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the H2 engine into the JDBC driver manager. H2 keeps the base repository (IGCBASE) in a
 * file below the application home (a "jdbc:h2:~/..." url, see ConnectionPool.setDbPath) and the
 * h2 database of the system configuration (section "h2": jdbcurl, username, password).
 */
public class H2Loader {

	private static final Logger LOG = LoggerFactory.getLogger(H2Loader.class);

	public static void init() {
		org.h2.Driver driver = org.h2.Driver.load();
		LOG.info("H2 engine {}.{} loaded", driver.getMajorVersion(), driver.getMinorVersion());
		Environment2 env = igcServer.getInstance().environment;
		String url = env == null ? null : env.getValue("h2", "jdbcurl");
		if (url != null && !url.isEmpty()) {
			LOG.info("h2 database of the system configuration: {}", url);
		}
	}
}
