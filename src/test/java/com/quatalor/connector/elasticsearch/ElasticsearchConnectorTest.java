/*
 * Starts a stub Elasticsearch server once for the class with two indices, and connects to it with
 * the stub's credentials. Indices must be listed as tables in the order they were created. An
 * index's field types must map to column data types: keyword to STRING, double to DOUBLE and date
 * to DATE.
 */
package com.quatalor.connector.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.model.ColumnInfo2;
import com.quatalor.stubs.ElasticsearchServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An Elasticsearch source: its indices and fields listed as tables and columns. */
class ElasticsearchConnectorTest {

	static ElasticsearchServer es;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the stub pick a free port, and getUrl then reports the address to connect
		// to.
		es = new ElasticsearchServer(0, "sales-cluster", "elastic", "s3cret");
		// A LinkedHashMap keeps the insertion order, and the joined column string below depends on
		// that order.
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("region", "keyword");
		fields.put("amount", "double");
		fields.put("sold", "date");
		es.createIndex("orders", fields);
		es.createIndex("customers", Map.of("name", "text"));
	}

	@AfterAll
	static void stop() {
		es.stop();
	}

	private static Properties at(String url) {
		Properties props = new Properties();
		props.put("connection_string", url);
		return props;
	}

	@Test
	void listsIndicesAsTablesAndFieldsAsColumns() throws Exception {
		ElasticsearchConnector connector = new ElasticsearchConnector();
		connector.connect("elastic", "s3cret", at(es.getUrl()));
		// The expected list is in creation order, orders before customers.
		assertEquals(List.of("orders", "customers"), connector.listTables(null));
		List<ColumnInfo2> columns = connector.listColumns(null, "orders");
		// Each column is written as key:dataType and joined with spaces.
		assertEquals("region:STRING amount:DOUBLE sold:DATE",
				columns.stream().map(c -> c.key + ":" + c.getDataType()).collect(Collectors.joining(" ")));
	}
}
