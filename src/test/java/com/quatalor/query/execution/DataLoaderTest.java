/*
 * Runs a report sheet end to end on the server's own H2 database. Two tables and their rows are
 * created. The data set, tables, columns, an aggregate measure and the report holding the sheet
 * plan are saved as items, and the report is loaded back as a ContainerItem. A relation between
 * the tables is then saved through ExportMiscAction, because the plan takes its row dimension from
 * one table and its column and measure from the other. DataLoader runs the report under "job-1",
 * and ReportExporter2 prints a datagrid bound to that job id. A last run whose measure points at a
 * missing column must fail.
 */
package com.quatalor.query.execution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.quatalor.TestServer;
import com.quatalor.action.content.ExportMiscAction;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.GridResult;
import com.quatalor.model.ItemSource;
import com.quatalor.model.LayoutItem;
import com.quatalor.model.ReportDefinition;
import com.quatalor.model.ResultRow;
import com.quatalor.report.export.ReportExporter2;
import com.quatalor.rpc.igcServer;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Action 18, option run: the query of a report item's sheet is built from its data set (two
 * tables joined by a saved relation), its rows, columns and measure (an aggregate), run on H2 and
 * filtered and pivoted with a total column; the run feeds the export of the report (action 20).
 */
class DataLoaderTest {

	@TempDir
	Path home;

	/**
	 * Builds a mutable HashMap from arguments given as key-value pairs. It must be mutable because
	 * the plan built with it is changed later with put.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Wraps a report object in a run request for action 18. The job id is what a later export uses
	 * to find this run's grid.
	 */
	private static ActionRequest run(Object report, String jobId) {
		ActionRequest request = new ActionRequest();
		request.actionType = 18;
		request.params.put("option", "run");
		request.params.put("uid", "sales");
		request.params.put("jobid", jobId);
		request.payload = report;
		return request;
	}

