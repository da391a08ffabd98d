/*
 * Runs the installer's actions against one server, started once for the class in a static temp
 * home. The tests share that state, so their order matters: Order puts the connection check first,
 * before the install test moves the repository from not installed to installed. Each request is
 * executed through TestServer.installer. Install configs are read from the home's
 * install/data/steps.json, with the database list replaced by one H2 entry.
 */
package com.quatalor.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.db.pool.DatabaseConfig;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The installer's jobs on one empty base repository: database check (4), status (24) and the install steps (21). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppInstallerTest {

	@TempDir
	static Path home;

	static igcServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(home, "installer");
	}

	/**
	 * Installer requests are selected by actionType and carry a fresh, mutable params map that
	 * callers fill.
	 */
	private static ActionRequest request(int actionType) {
		ActionRequest request = new ActionRequest();
		request.actionType = actionType;
		request.params = new HashMap<>();
		return request;
	}

	private static InstallConfig config(String jdbcUrl) throws Exception {
		InstallConfig config = igcServer.objectMapper.readValue(
				new java.io.File(home.toFile(), "install/data/steps.json"), InstallConfig.class);
		DatabaseConfig db = new DatabaseConfig();
		db.setName("IGCBASE");
		db.setDataBaseType("60");
		db.setJdbcDriver("org.h2.Driver");
		db.setJdbcUrl(jdbcUrl);
		db.setValidateSql("SELECT 1");
		// Replaces whatever databases the steps file lists with this single entry named IGCBASE.
		config.databases = List.of(db);
		return config;
	}

	/**
	 * Runs install steps 0 and 1 in order, each with a fresh request and config. It returns the
	 * first result that has an error code, otherwise the result of step 1.
	 */
	private static ActionResult install(String password) throws Exception {
		ActionResult result = null;
		for (int step = 0; step < 2; step++) {
			ActionRequest request = request(21);
			// The named in-memory H2 database with DB_CLOSE_DELAY=-1 outlives each connection, so
			// step 1 sees what step 0 created.
			request.payload = config("jdbc:h2:mem:installer;DB_CLOSE_DELAY=-1");
			request.params.put("step", Integer.toString(step));
			request.params.put("apu", password);
			result = TestServer.installer(server, request).execute();
			if (result.errorCode != null)
				return result;
		}
		return result;
	}

	@Test
	@Order(2)
	void installsTheBaseRepositoryAndGuardsTheAdminPassword() throws Exception {
		ActionResult status = TestServer.installer(server, request(24)).execute();
		assertFalse(((InstallConfig) status.data).installed);

		// A password the server rejects gives code 900, and the repository is still not installed,
		// so the next install call can run.
		ActionResult weak = install("admin");
		assertEquals("900", weak.errorCode);

		ActionResult done = install("Adm1n@Pwd!");
		assertEquals(null, done.errorCode, String.valueOf(done.error));

		status = TestServer.installer(server, request(24)).execute();
		assertTrue(((InstallConfig) status.data).installed);
		assertEquals("5.02", ((InstallConfig) status.data).productVersion);
		// The admin password is stored with a {SHA2} prefix instead of the text given.
		assertTrue(TestServer.value(server, "SELECT upasswd FROM igcusers WHERE userid='admin'").startsWith("{SHA2}"));

		// once installed, the steps are refused (113)
		assertEquals("113", install("Adm1n@Pwd!").errorCode);
	}

	@Test
	@Order(1)
	void checksADatabaseConnection() throws Exception {
		ActionRequest request = request(4);
		// A reachable in-memory database; the answer's data, written out as JSON, names H2.
		request.payload = config("jdbc:h2:mem:probe;DB_CLOSE_DELAY=-1");
		ActionResult ok = TestServer.installer(server, request).execute();
		assertEquals(null, ok.errorCode, String.valueOf(ok.error));
		assertTrue(igcServer.objectMapper.writeValueAsString(ok.data).contains("H2"));

		request = request(4);
		// Nothing is expected to accept a TCP connection on port 1 of localhost, so the check
		// fails with code 900.
		request.payload = config("jdbc:h2:tcp://localhost:1/nothing");
		ActionResult unreachable = TestServer.installer(server, request).execute();
		assertEquals("900", unreachable.errorCode);
	}
}
