/*
 * Sets up an outside H2 database named hr with departments, staff and roles. It registers that
 * database as a data source item HR under a Connections folder. It writes a sync definition into
 * sysconfig/ROOT/syncuser.json that names that connection and holds the three queries. After the
 * base repository is seeded with a root department, two users and a duty, all committed,
 * UserSyncService runs the options group, role, role again and user in that order.
 */
package com.quatalor.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Groups, users and roles synchronized from an outside database, a data source item of /Connections (dispatcher action 74). */
class UserSyncServiceTest {

	@TempDir
	Path home;

	/**
	 * The request carries only the option; no uid or connection is passed with it.
	 */
	private static ActionResult run(igcServer server, UserSession session, String option) throws Exception {
		ActionRequest request = new ActionRequest();
		request.parameters = new HashMap<>();
		request.parameters.put("option", option);
		return new UserSyncService(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	void synchronizesGroupsAndRolesAndUsersNeedALicence() throws Exception {
		igcServer server = TestServer.installed(home, "usersync");
		UserSession admin = TestServer.login(server, "Adm1n@Pwd!");
		// Same url as the database built below; DB_CLOSE_DELAY=-1 keeps its tables after the setup
		// connection closes.
		ConfigSource source = igcServer.objectMapper.readValue("{\"driver\": \"org.h2.Driver\", \"dbtype\": \"h2\","
				+ " \"url\": \"jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1\"}", ConfigSource.class);
		RequestHandler items = new RequestHandler(server, admin, "", new ActionRequest(), false, null, false);
		// connectionName HR matches the name given to the source item s1 saved below.
		Files.writeString(home.resolve("sysconfig/ROOT/syncuser.json"), "{\"meta_type\": \"SyncUser\", \"connectionName\": \"HR\","
				+ " \"groupSync\": {\"query\": \"SELECT dept_id, name, parent, memo FROM depts\"},"
				+ " \"userSync\": {\"query\": \"SELECT userid, password, fullname, email, dept_id FROM staff\", \"updateExisting\": true},"
				+ " \"roleSync\": {\"query\": \"SELECT userid, role_name FROM roles\"}}");
		try (Connection hr = DriverManager.getConnection("jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1", "", ""); Statement st = hr.createStatement()) {
			st.executeUpdate("CREATE TABLE depts (dept_id VARCHAR(10), name VARCHAR(50), parent VARCHAR(10), memo VARCHAR(50))");
			// D2's parent is D1, so after the sync D2's pid must be the gid created for D1.
			st.executeUpdate("INSERT INTO depts VALUES ('D1', 'Sales', NULL, ''), ('D2', 'Export', 'D1', '')");
			st.executeUpdate("CREATE TABLE staff (userid VARCHAR(20), password VARCHAR(20), fullname VARCHAR(50), email VARCHAR(50), dept_id VARCHAR(10))");
			st.executeUpdate("INSERT INTO staff VALUES ('kim', 'Kim@Pwd123!', 'Kim Lee', 'kim@example.com', 'D2')");
			st.executeUpdate("CREATE TABLE roles (userid VARCHAR(20), role_name VARCHAR(50))");
			// The role row names user analyst and duty Reporting, both seeded in the base
			// repository below.
			st.executeUpdate("INSERT INTO roles VALUES ('analyst', 'Reporting')");
		}
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY); Statement st = conn.createStatement()) {
			// A folder item c0 of type 1, then the source s1 of type 9 inside it, named HR as the
			// sync file expects.
			items.saveContent(conn, admin, "c0", null, 1, "Connections", null, null, null, 0, false, null, null, false, 0);
			items.saveContent(conn, admin, "s1", "c0", 9, "HR", null, source, null, 0, false, null, null, false, 0);
			// Root department g0 with node NODE@g0; a synced top department's node is built under
			// it.
			st.executeUpdate("INSERT INTO igcdepts (mts, gid, dname, active, node) VALUES ('" + admin.getMtsCode() + "', 'g0', 'Company', 1, 'NODE@g0')");
			// analyst (iuid u2) is the user who receives the role; kim (u1) is also in the staff
			// table.
			st.executeUpdate("INSERT INTO igcusers (mts, iuid, userid, uname, active) VALUES ('" + admin.getMtsCode() + "', 'u2', 'analyst', 'Analyst', 1)");
			st.executeUpdate("INSERT INTO igcusers (mts, iuid, userid, uname, active) VALUES ('" + admin.getMtsCode() + "', 'u1', 'kim', 'Kim', 1)");
			st.executeUpdate("INSERT INTO igcduty (mts, sid, dname, pstatus, dutytype) VALUES ('" + admin.getMtsCode() + "', 'd1', 'Reporting', 1, 'C')");
			// Committed so that the service, working outside this connection, sees the seeded
			// rows.
			conn.commit();
		}

		run(server, admin, "group");
		run(server, admin, "role");
		String sales = TestServer.value(server, "SELECT gid FROM igcdepts WHERE dept_id='D1'");
		// D1 has no parent, so it sits under the root: its node is NODE@g0@ followed by its own
		// generated gid.
		assertEquals("NODE@g0@" + sales, TestServer.value(server, "SELECT node FROM igcdepts WHERE gid='" + sales + "'"));
		// D2's parent D1 is stored as D1's generated gid, not as the source key.
		assertEquals(sales, TestServer.value(server, "SELECT pid FROM igcdepts WHERE dept_id='D2'"));
		// The roles row (analyst, Reporting) links iuid u2 to duty d1.
		assertEquals("Reporting", TestServer.value(server, "SELECT dname FROM igcduty d JOIN igcuserduty u ON u.sid=d.sid WHERE u.iuid='u2'"));
		// syncing the roles again leaves the duty the user already holds single
		assertNull(run(server, admin, "role").errorCode);
		// Still a single link after the second role run.
		assertEquals("1", TestServer.value(server, "SELECT COUNT(*) FROM igcuserduty WHERE iuid='u2'"));
		// kim's source password meets the rule; the hash the sync stores is not checked against it, the update stops at the licence
		server.environment.setValue("security", "password_rule", "^(?=.*[@!]).{6,}$");
		ActionResult users = run(server, admin, "user");
		// The user sync ends with code 900 and an error text naming licenseProps.
		assertEquals("900", users.errorCode);
		assertTrue(users.error.contains("licenseProps"), users.error);
	}
}
