/*
 * Checks that TupleBuilder pivots query rows into a grid that sums a measure by one row dimension
 * and one column dimension. Three column items are saved in the repository. An AnalysisPlan refers
 * to them by uid and builds its cells on the base connection. A QueryResult is filled by hand with
 * twelve rows laid out in the order of those columns; loadRows feeds the rows through the plan,
 * and buildResults returns the grid, whose first row holds the headers. A second QueryResult,
 * whose relation names an unsaved model, checks that prepare refuses it.
 */
package com.quatalor.pivot.tuple;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.query.parser.ColumnSpec;
import com.quatalor.model.ActionResult;
import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.GridResult;
import com.quatalor.model.QueryResult;
import com.quatalor.model.ResultRow;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pivot of query rows: the sum of a measure by a row and a column dimension. */
class TupleBuilderTest {

	@TempDir
	Path home;

	/**
	 * Gives a FieldLinkRecord with only its uid set, which the plan uses to point at a saved item.
	 */
	private static FieldLinkRecord link(String uid) {
		FieldLinkRecord link = new FieldLinkRecord();
		link.uid = uid;
		return link;
	}

	@Test
	void pivotsRowsByTwoDimensions() throws Exception {
		igcServer server = TestServer.installed(home, "pivot");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		RequestHandler handler = new RequestHandler(server, session, "127.0.0.1", null, false, null, false);
		AnalysisPlan plan = new AnalysisPlan();
		QueryResult result = new QueryResult();
		result.columnSpecs = new ArrayList<>();
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			for (String name : new String[] { "region", "quarter", "amount" }) {
				// Each column is saved under "c-" plus its name with type 11, and a ColumnSpec and
				// a header are added in the same order. This keeps the saved items, specs and row
				// cells lined up by position.
				handler.saveContent(conn, session, "c-" + name, null, 11, name, null, Map.of("datatype", "STRING"), null, 0, false, null, null, false, 0);
				ColumnSpec spec = new ColumnSpec();
				spec.name = name;
				result.columnSpecs.add(spec);
				result.headers.add(new ColumnInfo2());
			}
			plan.setRows(List.of(link("c-region")));
			plan.setCols(List.of(link("c-quarter")));
			plan.setMeasures(List.of(link("c-amount")));
			plan.buildCells(conn, session, handler, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		// columnCount matches the three specs. Each row is a string array with the amount held as
		// text.
		result.columnCount = 3;
		result.rows = new ArrayList<>();
		// The expected sums are East Q1 10+20+5 = 35, East Q2 7+3 = 10, West Q1 4+6 = 10 and West
		// Q2 1+2+3+8+9 = 23.
		String[][] data = { { "East", "Q1", "10" }, { "West", "Q2", "1" }, { "East", "Q1", "20" }, { "West", "Q1", "4" },
				{ "East", "Q2", "7" }, { "West", "Q2", "2" }, { "East", "Q1", "5" }, { "West", "Q2", "3" }, { "West", "Q1", "6" },
				{ "East", "Q2", "3" }, { "West", "Q2", "8" }, { "West", "Q2", "9" } };
		for (String[] row : data) {
			result.rows.add(row);
		}

		TupleBuilder builder = new TupleBuilder(handler, result, "sales", 0, null, 0);
		builder.loadRows(session, new ContainerItem(), plan, null, null, server, null, null, null, false);
		GridResult grid = builder.buildResults(session, handler, null, new ContainerItem(), plan, null, null, null).get(0);
		List<ResultRow> table = grid.getTableData();
		// Three rows come back: the header row, with the row dimension's name and the quarter
		// values, then East, then West.
		assertEquals(3, table.size());
		assertArrayEquals(new String[] { "region", "Q1", "Q2" }, table.get(0).rawValues);
		assertArrayEquals(new String[] { "East", "35", "10" }, table.get(1).rawValues);
		assertArrayEquals(new String[] { "West", "10", "23" }, table.get(2).rawValues);

		QueryResult linked = new QueryResult();
		linked.columnSpecs = new ArrayList<>();
		// relations names a model uid that was never saved.
		linked.relations = List.of(link("no-such-model"));
		conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// prepare answers with status 400 and the missing uid as detail, instead of throwing.
			ActionResult refused = new TupleBuilder(handler, linked, "sales", 0, null, 0).prepare(conn, session);
			assertEquals("400", refused.status);
			assertEquals("no-such-model", refused.detail);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}
	}
}
