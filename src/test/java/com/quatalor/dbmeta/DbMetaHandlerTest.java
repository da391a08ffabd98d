/*
 * Drives DbMetaHandler through the JSON request path a client uses, against one installed server
 * set up once in start and shared by all tests, together with its session and the stub Pardot
 * service. Each test builds a request through run, which serializes a body with action type 29,
 * and then reads the ActionResult. Sources used by extract and sync are first stored as items
 * through save and then named by uid. The Pardot and Salesforce sources both name the Warehouse
 * item as their target, so their syncs land in the in-memory H2 database pdtarget, which the tests
 * then query directly.
 */
package com.quatalor.dbmeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.TableDef;
import com.quatalor.rpc.igcServer;
import com.quatalor.stubs.ElasticsearchServer;
import com.quatalor.stubs.PardotServer;
import com.quatalor.stubs.SalesforceServer;
import com.quatalor.utility.CommonUtil;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Action 29: connections of data sources tested and listed, the objects of Pardot and Salesforce sources read as tables and synced into an H2 database. */
class DbMetaHandlerTest {

	@TempDir
	static Path home;
	static igcServer server;
	static UserSession session;
	static PardotServer pd;

	@BeforeAll
	static void start() throws Exception {
		// A fresh server is installed under the temporary home and the admin logs in once; that
		// session is reused for every request.
		server = TestServer.installed(home, "dbmeta");
		session = TestServer.login(server, "Adm1n@Pwd!");
		// Port 0 lets the stub pick a free port, read back through getUrl; the credentials given
		// here are the ones pardot(...) sends, and a wrong sf_secret makes the stub refuse the
		// login.
		pd = new PardotServer(0, "app-1", "app-secret", "ops@acme.example", "pw+token", "0Uv000000000001", 2);
		// Points the environment's pardot login URL at the stub, so the handler logs in against it
		// rather than a configured address.
		server.environment.setValue("pardot", "login_url", pd.getUrl());
		pd.createObject("campaign", Map.of("title", "varchar"));
		// A LinkedHashMap keeps the field order, which the pardot test relies on when it expects
		// email score created in that order and reads score and created back as columns C0002 and
		// C0003.
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("email", "varchar");
		fields.put("score", "double");
		fields.put("created", "datetime");
		// prospect names campaign as its join object, which makes extract report +campaign for it
		// and sync create the table T_prospect_campaign.
		pd.createObject("prospect", fields, "campaign");
		pd.addRow("campaign", 7, "Spring");
		// Three prospects with scores 10.5, 21.0 and 31.5, each joined to campaign 7; these 63.0
		// plus the fourth prospect's 1.0 make the 64.0 checked later.
		for (int i = 1; i <= 3; i++) {
			pd.addRow("prospect", i, "p" + i + "@acme.example", 10.5 * i, Timestamp.valueOf("2024-03-0" + i + " 10:00:00"));
			pd.addJoin("prospect", "campaign", i, 7);
		}
		// A type 9 item holding an H2 source; DB_CLOSE_DELAY=-1 keeps the in-memory database alive
		// between connections, so synced rows can be read back over a new DriverManager
		// connection.
		save("0e0e0e0e-0000000t", 9, "Warehouse", source("{\"dbtype\":\"h2\",\"driver\":\"org.h2.Driver\",\"url\":\"jdbc:h2:mem:pdtarget;DB_CLOSE_DELAY=-1\"}"));
		// A type 1 item with no content, passed as target_folder, under which sync stores an item
		// for each table it creates.
		save("0e0e0e0e-0000000f", 1, "Synced tables", null);
	}

	@AfterAll
	static void stop() {
		// Only the Pardot stub is stopped here; the stubs a test starts itself are stopped inside
		// that test.
		pd.stop();
	}

