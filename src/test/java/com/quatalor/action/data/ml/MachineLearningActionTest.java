/*
 * Runs the learning action 79 of MachineLearningAction on a small CSV placed where uploads go, on
 * a started server with no install and no login. In automatic mode one link between A and B and a
 * potential for each variable are expected. In stepwise mode the network starts with no links, the
 * best proposed edit adds that link, and finish reaches the same network. Both tests also expect
 * an error, for a missing file and for a second finish.
 */
package com.quatalor.action.data.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.data.LearningResult;
import com.quatalor.model.data.Link2;
import com.quatalor.model.data.ProbNet2;
import com.quatalor.rpc.igcServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action 79: a network is learned from cases where B copies A and C depends on neither. */
class MachineLearningActionTest {

	@TempDir
	Path home;

	private ActionResult run(igcServer server, UserSession session, String option, Map<String, Object> config) throws Exception {
		ActionRequest request = new ActionRequest();
		request.actionType = 79;
		// params is filled without being assigned, so a new ActionRequest must already hold a map;
		// option names the step, and payload carries the learning configuration, null for finish.
		request.params.put("option", option);
		request.payload = config;
		return new MachineLearningAction(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	private static String linked(ProbNet2 network) {
		StringBuilder links = new StringBuilder();
		for (Link2 link : network.links) {
			// Each link is written as its two variable names side by side, so a link between A and
			// B reads AB or BA depending on its direction, and links are separated by spaces.
			links.append(link.variables.get(0).name).append(link.variables.get(1).name).append(' ');
		}
		return links.toString().trim();
	}

	/** the server, with the cases in its session folder (where uploads go) as cases.csv */
	private igcServer serverWithCases() throws Exception {
		igcServer server = TestServer.start(home, "learning");
		StringBuilder cases = new StringBuilder("A,B,C\n");
		// Worked numbers: over 40 rows A alternates yes, no and B copies it, while C is x for i%4
		// of 0 or 1 and y for 2 or 3; in each block of four rows C takes each value once with
		// A=yes and once with A=no, so C is independent of A and B.
		for (int i = 0; i < 40; i++) {
			String a = i % 2 == 0 ? "yes" : "no";
			cases.append(a).append(',').append(a).append(',').append(i % 4 < 2 ? "x" : "y").append('\n');
		}
		// createDirectories does nothing if the session folder already exists and creates it
		// otherwise, so the write below never fails for lack of the folder.
		Files.createDirectories(Paths.get(server.paths.getSessionPath()));
		Files.write(Paths.get(server.paths.getSessionPath(), "cases.csv"), cases.toString().getBytes());
		return server;
	}

	private static Map<String, Object> config(String file, String learnMode) {
		Map<String, Object> config = new HashMap<>();
		config.put("pfile", file);
		config.put("learn_mode", learnMode);
		return config;
	}

	@SuppressWarnings("unchecked")
	@Test
	void learnsTheDependency() throws Exception {
		igcServer server = serverWithCases();
		UserSession session = new UserSession(server, null, "", new ActionRequest(), null, false);
		Map<String, Object> data = (Map<String, Object>) run(server, session, "learn", config("cases.csv", "automatic")).data;
		ProbNet2 network = (ProbNet2) data.get("network");
		// The label begins with cases, the file's base name.
		assertEquals("casesLearning.NetSuffix", network.label);
		assertTrue(linked(network).matches("AB|BA"), linked(network));
		// Three potentials: one for each of A, B and C.
		assertEquals(3, network.potentials.size());
		assertTrue(((LearningResult) data.get("result")).finished);

		assertNotNull(run(server, session, "learn", config("nocases.csv", "automatic")).errorCode);
	}

	@SuppressWarnings("unchecked")
	@Test
	void proposesTheEditsStepwise() throws Exception {
		igcServer server = serverWithCases();
		UserSession session = new UserSession(server, null, "", new ActionRequest(), null, false);
		Map<String, Object> data = (Map<String, Object>) run(server, session, "learn", config("cases.csv", "stepwise")).data;
		LearningResult result = (LearningResult) data.get("result");
		assertEquals("", linked((ProbNet2) data.get("network")));
		assertTrue(result.editResult.bestEdits.motivations.get(0).description.matches("Add link (A -> B|B -> A)"));
		assertNull(result.editResult.blockedEdits);
		// finish sends no configuration and runs on the same session as the stepwise learn call; a
		// second finish right after it is expected to return an error code.
		data = (Map<String, Object>) run(server, session, "finish", null).data;
		assertTrue(linked((ProbNet2) data.get("network")).matches("AB|BA"));

		assertNotNull(run(server, session, "finish", null).errorCode);
	}
}
