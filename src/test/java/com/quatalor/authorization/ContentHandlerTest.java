/*
 * Runs ContentHandler options against a tree rebuilt before each test: folders Sales and Finance,
 * with Q1 and Q2 under Sales and Board under Finance. handler builds a request from an option plus
 * name/value pairs, member builds a session outside the administrator duty whose one duty grants
 * Q1, and uids builds item lists. Rows are written straight to the base database and the
 * connection is released in finally. Each option is then checked by its data or error code:
 * listing, search, move and copy, favorites, path creation, trash, locales, monitor, cache,
 * templates, cube style, alias names and unknown options.
 */
package com.quatalor.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatalor.TestServer;
import com.quatalor.action.content.ExportDataAction;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.CubeModel;
import com.quatalor.model.ResponseBody;
import com.quatalor.model.ReportLog;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The content repository options of ContentHandler (action 11), on two folders and three items. */
class ContentHandlerTest {

	@TempDir
	Path home;

	private igcServer server;
	private UserSession admin;

	@BeforeEach
	void content() throws Exception {
		// nanoTime in the name gives each test's install its own database.
		server = TestServer.installed(home, "content" + System.nanoTime());
		admin = TestServer.login(server, "Adm1n@Pwd!");
		// A ping handler is used here only for its saveContent.
		ContentHandler store = handler("ping", null);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// Each row is uid, parent uid (null at the root), type and name; the two type 1 rows
			// are the parents of the other three.
			String[][] items = { { "f0000001-00000001", null, "1", "Sales" }, { "f0000001-00000002", null, "1", "Finance" },
					{ "a0000001-00000001", "f0000001-00000001", "12", "Q1" }, { "a0000001-00000002", "f0000001-00000001", "12", "Q2" },
					{ "a0000001-00000003", "f0000001-00000002", "14", "Board" } };
			for (String[] it : items) {
				store.saveContent(conn, admin, it[0], it[1], Integer.parseInt(it[2]), it[3], null, new ConnectionSettings(), null,
						0, false, admin.internalId, admin.internalId, false, 0);
			}
		} finally {
			// Every connection these tests take goes back through releaseConnection in finally.
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
	}

	private ContentHandler handler(String option, List<Map<String, String>> items, String... params) {
		return handler(admin, option, items, params);
	}

	private ContentHandler handler(UserSession user, String option, List<Map<String, String>> items, String... params) {
		// Pairs are read two at a time, so an odd count of params throws
		// ArrayIndexOutOfBoundsException; each pair goes into both parameters and attributes,
		// since options read from either.
		ActionRequest request = new ActionRequest();
		request.parameters = new HashMap<>();
		request.attributes = new HashMap<>();
		request.parameters.put("option", option);
		for (int i = 0; i < params.length; i += 2) {
			request.parameters.put(params[i], params[i + 1]);
			request.attributes.put(params[i], params[i + 1]);
		}
		request.items = items;
		return new ContentHandler(server, user, "127.0.0.1", request, false, null, false);
	}

	/** a user of the tenant who is no system administrator, holding the duty, which grants the item Q1 */
	private UserSession member(String duty) throws Exception {
		// A new session with a fresh uid, not logged in, so it holds no duty until the rows below
		// are written.
		UserSession user = new UserSession(server, null, CommonUtil.newUid(), new ActionRequest(), null, false);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			user.loadMtsByName(conn, "ROOT", true);
			// A fixed internal id lets the duty row point at this user.
			user.internalId = "0d0d0d0d-00000001";
			// The two rows put the user in the duty and give the duty Q1 as writable but not
			// manageable.
			String[] grants = { "INSERT INTO igcuserduty (mts, iuid, sid) VALUES (?, ?, ?)",
					"INSERT INTO igcobjectauth (mts, iuid, sid, writable, c_manage) VALUES (?, 'a0000001-00000001', ?, 'T', 'F')" };
			for (String sql : grants) {
				try (PreparedStatement ps = conn.prepareStatement(sql)) {
					ps.setString(1, user.getMtsCode());
					// Parameter 2 is the user's id for the duty row and the duty for the grant
					// row; only the duty row has a third.
					ps.setString(2, sql.contains("igcuserduty") ? user.internalId : duty);
					if (sql.contains("igcuserduty"))
						ps.setString(3, duty);
					ps.executeUpdate();
				}
			}
			// Duties are loaded after the rows are written and before initialize, so the session
			// starts with the grant.
			user.loadDuties(conn);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		user.initialize();
		return user;
	}

