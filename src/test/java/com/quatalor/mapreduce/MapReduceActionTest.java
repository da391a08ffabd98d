/*
 * Runs map-reduce jobs through MapReduceAction's execute option after storing each job and its
 * data source as content items. sqlToFile creates an in-memory H2 table, saves a pool pointing at
 * it and saves a job that writes to a file using the given rules. The first test checks the
 * reduced JSON, then reuses the same job object with a target changed to an in-process MongoDB
 * server and checks the collections. The second test checks that a double quote inside a SQL value
 * reaches the JSON output unchanged.
 */
package com.quatalor.mapreduce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.MapReduceJob;
import com.quatalor.model.MapReduceRule;
import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import de.bwaldvogel.mongo.MongoServer;
import org.bson.Document;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Map-reduce (action 89): the rows of a SQL source reduced by the job's rules into a JSON file and into a MongoDB target. */
class MapReduceActionTest {

	@TempDir
	Path home;

	/**
	 * A path segment in braces is filled from that column of each row, and a colon suffix names
	 * the column that supplies the value.
	 */
	private static MapReduceRule rule(String operation, String path) {
		MapReduceRule rule = new MapReduceRule();
		rule.operation = operation;
		rule.path = path;
		return rule;
	}

	private static ActionResult run(igcServer server, UserSession session, String uid) throws Exception {
		ActionRequest request = new ActionRequest();
		request.action = 89;
		request.params.put("option", "execute");
		// The job to run is chosen by the uid attribute.
		request.attributes = new HashMap<>();
		request.attributes.put("uid", uid);
		return new MapReduceAction(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	/** stores a data source and a job reading or writing it */
	private static void save(igcServer server, UserSession session, String poolUid, String poolName, ConfigSource pool, String jobUid,
			String jobName, MapReduceJob job) throws Exception {
		// This instance only serves to call saveContent; its request is empty.
		MapReduceAction store = new MapReduceAction(server, session, "", new ActionRequest(), false, null, false);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// The pool is saved before the job that refers to it by uid.
			store.saveContent(conn, session, poolUid, null, MetadataObject.TYPE_POOL, poolName, null, pool, null, 0,
					false, session.internalId, session.internalId, false, 0);
			store.saveContent(conn, session, jobUid, null, MetadataObject.TYPE_MONGO_MR, jobName, null, job,
					null, 0, false, session.internalId, session.internalId, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
	}

	/** an in-memory H2 table of the rows, and a job reducing the query's rows by the rules into work/<table>.json, both stored */
	private static MapReduceJob sqlToFile(igcServer server, UserSession session, String table, String columns, String rows, String query,
			String poolUid, String jobUid, List<MapReduceRule> rules) throws Exception {
		// Each table gets its own named in-memory database, mr plus the table name;
		// DB_CLOSE_DELAY=-1 keeps it after this connection closes, so the job can still read it
		// later.
		String url = "jdbc:h2:mem:mr" + table + ";DB_CLOSE_DELAY=-1";
		try (Connection source = DriverManager.getConnection(url);
				Statement st = source.createStatement()) {
			st.executeUpdate("CREATE TABLE " + table + " (" + columns + ")");
			// rows is a ready VALUES list and is spliced into the SQL text as given.
			st.executeUpdate("INSERT INTO " + table + " VALUES " + rows);
		}
		// The pool holds the dbtype, the driver and the same url the table was created under.
		ConfigSource pool = igcServer.objectMapper.convertValue(Map.of("dbtype", "h2", "driver", "org.h2.Driver", "url", url), ConfigSource.class);
		MapReduceJob job = new MapReduceJob();
		job.jobId = table;
		job.sourceType = "sql";
		job.sourceRef = new FieldLinkRecord();
		job.sourceRef.uid = poolUid;
		job.sqlQuery = query;
		job.targetType = "file";
		// A relative path, read back by the test under the server's home.
		job.outputFile = "work/" + table + ".json";
		job.rules = rules;
		save(server, session, poolUid, table + "_db", pool, jobUid, table + "_by_region", job);
		// The job is returned so that a caller can change it and save it again.
		return job;
	}

	@Test
	void reducesSqlRowsIntoAJsonFile() throws Exception {
		igcServer server = TestServer.installed(home, "mapreduce");
		server.createTemporary();
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		MapReduceJob job = sqlToFile(server, session, "sales", "region VARCHAR(20), product VARCHAR(20), amount INT",
				"('North', 'Widget', 120), ('North', 'Gadget', 30), ('South', 'Widget', 50)", "SELECT region, product, amount FROM sales ORDER BY amount",
				"0f0f0f0f-00000001", "0f0f0f0f-00000002", List.of(rule("increment", "/orders/{REGION}/count"), rule("add", "/amount/{REGION}/sum:AMOUNT"),
						rule("set", "/largest/{REGION}/product:PRODUCT"), rule("push", "/products/{REGION}/names:PRODUCT")));

		assertNull(run(server, session, "0f0f0f0f-00000002").errorCode);
		JsonNode out = igcServer.objectMapper.readTree(home.resolve("work/sales.json").toFile());
		// North has two rows, so increment gives 2.
		assertEquals(2, out.path("orders").path("North").asInt());
		// add sums AMOUNT over North: 120 + 30 = 150, read as a double.
		assertEquals(150.0, out.path("amount").path("North").asDouble());
		// set keeps the last value written; with rows ordered by amount (30, 50, 120), Widget at
		// 120 is the last North product.
		assertEquals("Widget", out.path("largest").path("North").path("product").asText());
		// push appends each North product, Gadget then Widget, giving two entries.
		assertEquals(2, out.path("products").path("North").path("names").size());
		// A uid with no stored job gives code 900.
		assertEquals("900", run(server, session, "0f0f0f0f-00000009").errorCode);

		// the same rows counted into a MongoDB target (its source has no JDBC url)
		MongoServer mongo = new MongoServer(new MemoryBackend());
		// The source has only a mongo_url whose port comes from bind(), which opens the in-memory
		// server; plant is the database named first in the rule paths.
		ConfigSource mongoSource = igcServer.objectMapper.convertValue(Map.of("dbtype", "mongodb", "mongo_url",
				"mongodb://127.0.0.1:" + mongo.bind().getPort() + "/plant"), ConfigSource.class);
		// The job from sqlToFile is changed in place and then saved under a new uid, keeping its
		// SQL source and query.
		job.targetType = "mongodb";
		job.targetRef = new FieldLinkRecord();
		job.targetRef.uid = "0f0f0f0f-00000003";
		// A two-segment delete removes the collection stale, a three-segment delete removes the
		// document named Old from orders, and increment then counts North into a document of that
		// name.
		job.rules = List.of(rule("delete", "/plant/stale"), rule("delete", "/plant/orders/Old"),
				rule("increment", "/plant/orders/{REGION}/count"));
		save(server, session, job.targetRef.uid, "plant_mongo", mongoSource, "0f0f0f0f-00000004", "orders_to_mongo", job);
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort())) {
			MongoDatabase plant = client.getDatabase("plant");
			// Documents the delete rules must remove, inserted before the run.
			plant.getCollection("stale").insertOne(new Document("name", "x"));
			plant.getCollection("orders").insertOne(new Document("name", "Old"));
			assertNull(run(server, session, "0f0f0f0f-00000004").errorCode);
			// Documents are matched by their name field, and count is read as a 64-bit number:
			// North has two rows, so 2.
			assertEquals(2L, plant.getCollection("orders").find(Filters.eq("name", "North")).first().getLong("count"));
			assertNull(plant.getCollection("orders").find(Filters.eq("name", "Old")).first());
			assertFalse(plant.listCollectionNames().into(new ArrayList<>()).contains("stale"));
		} finally {
			// Stops the server in finally so that its port is released even when an assertion
			// fails.
			mongo.shutdownNow();
		}
	}

	@Test
	void keepsTheQuotesOfSqlValues() throws Exception {
		igcServer server = TestServer.installed(home, "mapreduce2");
		server.createTemporary();
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		// The product value holds a double quote, escaped in the Java literal.
		sqlToFile(server, session, "pipes", "region VARCHAR(20), product VARCHAR(20)", "('North', 'Pipe 3/4\"'), ('North', 'Valve')",
				"SELECT region, product FROM pipes ORDER BY product", "0f0f0f0f-00000011", "0f0f0f0f-00000012",
				List.of(rule("push", "/products/{REGION}/names:PRODUCT")));

		assertNull(run(server, session, "0f0f0f0f-00000012").errorCode);
		JsonNode names = igcServer.objectMapper.readTree(home.resolve("work/pipes.json").toFile()).path("products").path("North").path("names");
		assertEquals(2, names.size());
		// ORDER BY product puts the pipe before Valve, so it is the first name, with its quote
		// intact.
		assertEquals("Pipe 3/4\"", names.get(0).asText());
	}
}
