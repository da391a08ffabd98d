/*
 * Exercises ScriptActionHandler, action type 73, through JSON requests built by run, on a freshly
 * installed server for each test. The first test stores a folder path apps/sales that holds class
 * modules, each with one fragment wrapping SQL. It compiles them, runs the fragment with a bind
 * value supplied through a SysConfig payload, then breaks a module to see the compile diagnostics.
 * The second test stores an H2 source item and answers one query three ways: a list answer that
 * hands back a result id, the grid fetched by that id, and a map of columns.
 */
package com.quatalor.dbmeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.GridResult;
import com.quatalor.model.SourceMetaObject;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CompileResult;

import java.nio.file.Files;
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

	/** the request as the client sends it: the body's parts (meta_type, payload) with the action, its params and items */
	private static ActionResult run(igcServer server, UserSession session, Map<String, Object> parts, String... params) throws Exception {
		// parts supply meta_type and payload; actionType and params are set afterwards, so those
		// keys in parts would be replaced.
		Map<String, Object> body = new HashMap<>(parts);
		Map<String, String> values = new HashMap<>();
		for (int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		body.put("actionType", 73);
		body.put("params", values);
		// A uid param is also sent as the single entry of items, through which compile finds the
		// module to build.
		if (values.containsKey("uid"))
			body.put("items", List.of(Map.of("uid", values.get("uid"))));
		ActionRequest request = new ActionRequest(igcServer.objectMapper.writeValueAsString(body), null);
		return new ScriptActionHandler(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	private static void save(igcServer server, UserSession session, String uid, String parent, int type, String name, Object content)
			throws Exception {
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// Saves through a ScriptActionHandler built on a null request, since only its storage
			// method is needed; the connection goes back in finally.
			new ScriptActionHandler(server, session, "", null, false, null, false).saveContent(conn, session, uid, parent, type, name,
					null, content, null, 0, true, null, null, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
	}

	/**
	 * extras point ds at the base repository, where sales73 lives, and the single fragment is
	 * named total, the jmethod that the exec requests call.
	 */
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
			// North rows 10 and 30 sum to 40, the total expected below.
			st.execute("CREATE TABLE sales73 (region VARCHAR(10), amount INT)");
			st.execute("INSERT INTO sales73 VALUES ('north', 10), ('south', 20), ('north', 30)");
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, base, 2);
		}
		// Parents are saved before their children, so each parent uid already exists.
		save(server, session, "0a0a0a0a-00000731", null, MetadataObject.TYPE_FOLDER, "apps", null);
		save(server, session, "0a0a0a0a-00000732", "0a0a0a0a-00000731", MetadataObject.TYPE_FOLDER, "sales", null);
		save(server, session, "0a0a0a0a-00000733", "0a0a0a0a-00000732", MetadataObject.TYPE_CLASS_MODULE, "Totals",
				module("@SQL_START\nSELECT SUM(amount) AS total FROM sales73 WHERE region=:region\n@SQL_END"));

		// compile answers one entry per module: S here, E for the broken module further down.
		ActionResult compiled = run(server, session, Map.of(), "option", "compile", "uid", "0a0a0a0a-00000733");
		assertEquals("S", ((List<Map<String, Object>>) compiled.output).get(0).get("status"));
		// a package of controllers (the content of a JavaPackage) is compiled controller by controller, each on its mod_type's template
		Files.writeString(home.resolve("templates/java_templates/controller.template"),
				"package ${PACKAGE_NAME};\n${IMPORT_CLASSES}\npublic class ${CLASS_NAME} {\n${JAVA_SOURCE}\n}\n");
		Map<String, Object> controller = Map.of("name", "calc", "mod_type", "controller", "java_class", "apps.sales.Calc",
				"java_source", List.of("int twice(int x) { return 2 * x; }"));
		// With no uid, the JavaPackage payload itself is compiled, using the controller.template
		// written into the home; the first entry of the answer is the controller, by name.
		Map<String, Object> pkg = ((List<Map<String, Object>>) run(server, session, Map.of("meta_type", "JavaPackage", "payload",
				Map.of("controllers", List.of(controller))), "option", "compile").output).get(0);
		assertEquals(List.of("calc", "S"), List.of(pkg.get("name"), pkg.get("status")));

		Map<String, Object> holder = Map.of("meta_type", "SysConfig", "payload",
				Map.of("configItems", List.of(Map.of("name", "region", "value", "north"))));
		// exec binds :region from the holder's configItems, region north, so the sum is 10 + 30 =
		// 40; H2 upper-cases the unquoted alias, hence the key TOTAL.
		ActionResult ran = run(server, session, holder, "option", "exec", "jmodule", "0a0a0a0a-00000733", "jmethod", "total");
		assertEquals("40", ((Map<String, String>) ran.output).get("TOTAL"));
		// a SQL block written in lower case runs the same
		save(server, session, "0a0a0a0a-00000735", "0a0a0a0a-00000732", MetadataObject.TYPE_CLASS_MODULE, "LowerTotals",
				module("@SQL_START\nselect sum(amount) as total from sales73 where region=:region\n@SQL_END"));
		run(server, session, Map.of(), "option", "compile", "uid", "0a0a0a0a-00000735");
		ran = run(server, session, holder, "option", "exec", "jmodule", "0a0a0a0a-00000735", "jmethod", "total");
		assertEquals("40", ((Map<String, String>) ran.output).get("TOTAL"));
		// A session built without logging in; exec refuses it with error code 300.
		UserSession guest = new UserSession(server, null, "", new ActionRequest(), null, false);
		assertEquals("300", run(server, guest, holder, "option", "exec", "jmodule", "0a0a0a0a-00000733", "jmethod", "total").errorCode);

		// Saving again under the same uid replaces the module's content with a line that javac
		// rejects.
		save(server, session, "0a0a0a0a-00000733", "0a0a0a0a-00000732", MetadataObject.TYPE_CLASS_MODULE, "Totals",
				module("int broken = ;"));
		// The failed entry carries status E, with its diagnostics as a CompileResult in results.
		ActionResult answer = run(server, session, Map.of(), "option", "compile", "uid", "0a0a0a0a-00000733");
		Map<String, Object> failed = ((List<Map<String, Object>>) answer.output).get(0);
		assertEquals("E", failed.get("status"));
		CompileResult diagnostics = (CompileResult) failed.get("results");
		assertFalse(diagnostics.diagnostics.isEmpty());
		assertTrue(diagnostics.diagnostics.get(0).message.contains("illegal start of expression"));
		// the answer as the client gets it carries the diagnostics once
		String json = igcServer.objectMapper.writeValueAsString(answer);
		// split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of occurrences, even at the very end of the text; the json also serves as the
		// failure message.
		assertEquals(1, json.split("illegal start of expression", -1).length - 1, json);
	}

	@Test
	void answersSqlAsAListHandleAGridAndAMap() throws Exception {
		igcServer server = TestServer.installed(home, "script73sql");
		server.createTemporary();
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		// DB_CLOSE_DELAY=-1 keeps orders73 alive after this connection closes, so the pool of the
		// saved source still sees the two rows.
		try (Connection data = DriverManager.getConnection("jdbc:h2:mem:orders73;DB_CLOSE_DELAY=-1");
				Statement st = data.createStatement()) {
			st.execute("CREATE TABLE orders (id INT, amount INT)");
			st.execute("INSERT INTO orders VALUES (1, 10), (2, 20)");
		}
		save(server, session, "0a0a0a0a-00000734", null, 9, "Orders", igcServer.objectMapper.convertValue(Map.of("dbtype", "h2",
				"driver", "org.h2.Driver", "url", "jdbc:h2:mem:orders73;DB_CLOSE_DELAY=-1", "userid", "sa", "password", ""),
				ConfigSource.class));
		String sql = "SELECT id, amount FROM orders ORDER BY id";

		// type list answers a map whose resultid names the stored result that gridresult reads
		// next.
		Map<String, Object> handle = (Map<String, Object>) run(server, session, paging(), "option", "run_sql", "type", "list", "sql",
				sql).output;
		GridResult grid = (GridResult) run(server, session, Map.of(), "option", "gridresult", "resultid",
				(String) handle.get("resultid")).output;
		// 3 rows: the header row of column names at index 0, then ids 1 and 2; rawValues[1] is the
		// amount column.
		assertEquals(3, grid.rowCount);
		assertEquals("AMOUNT", grid.getTableData().get(0).rawValues[1]);
		assertEquals("20", grid.getTableData().get(2).rawValues[1]);

		Map<String, String> map = (Map<String, String>) run(server, session, paging(), "option", "run_sql", "type", "map", "sql",
				sql).output;
		// type map answers each column's values in query order, joined by @#%; for example,
		// amounts 10 and 20 give 10@#%20.
		assertEquals(Map.of("ID", "1@#%2", "AMOUNT", "10@#%20"), new HashMap<>(map));
	}

	/**
	 * The payload names the saved Orders source by pool_uid, so run_sql queries orders73.
	 */
	private static Map<String, Object> paging() {
		return Map.of("payload", Map.of("pool_uid", "0a0a0a0a-00000734"));
	}
}
