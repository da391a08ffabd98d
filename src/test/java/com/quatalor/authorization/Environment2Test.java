/*
 * Starts a test server, takes the first database config from its environment and rewrites its JDBC
 * URL before each call to initDatabases. A "~"-relative H2 URL must create its file under the
 * temporary application home, while an absolute path outside that home makes getting a base
 * connection throw GenericException.
 */
package com.quatalor.authorization;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.db.pool.DatabaseConfig;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The base repository pool the start's environment leads to: an H2 file lies below the application home. */
class Environment2Test {

	@TempDir
	Path home;

	@Test
	void anH2FileDatabaseLiesBelowTheApplicationHome() throws Exception {
		igcServer server = TestServer.start(home, "environment");
		DatabaseConfig base = server.environment.getDatabaseConfigs().get(0);

		// The "~" is expected to resolve to the application home, so the H2 file appears at
		// home/data/igcbase.mv.db.
		base.setJdbcUrl("jdbc:h2:~/data/igcbase");
		server.initDatabases(false);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		// A connection is taken and released so the database file exists before the check below.
		server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		assertTrue(Files.exists(home.resolve("data/igcbase.mv.db")));

		base.setJdbcUrl("jdbc:h2:/tmp/outside");
		server.initDatabases(false);
		assertThrows(GenericException.class, () -> server.connectionManager.getConnection(igcServer.BASE_DB_KEY));
	}
}
