package com.quatalor.connector.salesforce;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ColumnDef;
import com.quatalor.model.TableDef;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the objects of a Salesforce source on a few threads: their fields (run, for DbMetaHandler's
 * extract_dbmeta) and their records into tables of a target database (transfer, for sync_dbmeta).
 */
public class SForceThreadPool {
	private static final int THREADS = 4;
	private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	private final Logger logger;

	public SForceThreadPool(Logger logger) {
		this.logger = logger != null ? logger : LoggerFactory.getLogger(SForceThreadPool.class);
	}

	/**
	 * Adds to items a table for each object of listObjects that lookup (the tables read before) does not hold.
	 */
	public void run(SalesforceConnector connector, List<TableDef> items, Map<String, TableDef> lookup, List<?> listObjects) throws GenericException {
		describeAll(connector::describe, items, lookup, listObjects);
	}

	/** how a connector reads an object as a table */
	public interface Describer {
		TableDef describe(String name) throws GenericException;
	}

	/**
	 * Adds to items a table for each object of listObjects that lookup does not hold, the objects
	 * described on a few threads.
	 */
	public static void describeAll(Describer connector, List<TableDef> items, Map<String, TableDef> lookup, List<?> listObjects) throws GenericException {
		ExecutorService threads = Executors.newFixedThreadPool(THREADS);
		try {
			List<Future<TableDef>> described = new ArrayList<Future<TableDef>>();
			for (Object name : listObjects) {
				if (!lookup.containsKey(name.toString())) {
					described.add(threads.submit(() -> connector.describe(name.toString())));
				}
			}
			for (Future<TableDef> table : described) {
				items.add(table.get());
			}
		} catch (Exception e) {
			throw new GenericException(e);
		} finally {
			threads.shutdown();
		}
	}

	/**
	 * Copies the records of each table of items from the source f into a table of the target
	 * database fTarget (named by the table's external name, "SF_" and the object's name by default),
	 * made when it is missing and emptied first otherwise. Each table's status tells how it went:
	 * STATUS_VALUE_2 copied, STATUS_VALUE_3 failed.
	 */
	public void transfer(RequestHandler handler, igcServer server, UserSession session, ConfigSource f, ConfigSource fTarget,
			MetadataObject dfTarget, List<TableDef> items, Map<String, String> params) throws GenericException {
		SalesforceConnector connector = new SalesforceConnector();
		connector.connect(f.getUrl(), f.getUsername(), f.getPassword(), f.props.get("sf_endpoint"));
		ConnectionPool pool = fTarget.getConnectionPool(null, handler, session, server);
		ExecutorService threads = Executors.newFixedThreadPool(THREADS);
		try {
			List<Future<?>> copies = new ArrayList<Future<?>>();
			for (TableDef table : items) {
				copies.add(threads.submit(() -> {
					try {
						copy(connector, server, pool, table);
						table.status = TableDef.STATUS_VALUE_2;
					} catch (Exception e) {
						logger.error("error on copying Salesforce object {}", table.name, e);
						table.status = TableDef.STATUS_VALUE_3;
					}
					table.updatedTime = CommonUtil.currentMillis();
				}));
			}
			for (Future<?> copy : copies) {
				copy.get();
			}
		} catch (Exception e) {
			throw new GenericException(e);
		} finally {
			threads.shutdown();
			connector.close();
		}
	}

	private void copy(SalesforceConnector connector, igcServer server, ConnectionPool pool, TableDef table) throws Exception {
		table.applyDefaultExternalName("SF");
		List<String> names = new ArrayList<String>();
		StringBuilder columns = new StringBuilder();
		for (ColumnDef field : table.fields) {
			names.add(field.name);
			columns.append(columns.length() > 0 ? ", " : "").append(field.dbName != null ? field.dbName : field.name).append(' ').append(field.getSqlType(pool.dbType));
		}
		List<JsonNode> records = connector.query("SELECT " + String.join(", ", names) + " FROM " + table.name);
		Connection conn = server.connectionManager.getConnection(pool, null);
		try {
			try (Statement st = conn.createStatement()) {
				st.execute("CREATE TABLE IF NOT EXISTS " + table.getExternalName() + " (" + columns + ")");
				st.execute("DELETE FROM " + table.getExternalName());
			}
			String sql = "INSERT INTO " + table.getExternalName() + " VALUES (" + "?, ".repeat(names.size() - 1) + "?)";
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				for (JsonNode record : records) {
					for (int c = 0; c < names.size(); c++) {
						ps.setObject(c + 1, value(table.fields.get(c), record.get(names.get(c))));
					}
					ps.executeUpdate();
				}
			}
			server.connectionManager.releaseConnection(pool, conn, 2);
		} catch (Exception e) {
			server.connectionManager.releaseConnection(pool, conn, 1);
			throw e;
		}
		logger.debug("{} records of {} copied into {}", records.size(), table.name, table.getExternalName());
	}

	private static Object value(ColumnDef field, JsonNode value) {
		if (value == null || value.isNull()) {
			return null;
		}
		if ("datetime".equals(field.sourceType)) {
			return Timestamp.from(OffsetDateTime.parse(value.asText(), DATETIME).toInstant());
		}
		return value.isNumber() ? value.numberValue() : value.isBoolean() ? (Object) value.booleanValue() : value.asText();
	}
}