	@Test
	void runsTheReportSheetPivotsItWithTotalsAndFeedsTheExport() throws Exception {
		igcServer server = TestServer.installed(home, "olaprun");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		server.createTemporary();
		DataLoader loader = new DataLoader(server, session, "127.0.0.1", null, false, null, false);
		// The filter keeps rows whose amount is greater than 3, and the sheet formula adds a
		// column named Total.
		Object plan = map("name", "Sales", "cube_object", map("uid", "ds"), "rows", List.of(map("uid", "c-region")),
				"cols", List.of(map("uid", "c-quarter")), "measures", List.of(map("uid", "m-total")),
				"sheet_formula", List.of(map("key", "QUARTER", "name", "Total", "column", map("index", 0))),
				"filter", map("type", 1, "operator", "GT", "fields", List.of(map("uid", "c-amount")), "values", List.of(map("value", "3"))));
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		ContainerItem report;
		try (Statement st = conn.createStatement()) {
			// Before the filter, the amounts by region and quarter are: East Q1 10 and 20, East Q2
			// 3, West Q1 5, West Q2 7 and 4, North Q1 8.
			st.execute("CREATE TABLE QT_CUSTOMERS (ID INT, REGION VARCHAR(10))");
			st.execute("INSERT INTO QT_CUSTOMERS VALUES (1, 'East'), (2, 'West'), (3, 'North')");
			st.execute("CREATE TABLE QT_ORDERS (ID INT, CUSTOMER_ID INT, QUARTER VARCHAR(2), AMOUNT INT)");
			st.execute("INSERT INTO QT_ORDERS VALUES (1, 1, 'Q1', 10), (2, 1, 'Q1', 20), (3, 2, 'Q1', 5), (4, 2, 'Q2', 7), (5, 1, 'Q2', 3), (6, 2, 'Q2', 4), (7, 3, 'Q1', 8)");
			// The data set "ds" is the parent of both tables. Each column is saved under its table
			// and maps to a physical column by key.
			loader.saveContent(conn, session, "ds", null, 40, "Sales", null, map(), null, 0, false, null, null, false, 0);
			loader.saveContent(conn, session, "t-ord", "ds", 5, "Orders", null, map("uid", "t-ord", "name", "QT_ORDERS"), null, 0, false, null, null, false, 0);
			loader.saveContent(conn, session, "t-cus", "ds", 5, "Customers", null, map("uid", "t-cus", "name", "QT_CUSTOMERS"), null, 0, false, null, null, false, 0);
			loader.saveContent(conn, session, "c-region", "t-cus", 11, "Region", null, map("key", "REGION"), null, 0, false, null, null, false, 0);
			loader.saveContent(conn, session, "c-quarter", "t-ord", 11, "Quarter", null, map("key", "QUARTER"), null, 0, false, null, null, false, 0);
			loader.saveContent(conn, session, "c-amount", "t-ord", 11, "Amount", null, map("key", "AMOUNT"), null, 0, false, null, null, false, 0);
			// c-bad maps to a column that neither table has, and only the last run uses it.
			loader.saveContent(conn, session, "c-bad", "t-ord", 11, "Bad", null, map("key", "NO_SUCH_COLUMN"), null, 0, false, null, null, false, 0);
			Object amount = map("uid", "c-amount", "key", "AMOUNT", "tableid", "t-ord", "columnlabel", "amount");
			// The aggregate names [amount], the same label that the fallback entry carries for the
			// AMOUNT column of t-ord.
			loader.saveContent(conn, session, "m-total", "t-ord", 11, "Revenue", null,
					map("meta_type", "aggregate", "aggregate", "SUM([amount])", "fallbacks", List.of(amount)), null, 0, false, null, null, false, 0);
			// The report item stores the plan map inside its plans list.
			loader.saveContent(conn, session, "sales", null, 12, "Sales report", null, map("plans", List.of(plan)), null, 0, false, null, null, false, 0);
			// The report is read back as a ContainerItem so that the run request carries it as it
			// was saved.
			report = (ContainerItem) loader.loadObject(conn, session, loader.findMetadata(conn, session, "sales", false), 3);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		ActionRequest relation = new ActionRequest();
		relation.params.put("option", "save");
		relation.params.put("model", "ds");
		// Orders link to customers many-to-one through CUSTOMER_ID and ID, and the run joins the
		// two tables by this relation.
		relation.items = List.of(Map.of("fr_table", "t-ord", "fr_field", "CUSTOMER_ID", "to_table", "t-cus", "to_field", "ID", "cardinal", "n:1"));
		new ExportMiscAction(server, session, "127.0.0.1", relation, false, null, false).execute();

		ActionResult result = new DataLoader(server, session, "127.0.0.1", run(report, "job-1"), false, null, false).execute();
		@SuppressWarnings("unchecked")
		List<ResultRow> rows = (List<ResultRow>) result.data;
		// Four grouped rows remain after the filter: East Q1, West Q1, West Q2 and North Q1. East
		// Q2 is gone because its only amount, 3, is not greater than 3.
		assertEquals(4, rows.size());
		List<ResultRow> grid = ((GridResult) result.output).getTableData();
		assertArrayEquals(new String[] { "Region", "Q1", "Q2", "Total" }, grid.get(0).rawValues);
		// East has no Q2 row, so that cell is null. The totals are 30, 8 and 5 + 11 = 16, and the
		// regions come out in alphabetical order.
		assertArrayEquals(new String[] { "East", "30", null, "30" }, grid.get(1).rawValues);
		assertArrayEquals(new String[] { "North", "8", null, "8" }, grid.get(2).rawValues);
		assertArrayEquals(new String[] { "West", "5", "11", "16" }, grid.get(3).rawValues);

		LayoutItem table = new LayoutItem();
		table.type = "datagrid";
		table.width = 400;
		table.height = 100;
		table.itemSource = new ItemSource();
		// reportKey "job-1" binds the datagrid to the grid that the run above left under that job
		// id.
		table.itemSource.reportKey = "job-1";
		ReportDefinition layout = new ReportDefinition();
		layout.items = new ArrayList<>(List.of(table));
		ActionRequest print = new ActionRequest();
		print.params.put("type", "PDF");
		print.params.put("uid", "sales");
		print.params.put("filename", "Sales");
		print.payload = layout;
		ActionResult printed = new ReportExporter2(server, session, "127.0.0.1", null, print, false, null, false).execute();
		// The download url in the result's data is relative to the export folder.
		PdfReader pdf = new PdfReader(server.paths.getExportFolder() + ((Map<?, ?>) printed.data).get("downloadurl"));
		String text = new PdfTextExtractor(pdf).getTextFromPage(1);
		pdf.close();
		// An empty cell prints no text, so East's line shows only its Q1 value and its total.
		assertTrue(text.contains("East 30 30") && text.contains("North 8 8") && text.contains("West 5 11 16"), text);

		((Map<String, Object>) plan).put("measures", List.of(map("uid", "c-bad")));
		// The plan map was changed in place just above to use c-bad as its measure, and it is
		// wrapped here as a new report payload.
		Object unknown = map("plans", List.of(plan));
		// Running with a measure on a missing column throws GenericException.
		assertThrows(GenericException.class, () -> new DataLoader(server, session, "127.0.0.1", run(unknown, "job-2"), false, null, false).execute());
	}
}