	/** the handler as the dispatcher's case 29 makes it, on the request as the client sends it: a source as a Pool target, a table list as a plain one */
	private static ActionResult run(String option, Object target, String... params) throws Exception {
		// params come as name, value pairs after option, so a pair named option would replace it.
		Map<String, String> values = new HashMap<>(Map.of("option", option));
		for (int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		Map<String, Object> body = new HashMap<>(Map.of("actionType", 29, "params", values));
		if (target != null)
			body.put("target", target);
		// A ConfigSource target is marked meta_type Pool; a map target, such as the pipeline of
		// sync_dbmeta, is sent without meta_type.
		if (target instanceof ConfigSource)
			body.put("meta_type", "Pool");
		// Passing the serialized text to ActionRequest makes the handler see the request after the
		// same JSON parsing a client request goes through.
		ActionRequest request = new ActionRequest(igcServer.objectMapper.writeValueAsString(body), null);
		// A new handler is built for each call, so nothing carries between requests except what
		// the server and the base repository hold.
		DbMetaHandler handler = new DbMetaHandler(server, session, "127.0.0.1", request, false, null, false);
		handler.setLogger(LoggerFactory.getLogger(DbMetaHandlerTest.class));
		return handler.execute();
	}

	/**
	 * Parses source JSON with the server's own mapper, so property names follow the mapping the
	 * handler itself uses.
	 */
	private static ConfigSource source(String json) throws Exception {
		return igcServer.objectMapper.readValue(json, ConfigSource.class);
	}

	/**
	 * Only sf_secret varies between calls; the props also carry the stub's endpoint and the
	 * Warehouse uid as sf_targetdb.
	 */
	private static ConfigSource pardot(String secret) throws Exception {
		return source("{\"dbtype\":\"pardot\",\"url\":\"app-1\",\"userid\":\"ops@acme.example\",\"password\":\"pw+token\",\"props\":{\"pd_client_secret\":\"app-secret\","
				+ "\"sf_secret\":\"" + secret + "\",\"pd_business_unit_id\":\"0Uv000000000001\",\"pd_endpoint\":\"" + pd.getUrl() + "\",\"sf_targetdb\":\"0e0e0e0e-0000000t\"}}");
	}

	/** an item saved as a top level item of the tenant */
	private static void save(String uid, int type, String name, Object content) throws Exception {
		// A RequestHandler built on an empty request is enough here, since only its saveContent is
		// used, on a base connection borrowed from the connection manager.
		RequestHandler handler = new RequestHandler(server, session, "", new ActionRequest(), false, null, false);
		Connection con = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		handler.saveContent(con, session, uid, null, type, name, "", content, "", 0, true, session.internalId, session.internalId, false, 0);
		server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, con, 2);
	}

	@Test
	void testsConnectionsOfEachSourceTypeAndRefusesWrongOnes() throws Exception {
		// Opening this connection creates dbm_owned with user owner; it stays open until the end
		// of the test, so the in-memory database and its user still exist when the wrong password
		// is tried.
		Connection owned = DriverManager.getConnection("jdbc:h2:mem:dbm_owned;DB_CLOSE_DELAY=-1", "owner", "s3cret");
		// Without DB_CLOSE_DELAY, dbm_ok lives only while a connection to it is open, which is
		// enough for a connection test.
		assertTrue(run("testcon", source("{\"dbtype\":\"h2\",\"driver\":\"org.h2.Driver\",\"url\":\"jdbc:h2:mem:dbm_ok\"}")).success);
		// the base repository's own pool, closed after the test and opened again by the next request
		assertTrue(run("testcon", source("{\"dbtype\":\"quatalor\"}")).success);
		// A host under .invalid cannot resolve, so the test fails with error code 432, the same
		// code the other refusals below get.
		ActionResult unknownHost = run("testcon", source("{\"dbtype\":\"h2\",\"driver\":\"org.h2.Driver\",\"url\":\"jdbc:h2:tcp://no-such-host.invalid/mem:x\"}"));
		assertEquals("432", unknownHost.errorCode);
		// H2 as a database of no named type: its pool logs in with the source's user and password
		ActionResult wrongPassword = run("testcon", source("{\"dbtype\":\"jdbc\",\"driver\":\"org.h2.Driver\",\"url\":\"jdbc:h2:mem:dbm_owned\",\"userid\":\"owner\",\"password\":\"wrong\"}"));
		assertEquals("432", wrongPassword.errorCode);
		// A stub cluster on a free port that accepts only the user and password it was started
		// with; the two requests below differ only in the password.
		ElasticsearchServer es = new ElasticsearchServer(0, "sales-cluster", "elastic", "s3cret");
		String elastic = "{\"dbtype\":\"elasticsearch\",\"es_url\":\"" + es.getUrl() + "\",\"userid\":\"elastic\",\"password\":\"";
		assertTrue(run("testcon", source(elastic + "s3cret\"}")).success);
		assertEquals("432", run("testcon", source(elastic + "wrong\"}")).errorCode);
		es.stop();
		// An in-memory MongoDB server; bind returns its address, whose free port goes into
		// mongo_url.
		MongoServer mongo = new MongoServer(new MemoryBackend());
		assertTrue(run("testcon", source("{\"dbtype\":\"mongodb\",\"mongo_url\":\"mongodb://127.0.0.1:" + mongo.bind().getPort() + "/sales\"}")).success);
		mongo.shutdownNow();
		// serverSelectionTimeoutMS=500 keeps the failing lookup of the unresolvable host short.
		assertEquals("432", run("testcon", source("{\"dbtype\":\"mongodb\",\"mongo_url\":\"mongodb://no-such-host.invalid/sales?serverSelectionTimeoutMS=500\"}")).errorCode);
		assertTrue(run("testcon", pardot("pw+token")).success);
		ActionResult refused = run("testcon", pardot("wrong"));
		// Joining code and message checks both at once: a refused Pardot login carries
		// authentication failure as its error text.
		assertEquals("432/authentication failure", refused.errorCode + "/" + refused.error);
		owned.close();
	}

