package com.quatalor.dbmeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigItem;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.GridResult;
import com.quatalor.model.PagingParams;
import com.quatalor.model.ParameterHolder;
import com.quatalor.model.SourceMetaObject;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CompileResult;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action 73: script modules compiled and run, and SQL answered as a list handle, a grid and a map. */
class ScriptActionHandlerTest {

	@TempDir
	Path home;

	private static ActionResult run(igcServer server, UserSession session, Object payload, String... params) throws Exception {
		ActionRequest request = new ActionRequest();
		request.actionType = 73;
		request.payload = payload;
		for (int i = 0; i < params.length; i += 2)
			request.params.put(params[i], params[i + 1]);
		if (request.params.containsKey("uid"))
			request.items = List.of(Map.of("uid", request.params.get("uid")));
		return new ScriptActionHandler(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	private static void save(igcServer server, UserSession session, String uid, String parent, int type, String name, Object content)
			throws Exception {
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			new ScriptActionHandler(server, session, "", null, false, null, false).saveContent(conn, session, uid, parent, type, name,
					null, content, null, 0, true, null, null, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
	}

	private static SourceMetaObject module(String script) {
		return igcServer.objectMapper.convertValue(Map.of("extras", Map.of("ds", igcServer.BASE_DB_KEY),
				"fragments", List.of(Map.of("name", "total", "script", script))), SourceMetaObject.class);
	}

	@Test
	void compilesAModuleRunsItsSqlAndReportsCompileErrors() throws Exception {
		igcServer server = TestServer.installed(home, "script73");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		Connection base = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try (Statement st = base.createStatement()) {
			st.execute("CREATE TABLE sales73 (region VARCHAR(10), amount INT)");
			st.execute("INSERT INTO sales73 VALUES ('north', 10), ('south', 20), ('north', 30)");
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, base, 2);
		}
		save(server, session, "0a0a0a0a-00000731", null, MetadataObject.TYPE_FOLDER, "apps", null);
		save(server, session, "0a0a0a0a-00000732", "0a0a0a0a-00000731", MetadataObject.TYPE_FOLDER, "sales", null);
		save(server, session, "0a0a0a0a-00000733", "0a0a0a0a-00000732", MetadataObject.TYPE_CLASS_MODULE, "Totals",
				module("@SQL_START\nSELECT SUM(amount) AS total FROM sales73 WHERE region=:region\n@SQL_END"));

		ActionResult compiled = run(server, session, null, "option", "compile", "uid", "0a0a0a0a-00000733");
		assertEquals("S", ((List<Map<String, Object>>) compiled.output).get(0).get("status"));

		ParameterHolder holder = new ParameterHolder();
		ConfigItem region = new ConfigItem();
		region.name = "region";
		region.value = "north";
		holder.configItems.add(region);
		ActionResult ran = run(server, session, holder, "option", "exec", "jmodule", "0a0a0a0a-00000733", "jmethod", "total");
		assertEquals("40", ((Map<String, String>) ran.output).get("TOTAL"));
		UserSession guest = new UserSession(server, null, "", new ActionRequest(), null, false);
		assertEquals("300", run(server, guest, holder, "option", "exec", "jmodule", "0a0a0a0a-00000733", "jmethod", "total").errorCode);

		save(server, session, "0a0a0a0a-00000733", "0a0a0a0a-00000732", MetadataObject.TYPE_CLASS_MODULE, "Totals",
				module("int broken = ;"));
		ActionResult answer = run(server, session, null, "option", "compile", "uid", "0a0a0a0a-00000733");
		Map<String, Object> failed = ((List<Map<String, Object>>) answer.output).get(0);
		assertEquals("E", failed.get("status"));
		CompileResult diagnostics = (CompileResult) failed.get("results");
		assertFalse(diagnostics.diagnostics.isEmpty());
		assertTrue(diagnostics.diagnostics.get(0).message.contains("illegal start of expression"));
		// the answer as the client gets it carries the diagnostics once
		String json = igcServer.objectMapper.writeValueAsString(answer);
		assertEquals(1, json.split("illegal start of expression", -1).length - 1, json);
	}

	@Test
	void answersSqlAsAListHandleAGridAndAMap() throws Exception {
		igcServer server = TestServer.installed(home, "script73sql");
		server.createTemporary();
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		try (Connection data = DriverManager.getConnection("jdbc:h2:mem:orders73;DB_CLOSE_DELAY=-1");
				Statement st = data.createStatement()) {
			st.execute("CREATE TABLE orders (id INT, amount INT)");
			st.execute("INSERT INTO orders VALUES (1, 10), (2, 20)");
		}
		save(server, session, "0a0a0a0a-00000734", null, 9, "Orders", igcServer.objectMapper.convertValue(Map.of("dbtype", "h2",
				"driver", "org.h2.Driver", "url", "jdbc:h2:mem:orders73;DB_CLOSE_DELAY=-1", "userid", "sa", "password", ""),
				ConfigSource.class));
		String sql = "SELECT id, amount FROM orders ORDER BY id";

		Map<String, Object> handle = (Map<String, Object>) run(server, session, paging(), "option", "run_sql", "type", "list", "sql",
				sql).output;
		GridResult grid = (GridResult) run(server, session, null, "option", "gridresult", "resultid",
				(String) handle.get("resultid")).output;
		assertEquals(3, grid.rowCount);
		assertEquals("AMOUNT", grid.getTableData().get(0).rawValues[1]);
		assertEquals("20", grid.getTableData().get(2).rawValues[1]);

		Map<String, String> map = (Map<String, String>) run(server, session, paging(), "option", "run_sql", "type", "map", "sql",
				sql).output;
		assertEquals(Map.of("ID", "1@#%2", "AMOUNT", "10@#%20"), new HashMap<>(map));
	}

	private static PagingParams paging() {
		PagingParams paging = new PagingParams();
		paging.poolUid = "0a0a0a0a-00000734";
		return paging;
	}
}