	private static List<Map<String, String>> uids(String... uids) {
		List<Map<String, String>> items = new ArrayList<>();
		for (String uid : uids) {
			Map<String, String> item = new HashMap<>();
			item.put("uid", uid);
			items.add(item);
		}
		return items;
	}

	@Test
	void listsTheItemsOfAFolder() throws Exception {
		// relations with isdown T returns the folder itself with its children, here Q1 and Q2.
		ActionResult result = handler("relations", null, "uid", "f0000001-00000001", "isdown", "T").execute();
		MetadataObject folder = (MetadataObject) result.data;
		assertEquals("Sales", folder.name);
		assertEquals(2, folder.children.size());

		// users without the administrator duty list the items their duties grant
		List<?> recent = (List<?>) handler(member("0d0d0d0d-0000000d"), "recentcontent", uids("f0000001-00000001")).execute().data;
		assertEquals("Q1", ((MetadataObject) recent.get(0)).name);

		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			handler("ping", null).saveContent(conn, admin, "e0000001-00000001", null, MetadataObject.TYPE_FOLDER, "Workspace", null,
					new ConnectionSettings(), null, 0, false, admin.internalId, admin.internalId, false, 0);
			// The workspace's node is set directly to its name, "@" and the Sales uid.
			conn.createStatement().executeUpdate("UPDATE igcms SET node='Workspace@f0000001-00000001' WHERE iuid='e0000001-00000001'");
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		// With the other duty id the member lists Report items through the workspace, and only the
		// granted Q1 comes back.
		ActionResult items = handler(member("0125a1a8-01d413a0"), "workspaceitem", null, "refid", "e0000001-00000001", "type", "Report").execute();
		assertNull(items.errorCode, items.error);
		assertEquals("Q1", ((MetadataObject) ((List<?>) items.data).get(0)).name);
	}

	/**
	 * Names are sorted so the checks do not depend on the order children come back.
	 */
	private List<String> childNames(String folderUid) throws Exception {
		List<String> names = new ArrayList<>();
		for (MetadataObject child : ((MetadataObject) handler("relations", null, "uid", folderUid, "isdown", "T").execute().data).children) {
			names.add(child.name);
		}
		names.sort(null);
		return names;
	}

	@Test
	void searchesItemsByName() throws Exception {
		// A lower-case "q" matches Q1 and Q2, not Board, so the name match ignores case.
		MetadataObject found = (MetadataObject) handler("search", null, "name", "q").execute().data;
		List<String> names = new ArrayList<>();
		found.children.forEach(child -> names.add(child.name));
		names.sort(null);
		assertEquals(List.of("Q1", "Q2"), names);
		// a site administrator finds the items the duties grant
		ActionResult site = handler(member("0125a1a8-01d413a0"), "search", null, "name", "q").execute();
		assertNull(site.errorCode, site.error);
		assertEquals("Q1", ((MetadataObject) site.data).children.get(0).name);
		// the items under another user's private folder stay out
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// With Sales at pstatus 5 the search returns none of its items.
			conn.createStatement().executeUpdate("UPDATE igcms SET pstatus=5 WHERE iuid='f0000001-00000001'");
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		assertEquals(0, ((MetadataObject) handler("search", null, "name", "q").execute().data).children.size());
	}