	@Test
	void listsTheConnectionsFolder() throws Exception {
		// With no target, list answers the Connections folder itself as a MetadataObject.
		MetadataObject folder = (MetadataObject) run("list", null).data;
		assertEquals("Connections", folder.name);
		RequestHandler handler = new RequestHandler(server, session, "", new ActionRequest(), false, null, false);
		Connection con = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		// The item is saved under the folder's itemUid; the sources other tests save with no
		// parent are not among the folder's children, so the list holds only Sales DB.
		handler.saveContent(con, session, CommonUtil.newUuidText(), folder.itemUid, 9, "Sales DB", "", source("{\"dbtype\":\"h2\"}"), "", 0, false,
				session.internalId, session.internalId, false, 0);
		server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, con, 2);
		assertEquals(List.of("Sales DB"), ((MetadataObject) run("list", null).data).children.stream().map(c -> c.name).collect(Collectors.toList()));
	}

	@Test
	void extractsNoTablesOfRestAndSoapSourcesAndRefusesAnUnknownSource() throws Exception {
		// For sources of type rest and soap, extraction answers success but carries no rows.
		save("0e0e0e0e-00000rest", 9, "Orders API", source("{\"dbtype\":\"rest\",\"url\":\"http://127.0.0.1:1/orders\"}"));
		save("0e0e0e0e-00000soap", 9, "Stock service", source("{\"dbtype\":\"soap\",\"url\":\"http://127.0.0.1:1/stock?wsdl\"}"));
		ActionResult rest = run("extract_dbmeta", null, "uid", "0e0e0e0e-00000rest");
		ActionResult soap = run("extract_dbmeta", null, "uid", "0e0e0e0e-00000soap");
		assertTrue(rest.success && soap.success);
		assertNull(rest.rows);
		assertNull(soap.rows);
		// A uid with no saved item gets the same 432 as a refused connection.
		assertEquals("432", run("extract_dbmeta", null, "uid", "0e0e0e0e-000000no").errorCode);
	}

	@Test
	@SuppressWarnings("unchecked")
	void extractsAndSyncsAPardotSource() throws Exception {
		// The source is saved with the secret the stub accepts, so extraction can log in.
		save("0e0e0e0e-0000000s", 9, "Pardot", pardot("pw+token"));
		List<TableDef> tables = (List<TableDef>) run("extract_dbmeta", null, "uid", "0e0e0e0e-0000000s").rows;
		// Each table lists its id field, the object name plus _id, first, then its fields in
		// creation order, then its join tables after a +; sorting by name makes the string
		// independent of the order in which extract returns them.
		assertEquals("campaign:campaign_id title | prospect:prospect_id email score created +campaign",
				tables.stream().sorted((a, b) -> a.name.compareTo(b.name)).map(t -> t.name + ":" + t.fields.stream().map(f -> f.name).collect(Collectors.joining(" "))
						+ t.joinTables.stream().map(j -> " +" + j).collect(Collectors.joining())).collect(Collectors.joining(" | ")));

		// The extracted TableDef list itself becomes the items of the pipeline that sync_dbmeta
		// receives as its target.
		Map<String, Object> pipeline = Map.of("items", tables);
		run("sync_dbmeta", pipeline, "uid", "0e0e0e0e-0000000s", "target_folder", "0e0e0e0e-0000000f");
		pd.addRow("prospect", 4, "p4@acme.example", 1.0, Timestamp.valueOf("2024-03-04 10:00:00"));
		// The first sync copied prospects 1 to 3; prospect 4 is then added without a join row, and
		// the second sync runs with sync_incremental T.
		run("sync_dbmeta", pipeline, "uid", "0e0e0e0e-0000000s", "target_folder", "0e0e0e0e-0000000f", "sync_incremental", "T");
		// fields without a db name are columns C0000, C0001, ... of the target table
		try (Connection target = DriverManager.getConnection("jdbc:h2:mem:pdtarget;DB_CLOSE_DELAY=-1");
				ResultSet rs = target.createStatement().executeQuery("SELECT COUNT(*), SUM(C0002), MAX(C0003), (SELECT COUNT(*) FROM T_prospect_campaign) FROM PD_PROSPECT")) {
			rs.next();
			// Expected: 4 rows, a score sum of 10.5 + 21.0 + 31.5 + 1.0 = 64.0, the latest created
			// value from prospect 4, and 3 join rows, because the fourth prospect has no join.
			assertEquals("4/64.0/2024-03-04 10:00:00.0/3", rs.getInt(1) + "/" + rs.getDouble(2) + "/" + rs.getTimestamp(3) + "/" + rs.getInt(4));
		}
		RequestHandler handler = new RequestHandler(server, session, "", new ActionRequest(), false, null, false);
		Connection con = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		// The children of the target folder are the items that sync stored; attrb3 of each holds
		// the name of the table it created.
		List<MetadataObject> items = handler.listChildren(con, session, handler.findMetadata(con, session, "0e0e0e0e-0000000f", false), false);
		server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, con, 1);
		// Upper case PD_ names for the objects and T_ for the join table, sorted so the comparison
		// is stable.
		assertEquals("PD_CAMPAIGN PD_PROSPECT T_prospect_campaign", items.stream().map(i -> i.attributes.get("attrb3")).sorted().collect(Collectors.joining(" ")));
	}

	@Test
	@SuppressWarnings("unchecked")
	void extractsASalesforceSourceFromItsCacheUnlessRefreshedAndSyncsIt() throws Exception {
		// A Salesforce stub on a free port with one Account object, whose two records carry
		// revenues of 1000.5 and 2000.0.
		SalesforceServer sf = new SalesforceServer(0, "ops@acme.example", "pw+token", 2);
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("Id", "id");
		fields.put("Revenue", "double");
		sf.createObject("Account", fields);
		sf.addRecord("Account", "001-1", 1000.5);
		sf.addRecord("Account", "001-2", 2000.0);
		ConfigSource salesforce = source("{\"dbtype\":\"sforce\",\"url\":\"" + sf.getUrl() + "\",\"userid\":\"ops@acme.example\",\"password\":\"pw+token\","
				+ "\"props\":{\"sf_endpoint\":\"\",\"sf_targetdb\":\"0e0e0e0e-0000000t\"}}");
		assertTrue(run("testcon", salesforce).success);
		save("0e0e0e0e-000000sf", 9, "Salesforce", salesforce);
		// The first extract reads the service and finds only Account; these tables are kept for
		// the sync below.
		List<TableDef> tables = (List<TableDef>) run("extract_dbmeta", null, "uid", "0e0e0e0e-000000sf").rows;
		// Contact is created after that extraction, so it shows up only when the handler reads the
		// service again.
		sf.createObject("Contact", Map.of("Email", "string"));
		// With refresh F the answer comes from the cache of the first extraction and still holds 1
		// table; without refresh the service is read again and yields 2.
		assertEquals(1, ((List<TableDef>) run("extract_dbmeta", null, "uid", "0e0e0e0e-000000sf", "refresh", "F").rows).size());
		assertEquals(2, ((List<TableDef>) run("extract_dbmeta", null, "uid", "0e0e0e0e-000000sf").rows).size());

		// Only the tables from the first extraction, which means Account alone, are synced into
		// the Warehouse.
		run("sync_dbmeta", Map.of("items", tables), "uid", "0e0e0e0e-000000sf", "target_folder", "0e0e0e0e-0000000f");
		// The stub can stop before the check because the rows are already copied into pdtarget.
		sf.stop();
		try (Connection target = DriverManager.getConnection("jdbc:h2:mem:pdtarget;DB_CLOSE_DELAY=-1");
				ResultSet rs = target.createStatement().executeQuery("SELECT COUNT(*), SUM(Revenue) FROM SF_ACCOUNT")) {
			rs.next();
			// 2 accounts with revenue 1000.5 + 2000.0 = 3000.5; here the column keeps the field's
			// own name Revenue.
			assertEquals("2/3000.5", rs.getInt(1) + "/" + rs.getDouble(2));
		}
	}
}
