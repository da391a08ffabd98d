/*
 * Checks on an installed server under an administrator session that a backup restores text values
 * unchanged, including the text "null", a semicolon and a line break. The test backs up, takes the
 * set name from the restore listing, changes the user name, restores the set, and compares the
 * values before and after. It also checks that a set name with "../" gets "303", that server
 * information fails without a licence, and that resources report the processor count.
 */
package com.quatalor.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatalor.TestServer;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server information, resources, backup and restore (dispatcher actions 12, 65 and 69). */
class ServerMaintenanceServiceTest {

	@TempDir
	Path home;

	private static ActionResult run(igcServer server, UserSession session, String address) throws Exception {
		ActionRequest request = new ActionRequest();
		request.pathParams = new HashMap<>();
		request.pathParams.put("address", address);
		// The path address picks the operation, and every request carries the same query option
		// "getrs".
		request.queryParams = Map.of("option", "getrs");
		return new ServerMaintenanceService(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	private static String userName(igcServer server) throws Exception {
		// COALESCE turns an SQL NULL into "-", so a text 'null' that came back as a real NULL
		// would end in "-" instead of "null".
		return TestServer.value(server, "SELECT uname || COALESCE(a1, '-') FROM igcusers WHERE userid='admin'");
	}

	@Test
	void restoresTheBackupAfterAChangeAndNeedsALicenceForTheServerInformation() throws Exception {
		igcServer server = TestServer.installed(home, "maintenance");
		UserSession admin = TestServer.login(server, "Adm1n@Pwd!");
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY)) {
			// a text null, a ; and a line break come back as they were
			conn.createStatement().executeUpdate("UPDATE igcusers SET a1='null', description='Sales; East' || CHAR(10) || 'West'");
			conn.commit();
		}
		String name = userName(server);

		assertNull(run(server, admin, "/BackupServer").errorCode);
		String sets = (String) run(server, admin, "/RestoreServer").data;
		// The listing is read as text: the set name starts 6 characters after the first "name='"
		// and ends before "'></BackupSet>".
		String set = sets.substring(sets.indexOf("name='") + 6, sets.indexOf("'></BackupSet>"));
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY)) {
			conn.createStatement().executeUpdate("UPDATE igcusers SET uname='changed'");
			conn.commit();
		}
		// This confirms the change took hold, so the next comparison proves the restore and not a
		// failed update.
		assertEquals("changednull", userName(server));
		ActionResult restored = run(server, admin, "/RestoreServer/" + set);
		assertNull(restored.errorCode, restored.error);
		assertEquals(name, userName(server));
		// CHAR(10) is a line break, so the restored description must equal the Java string with
		// "\n".
		assertEquals("Sales; East\nWest", TestServer.value(server, "SELECT description FROM igcusers WHERE userid='admin'"));

		assertEquals("303", run(server, admin, "/RestoreServer/../config").errorCode);
		assertFalse(run(server, admin, "/serverinfo").success);
		// The resources data is a map whose "processors" entry must match the JVM's own count.
		assertEquals(Runtime.getRuntime().availableProcessors(), ((Map<?, ?>) run(server, admin, "/resources").data).get("processors"));
	}
}