	@Test
	void movesAndCopiesItemsIntoAFolder() throws Exception {
		// Q2 is moved and Q1 copied into Finance, so Sales keeps only Q1 and Finance holds Board,
		// the copy of Q1 and Q2.
		assertNull(handler("move", uids("a0000001-00000002"), "target", "f0000001-00000002").execute().errorCode);
		assertNull(handler("copy", uids("a0000001-00000001"), "target", "f0000001-00000002").execute().errorCode);
		assertEquals(List.of("Q1"), childNames("f0000001-00000001"));
		assertEquals(List.of("Board", "Q1", "Q2"), childNames("f0000001-00000002"));
		// the target of a move must be a folder
		assertEquals("900", handler("move", uids("a0000001-00000001"), "target", "a0000001-00000003").execute().errorCode);
	}

	@Test
	void addsAnItemToTheFavorites() throws Exception {
		// The favorite is added by uid and listed back as a MetadataObject.
		handler("addfavorites", null, "uid", "a0000001-00000001").execute();
		List<?> favorites = (List<?>) handler("favorites", null).execute().data;
		assertEquals("Q1", ((MetadataObject) favorites.get(0)).name);
	}

	@Test
	void createsAMissingFolderByItsPath() throws Exception {
		// With post=create the missing folder at /Reports is created; the second call with the
		// same item returns a folder of the same name instead of failing.
		List<Map<String, String>> items = new ArrayList<>();
		Map<String, String> item = new HashMap<>();
		item.put("address", "/Reports");
		item.put("type", "Folder");
		item.put("post", "create");
		item.put("name", "Reports");
		items.add(item);
		ActionResult result = handler("translate", items).execute();
		List<?> found = (List<?>) result.data;
		assertEquals("Reports", ((MetadataObject) found.get(0)).name);
		assertEquals("Reports", ((MetadataObject) ((List<?>) handler("translate", items).execute().data).get(0)).name);
	}

	@Test
	void trashListRestoreAndPurge() throws Exception {
		ActionRequest delete = new ActionRequest();
		delete.items = uids("f0000001-00000001");
		// Deleting Sales through ExportDataAction puts three entries in the trash: Sales, Q1 and
		// Q2.
		new ExportDataAction(server, admin, "127.0.0.1", delete, false, null, false).deleteContent();

		List<?> trash = (List<?>) handler("trashbin", null).execute().data;
		assertEquals(3, trash.size());

		Map<?, ?> restored = (Map<?, ?>) handler("recover_trash", uids("f0000001-00000001")).execute().data;
		assertEquals(List.of("f0000001-00000001"), restored.get("successitems"));
		// restoring an item that is back in the folders is refused
		assertEquals("900", handler("recover_trash", uids("f0000001-00000001")).execute().errorCode);

		// remove_trash splits the ids into successitems and erroritems; the unknown id goes to
		// erroritems, and one entry stays in the trash afterwards.
		Map<?, ?> purged = (Map<?, ?>) handler("remove_trash", uids("a0000001-00000001", "a0000001-00000009")).execute().data;
		assertEquals(List.of("a0000001-00000001"), purged.get("successitems"));
		assertEquals(List.of("a0000001-00000009"), purged.get("erroritems"));
		assertEquals(1, ((List<?>) handler("trashbin", null).execute().data).size());
	}

