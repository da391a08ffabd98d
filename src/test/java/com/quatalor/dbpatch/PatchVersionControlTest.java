/*
 * Checks PatchVersionControl on an installed base repository. parseVersion keeps the major and
 * minor parts of a version text, checkVersion compares a patch version with the one stored in
 * igcserver, and applyPatches brings an older schema up to the shipped version. The tests first
 * change the stored version or schema by SQL, then read the outcome back from igcserver and igcsc.
 */
package com.quatalor.dbpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Whether a schema patch runs: the version rules of PatchVersionControl on the installed base repository. */
class PatchVersionControlTest {

	@TempDir
	Path home;

	@Test
	void versionTextIsCutToMajorMinor() {
		// 5.02.1 keeps 5.02, while a text with no minor part gives NaN.
		assertEquals(5.02, PatchVersionControl.parseVersion("5.02.1"), 1e-9);
		assertTrue(Double.isNaN(PatchVersionControl.parseVersion("5")));
	}

	@Test
	void aPatchRunsOnceForAnOlderSchemaAndAgainWhenAMigrateRowForcesIt() throws Exception {
		igcServer server = TestServer.installed(home, "patches");
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			PatchVersionControl pv = new PatchVersionControl(server);
			// the shipped schema is the newest: no patch runs
			assertEquals(0, pv.checkVersion(conn, 4.24, 4.24));
			assertEquals(0, pv.checkVersion(conn, 5.02, 5.02));

			// Both the VERSION and the ProductVersion rows are set to 4.22, older than the 4.24
			// patch.
			try (PreparedStatement ps = conn.prepareStatement("UPDATE igcserver SET content=? WHERE pname IN ('VERSION', 'ProductVersion')")) {
				ps.setString(1, "4.22");
				ps.executeUpdate();
			}
			// checkVersion gives 1 for a patch newer than the stored version; once
			// saveFixAndVersion records 4.24 it answers 0, while 4.32 is still newer and answers
			// 1.
			assertEquals(1, pv.checkVersion(conn, 4.24, 4.24));
			pv.saveFixAndVersion(conn, 4.24);
			assertEquals(0, pv.checkVersion(conn, 4.24, 4.24));
			assertEquals(1, pv.checkVersion(conn, 4.32, 4.32));

			// A MIGRATE row for 4.24 makes checkVersion answer 2 for that version, even though it
			// was already applied.
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO igcserver (pname, content, mdate) VALUES ('MIGRATE', ?, ?)")) {
				ps.setString(1, "4.24");
				ps.setLong(2, System.currentTimeMillis());
				ps.executeUpdate();
			}
			assertEquals(2, pv.checkVersion(conn, 4.24, 4.24));
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}
	}

	@Test
	void theStartAppliesTheNewerPatchesToAnOlderSchema() throws Exception {
		igcServer server = TestServer.installed(home, "patchjob");
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		// Dropping sccmd and setting the stored version to 5.01 yields a schema that the 5.02
		// patches have to repair.
		try (PreparedStatement drop = conn.prepareStatement("ALTER TABLE igcsc DROP COLUMN sccmd");
				PreparedStatement older = conn.prepareStatement("UPDATE igcserver SET content='5.01' WHERE pname IN ('VERSION', 'ProductVersion')")) {
			drop.executeUpdate();
			older.executeUpdate();
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}

		server.applyPatches();

		assertEquals("5.02", igcServer.version);
		conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try (PreparedStatement ps = conn.prepareStatement("SELECT sccmd FROM igcsc");
				PreparedStatement fix = conn.prepareStatement("SELECT content FROM igcserver WHERE pname='FIX'");
				ResultSet rs = fix.executeQuery()) {
			// The query on sccmd would throw if the column were still missing; the FIX row then
			// holds the applied version, 5.02.
			ps.executeQuery().close();
			assertTrue(rs.next());
			assertEquals(5.02, PatchVersionControl.parseVersion(rs.getString(1)), 1e-9);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}
	}
}
