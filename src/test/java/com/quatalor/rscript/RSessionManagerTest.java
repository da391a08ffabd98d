/*
 * Checks RScript's conversion of an R list to XML, then runs a short script over an Rserve
 * session. A CSV file is sent, the script text is split into statements, and each statement's
 * output or error is kept on its RScript. The Rserve part is skipped when connecting does not
 * report success. A second test checks how parseScripts joins continued lines.
 */
package com.quatalor.rscript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.quatalor.TestServer;
import com.quatalor.rpc.igcServer;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.RList;
import org.xml.sax.InputSource;

/** An R script runs on Rserve ([rstat] of the settings) over a data frame sent to it. */
class RSessionManagerTest {

	@TempDir
	Path home;

	@Test
	void scriptRunsOnTheDataFrameSent() throws Exception {
		// a list element's name becomes an element name, even with a blank or a sign in it
		String xml = RScript.toXml(new REXPList(new RList(new REXP[] { new REXPDouble(32) }, new String[] { "net sales%" })));
		// The list holds a single double, so the document element's whole text is that value as
		// Java prints it, 32.0, whatever element name the label turns into.
		assertEquals("32.0", DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement().getTextContent());

		igcServer server = TestServer.start(home, "rscript");
		RSessionManager session = new RSessionManager();
		session.connect(server);
		// assumeTrue aborts the test instead of failing it when no Rserve answers. disconnect in
		// the finally block runs only once this point is passed.
		assumeTrue(session.messages.toString().contains("Connection successful"), "Rserve runs on 127.0.0.1:6311");
		try {
			Path csv = Files.writeString(home.resolve("sales.csv"), "region,amount\nnorth,10\nsouth,32\n");
			session.sendFile(csv.toString(), "sales.csv");
			// Three statements are expected: the read, the print whose argument continues on the
			// next line, and the stop call. The sum 10 + 32 = 42, doubled, gives 84; stop leaves
			// an error on the third statement.
			List<RScript> scripts = session.parseScripts("df <- read.csv('sales.csv')\nprint(sum(df$amount)\n  * 2)\nstop('no model')", null, null);
			session.runScripts(scripts);

			assertEquals(3, scripts.size());
			assertEquals("[84]", net.sf.json.JSONObject.fromObject(scripts.get(1).output).getString("cont"));
			assertNotNull(scripts.get(2).error);
		} finally {
			session.disconnect();
		}
	}

	@Test
	void continuedLineWithABracketEndsWhereTheBracketCloses() {
		// A trailing "_" marks a continuation and is dropped, leaving "sum(1, " and a line break.
		// An open bracket alone also carries a statement onto the next line until it closes, and
		// "z <- 3" stands on its own.
		List<RScript> scripts = new RSessionManager().parseScripts("x <- sum(1, _\n2)\ny <- c(1,\n2)\nz <- 3", null, null);
		assertEquals(List.of("x <- sum(1, \n2)", "y <- c(1,\n2)", "z <- 3"), scripts.stream().map(s -> s.script).toList());
	}
}
