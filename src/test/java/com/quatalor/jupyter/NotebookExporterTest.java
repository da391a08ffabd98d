package com.quatalor.jupyter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.DataSource2;
import com.quatalor.model.ExecutionResult2;
import com.quatalor.model.GridResult;
import com.quatalor.model.ResultRow;
import com.quatalor.rpc.igcServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A notebook made from a grid and cells runs in a kernel of the Jupyter server ([[python]] of the settings). */
class NotebookExporterTest {

	@TempDir
	Path home;

	/**
	 * Display and raw values are separate copies of the same texts.
	 */
	private static ResultRow row(String... values) {
		ResultRow row = new ResultRow(values.length);
		row.displayValues = values.clone();
		row.rawValues = values.clone();
		return row;
	}

	/** the client's websocket: keeps the kernel messages relayed to it */
	private static Session client(List<String> received) {
		// A dynamic proxy: only sendText adds its text to received, because && short-circuits, and
		// every call returns null.
		RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(NotebookExporterTest.class.getClassLoader(),
				new Class<?>[] { RemoteEndpoint.Basic.class }, (p, m, a) -> m.getName().equals("sendText") && received.add((String) a[0]) ? null : null);
		// getBasicRemote returns the proxy endpoint and isOpen returns true; every other method
		// returns null, which would throw for a method with a primitive return type.
		return (Session) Proxy.newProxyInstance(NotebookExporterTest.class.getClassLoader(), new Class<?>[] { Session.class },
				(p, m, a) -> m.getName().equals("getBasicRemote") ? remote : m.getName().equals("isOpen") ? Boolean.TRUE : null);
	}

	@Test
	void notebookOfAGridRunsInAKernel() throws Exception {
		igcServer server = TestServer.start(home, "notebook");
		try (java.net.Socket probe = new java.net.Socket()) {
			probe.connect(new java.net.InetSocketAddress("127.0.0.1", 8888), 1000);
		} catch (java.io.IOException e) {
			// assumeTrue(false) aborts the test as skipped rather than failed.
			assumeTrue(false, "the Jupyter server runs on 127.0.0.1:8888");
		}
		// The data file ds_t1.gz is looked for in this temp folder, so the folder must exist
		// beforehand.
		new File(server.paths.getTempFolder()).mkdirs();
		// A list that can be read by the polling loop while kernel messages are added to it from
		// another thread.
		List<String> received = new CopyOnWriteArrayList<>();
		UserSession session = new UserSession(server, null, "", new ActionRequest(), null, false);
		session.setWebSocket(client(received));
		GridResult grid = new GridResult();
		grid.columnCount = 2;
		// With one fixed row, region and amount act as the column names; the amounts 10 and 32 sum
		// to the 42 expected in the output.
		grid.fixedRowCount = 1;
		grid.setTableData(List.of(row("region", "amount"), row("north", "10"), row("south", "32")));
		DataSource2 data = new DataSource2();
		data.getResults().add(grid);

		NotebookExporter exporter = new NotebookExporter(server, session, data);
		// Cells are split at the -----markdown and -----python lines; the asserted types are code,
		// markdown, code, so one code cell precedes the markdown cell.
		Notebook notebook = exporter.exportNotebook("-----markdown\n# Sales\n-----python\nprint('total', df['amount'].sum())\n", "t1");
		assertEquals(List.of("code", "markdown", "code"), notebook.cells.stream().map(c -> c.cellType).toList());
		ExecutionResult2 run = new ExecutionResult2();
		// Runs the exporter's notebook file; client-1 must appear in the relayed messages.
		exporter.execute(run, exporter.getNotebookPath(), null, "client-1");
		// the kernel's output may come after its execute reply, which removes the data file
		for (int i = 0; i < 300 && (new File(server.paths.getTempFolder() + "ds_t1.gz").exists()
				|| received.stream().noneMatch(m -> m.contains("total 42"))); i++)
			Thread.sleep(100);

		assertFalse(new File(server.paths.getTempFolder() + "ds_t1.gz").exists(), "all cells ran");
		assertTrue(received.stream().anyMatch(m -> m.contains("total 42") && m.contains("client-1")));
		// A wrong token is refused by connect itself.
		assertThrows(Exception.class, () -> new KernelClient("http://127.0.0.1:8888/", "wrong-token").connect());
	}

	@Test
	void lastLineWithoutNewlineIsKept() throws Exception {
		igcServer server = TestServer.start(home, "notebook");
		UserSession session = new UserSession(server, null, "", new ActionRequest(), null, false);
		// With no data source and no markers, the script becomes two cells, and its single line is
		// kept whole in the second even though it has no final newline.
		Notebook notebook = new NotebookExporter(server, session, null).exportNotebook("print('total')", "t2");
		assertEquals(2, notebook.cells.size());
		assertEquals("print('total')", notebook.cells.get(1).getSourceText());
	}
}