	@Test
	void importsThenExportsTheLocales() throws Exception {
		String luid = "b0000001-00000001";
		// The upload is a file in the session path named by its luid, plus an igclimp row that
		// ties the luid to the admin with its name and extension.
		new File(server.paths.getSessionPath()).mkdirs();
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(server.paths.getSessionPath() + luid)) {
			Sheet sheet = book.createSheet("locales");
			// Row 0 holds "locale" then the locale codes; each later row holds a key then its text
			// in each locale.
			String[][] cells = { { "locale", "en_US", "de_DE" }, { "HELLO", "Hello", "Hallo" } };
			for (int r = 0; r < cells.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < cells[r].length; c++) {
					row.createCell(c).setCellValue(cells[r][c]);
				}
			}
			book.write(out);
		}
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO igclimp (iuid, luid, lname, fext) VALUES (?, ?, 'locales.xlsx', 'xlsx')")) {
			ps.setString(1, admin.internalId);
			ps.setString(2, luid);
			ps.executeUpdate();
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		// The import reads the upload registered for fileuid; an id with no row gives 900.
		assertNull(handler("excel_resources", null, "uid", "/SYS_Config/locale", "fileuid", luid).execute().errorCode);
		// a file that was not uploaded is refused
		assertEquals("900", handler("excel_resources", null, "uid", "/SYS_Config/locale", "fileuid", "b0000001-00000009").execute().errorCode);

		// The export writes a workbook into the session path under the name given in downloadurl,
		// with the key and texts back in their columns.
		Map<?, ?> export = (Map<?, ?>) handler("download_resources", null, "uid", "/SYS_Config/locale").execute().data;
		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(server.paths.getSessionPath() + export.get("downloadurl")))) {
			Row row = book.getSheetAt(0).getRow(1);
			assertEquals("HELLO Hello Hallo", row.getCell(0) + " " + row.getCell(1) + " " + row.getCell(2));
		}
	}

	@Test
	void systemMonitorListsTheReportRunsTheirStepsAndTheLogins() throws Exception {
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		// Two runs of job1 on Q1, at pstatus 3 and 100, both with 5000 elapsed.
		String sql = "INSERT INTO igcrptlogs (luid, jobid, userid, iuid, pstatus, crttime, updtime, pellapsed, mts) VALUES (?, 'job1', 'admin', 'a0000001-00000001', ?, '20240101100000', ?, 5000, ?)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			Object[][] rows = { { "l1", 3, "20240101100002" }, { "l2", 100, "20240101100005" } };
			for (Object[] row : rows) {
				ps.setString(1, (String) row[0]);
				ps.setInt(2, (Integer) row[1]);
				ps.setString(3, (String) row[2]);
				ps.setString(4, admin.getMtsCode());
				ps.executeUpdate();
			}
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		List<?> runs = (List<?>) handler("sysmon", null).execute().data;
		assertEquals(2, runs.size());
		// The monitor names each run by its item, so the first shows Q1.
		assertEquals("Q1", ((ReportLog) runs.get(0)).objectName);

		ReportLog job = (ReportLog) ((List<?>) handler("jobdetail", null, "jobid", "job1").execute().data).get(0);
		assertEquals(2, job.details.size());
		assertEquals(5000, job.details.get(1).elapsed);
		// only a system administrator empties the report log
		assertEquals("900", handler(member("0d0d0d0d-0000000d"), "sysmon_trunc", null).execute().errorCode);
		assertEquals(2, ((List<?>) handler("sysmon", null).execute().data).size());

		// the login history flags a host whose failures since its last success reach the limit
		server.environment.setValue("security", "wrong_passwd", "2");
		long now = CommonUtil.currentMillis();
		conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO igcacclog (kuid, cdate, lstat, lhostip, ignore_err) VALUES (?, ?, ?, '10.0.0.9', 'F')")) {
			// a failure, the success that clears it, then two failures
			String[] states = { "E", "S", "E", "E" };
			for (int i = 0; i < states.length; i++) {
				ps.setString(1, CommonUtil.newUid());
				// The four rows fall 40, 30, 20 and 10 seconds ago, so the success at -30 s clears
				// the failure before it and the failures at -20 and -10 s make two.
				ps.setLong(2, now - 40000 + i * 10000);
				ps.setString(3, states[i]);
				ps.executeUpdate();
			}
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		List<?> logins = (List<?>) handler("audit_user", null, "sub_option", "list").execute().data;
		assertEquals("T", ((Map<?, ?>) logins.get(0)).get("login_snooze"));
	}

	@Test
	void listsThenClearsTheQueryCacheOfADataSource() throws Exception {
		// A 42-byte cache file is named by its fid, and its igccache row ties it to Q1 and data
		// source ds1.
		File cached = new File(server.paths.tempPathForCache() + "c0000001-00000001");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[42]);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		String sql = "INSERT INTO igccache (fid, sid, duid, mts, checksum, pstatus, udate) VALUES ('c0000001-00000001', 'a0000001-00000001', 'ds1', ?, 'x', 1, 0)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, admin.getMtsCode());
			ps.executeUpdate();
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		Map<?, ?> entry = (Map<?, ?>) ((List<?>) handler("db_cache_info", null, "uid", "ds1").execute().data).get(0);
		assertEquals("Q1", entry.get("name"));
		// The listing is found by the data source id and gives the item's name and the file size
		// as the string "42".
		assertEquals("42", entry.get("file_size"));

		// Clearing the data source's cache removes both the row and the file.
		handler("db_cache_clear", null, "uid", "ds1").execute();
		assertEquals(0, ((List<?>) handler("db_cache_info", null, "uid", "ds1").execute().data).size());
		assertFalse(cached.exists());
	}

	@Test
	void reportTemplatesAreSavedIntoAFolderOfTheTenantAndListed() throws Exception {
		// The tenant starts with no templates; the folder Monthly is created before anything is
		// saved into it.
		assertEquals(0, ((List<?>) handler("rpt_tmpl", null, "act", "list").execute().data).size());
		handler("rpt_tmpl", null, "act", "create_folder", "name", "Monthly").execute();
		ContentHandler save = handler("rpt_tmpl", null, "act", "save", "folder", "Monthly", "name", "Sales");
		ContainerItem report = new ContainerItem();
		report.metaType = "Report";
		// The payload is set on the built handler's requestContext, since handler takes no
		// payload.
		save.requestContext.payload = report;
		assertNull(save.execute().errorCode);
		MetadataObject folder = ((List<MetadataObject>) handler("rpt_tmpl", null, "act", "list").execute().data).get(0);
		assertEquals("Monthly Sales", folder.name + " " + folder.children.get(0).name);
		// get finds a template by its folder and name joined with "/".
		assertEquals("Report", ((ContainerItem) handler("rpt_tmpl", null, "act", "get", "nodepath", "Monthly/Sales").execute().data).metaType);
		// Saving into Weekly, a folder never created, gives an error code.
		ContentHandler missing = handler("rpt_tmpl", null, "act", "save", "folder", "Weekly", "name", "Sales");
		missing.requestContext.payload = new ContainerItem();
		assertNotNull(missing.execute().errorCode);
	}

	@Test
	void reportDetailGivesTheContentOfTheReportsAmongTheItems() throws Exception {
		// Of Q1, the Sales folder and an unknown id, only one entry comes back.
		List<?> reports = (List<?>) handler("reportdetail", uids("a0000001-00000001", "f0000001-00000001", "a0000009-00000009")).execute().data;
		assertEquals(1, reports.size());
	}

	@Test
	void theStyleInfoOfACubeGivesItsMeasureSettings() throws Exception {
		CubeModel cube = new CubeModel();
		cube.mdset = Map.of("measure", "sum");
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// The cube is saved with its measure settings in mdset; cube_style_info reads the cube
			// id from values and returns that mdset.
			handler("ping", null).saveContent(conn, admin, "c0000001-00000001", "f0000001-00000001", MetadataObject.TYPE_BOBJECT, "Sales cube",
					null, cube, null, 0, false, admin.internalId, admin.internalId, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		ContentHandler style = handler("cube_style_info", null);
		style.requestContext.values = Map.of("cubeuid", "c0000001-00000001");
		assertEquals(Map.of("measure", "sum"), ((ResponseBody) style.execute().data).mdset);
	}

	@Test
	void aliasNamesGatherTheLabelsOfEveryHelperFile() throws Exception {
		Path helper = Files.createDirectories(Path.of(server.paths.getHelperDir()));
		// File names are split on ";"; two entries come back, the "#" line not adding a third.
		Files.writeString(helper.resolve("region.txt"), "# code,label\nN,North\n");
		Files.writeString(helper.resolve("product.txt"), "P1,Pens\n");
		assertEquals(2, ((List<?>) handler("aliasnames", null, "filenames", "region.txt;product.txt").execute().data).size());
	}

	@Test
	void refusesAnUnknownOption() throws Exception {
		// An unknown option gets an error code, while ping on the same handler returns none.
		assertNotNull(handler("nosuchoption", null).execute().errorCode);
		assertNull(handler("ping", null).execute().errorCode);
	}
}
