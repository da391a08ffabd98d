/*
 * Drives the log action (action 10) through three of its options on one installed test server. A
 * job row and its encoded log text are first inserted straight into the igchdo and igchdoc tables.
 * Then logjoblist, logcontent and logdetail are each called through a fresh HadoopLogAction. Every
 * call reads rows written before it, so the inserts must come first.
 */
package com.quatalor.hadoop.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The log views (action 10) over job rows and their log text. */
class HadoopLogActionTest {

	@TempDir
	Path home;

	/**
	 * Sets only the action number, one option parameter and a single key/value entry, then
	 * executes a new action for every call, so no state is carried between calls.
	 */
	private static ActionResult run(igcServer server, UserSession session, String option, String key, String value) throws Exception {
		ActionRequest request = new ActionRequest();
		request.action = 10;
		request.parameters = new HashMap<>();
		request.parameters.put("option", option);
		request.values = new HashMap<>();
		request.values.put(key, value);
		return new HadoopLogAction(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	@SuppressWarnings("unchecked")
	void listsJobsAndShowsTheirLog() throws Exception {
		igcServer server = TestServer.installed(home, "hadooplog");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try (Statement st = conn.createStatement()) {
			// The job belongs to mid user1 and points at log lid log1; cdate 1000 and mdate 4000
			// give the duration checked below.
			st.executeUpdate("INSERT INTO igchdo (sid, lid, mid, jobtype, pstatus, cdate, mdate, createddate) "
					+ "VALUES ('job1', 'log1', 'user1', 'mapreduce', 3, 1000, 4000, '1000')");
			// The content is stored encoded, and logdetail must hand back the plain text.
			st.executeUpdate("INSERT INTO igchdoc (lid, seq, content) VALUES ('log1', 0, '"
					+ RequestHandler.encodeContent("map 100% reduce 100%") + "')");
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}

		// The value user1 under key sid matches the row's mid column, so exactly this one job is
		// listed.
		List<Map<String, Object>> jobs = (List<Map<String, Object>>) run(server, session, "logjoblist", "sid", "user1").data;
		assertEquals(1, jobs.size());
		// The duration is mdate minus cdate, 4000 - 1000 = 3000, returned as text.
		assertEquals("3000", jobs.get(0).get("duration"));
		Map<String, Object> job = (Map<String, Object>) run(server, session, "logcontent", "sid", "log1").data;
		assertEquals("log1", job.get("lid"));
		Map<String, Object> detail = (Map<String, Object>) run(server, session, "logdetail", "lid", "log1").data;
		assertEquals("map 100% reduce 100%", detail.get("content"));
		// A lid with no content row gives error code 651 instead of data.
		assertEquals("651", run(server, session, "logdetail", "lid", "nolog").errorCode);
	}
}
