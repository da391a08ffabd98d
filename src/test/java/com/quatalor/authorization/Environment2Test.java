package com.quatalor.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.db.pool.DatabaseConfig;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.OSUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start's environment from the shipped config/quatalor.properties and the base repository pool it leads to. */
class Environment2Test {

	@TempDir
	Path home;

	@Test
	void readsTheBaseRepositoryAndSectionsFromTheShippedSettings() throws Exception {
		Environment2 env = new Environment2(igcServer.getInstance(),
				OSUtil.readProperties(new File("apphome/config/quatalor.properties")), false);
		DatabaseConfig base = env.getDatabaseConfigs().get(0);
		assertEquals("IGCBASE", base.getName());
		assertEquals("org.h2.Driver", base.getJdbcDriver());
		assertEquals("jdbc:h2:~/data/igcbase", base.getJdbcUrl());
		assertEquals("8080", env.getValue("server", "port"));
		env.setValue("security", "password_rule", "^.{8,}$");
		assertEquals("^.{8,}$", env.getValue("security", "password_rule"));
	}

	@Test
	void anH2FileDatabaseLiesBelowTheApplicationHome() throws Exception {
		igcServer server = TestServer.start(home, "environment");
		DatabaseConfig base = server.environment.getDatabaseConfigs().get(0);

		base.setJdbcUrl("jdbc:h2:~/data/igcbase");
		server.initDatabases(false);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		assertTrue(Files.exists(home.resolve("data/igcbase.mv.db")));

		base.setJdbcUrl("jdbc:h2:/tmp/outside");
		server.initDatabases(false);
		assertThrows(GenericException.class, () -> server.connectionManager.getConnection(igcServer.BASE_DB_KEY));
	}
}
