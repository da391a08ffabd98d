/*
 * Drives BpmnController with action type 87 through a helper that sets only the option and
 * payload. A two-task process is activated and executed, its tasks listed, and executing an
 * unknown process is checked to return an error code. A local HTTP server then echoes each request
 * URI back. A REST service whose swagger host points at that server is saved through
 * RequestHandler.saveContent. Finally rest_call is checked to fill path and query parameters into
 * the URL with the right encoding.
 */
package com.quatalor.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.RestService;
import com.quatalor.model.swagger.SwaggerSpec;
import com.quatalor.model.workflow.ProcessModel;
import com.quatalor.model.workflow.TaskItem;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.HttpResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action 87: a two-task process is activated and executed on Flowable, its tasks listed, and a REST service item called. */
class BpmnControllerTest {

	@TempDir
	Path home;

	/**
	 * Each call builds a fresh controller on the same server and session, so state carried between
	 * calls lives in the server, not in the controller.
	 */
	private static ActionResult run(igcServer server, UserSession session, String option, Object payload) throws Exception {
		ActionRequest request = new ActionRequest();
		request.actionType = 87;
		request.params.put("option", option);
		request.payload = payload;
		return new BpmnController(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	private static ProcessModel process(String name) {
		ProcessModel model = new ProcessModel();
		model.name = name;
		model.tasks = List.of("Apply", "Approve");
		return model;
	}

	@Test
	@SuppressWarnings("unchecked")
	void processRunsAndRestServiceIsCalled() throws Exception {
		igcServer server = TestServer.installed(home, "bpmn");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		server.loadServerInit();

		run(server, session, "activate", process("leave"));
		run(server, session, "execute", process("leave"));
		List<TaskItem> tasks = (List<TaskItem>) run(server, session, "tasks", null).content;
		// After activate and execute on "leave", the listing is expected to hold two tasks, both
		// named after the process's first task, Apply.
		assertEquals(List.of("Apply", "Apply"), tasks.stream().map(t -> t.name).toList());
		// An unknown process name gives error code "900" in the result instead of an exception.
		assertEquals("900", run(server, session, "execute", process("unknown")).errorCode);

		HttpServer orders = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		orders.createContext("/", exchange -> {
			byte[] body = ("{\"uri\":\"" + exchange.getRequestURI() + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		orders.start();
		try {
			RestService service = new RestService();
			service.swaggerSpec = new SwaggerSpec();
			service.swaggerSpec.schemes = List.of("http");
			// Scheme, host and basePath make up the base URL; the expected URIs show basePath /api
			// placed before the call's template.
			service.swaggerSpec.host = "127.0.0.1:" + orders.getAddress().getPort();
			service.swaggerSpec.basePath = "/api";
			Connection con = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
			try {
				// Stores the service under the uid that the rest_call payloads below name.
				new RequestHandler(server, session, "", new ActionRequest(), false, null, false).saveContent(con, session, "0c0c0c0c-00000003",
						null, 109, "Orders", null, service, null, 1, false, null, null, false, 0);
			} finally {
				server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, con, 2);
			}
			// Each parameter states where it goes ("in": path or query) and its value as a list of
			// maps with a code. id 7 fills {id} and state=open is appended, giving
			// /api/orders/7?state=open.
			Map<String, Object> call = Map.of("uid", "0c0c0c0c-00000003", "urlTemplate", "/orders/{id}", "method", "get", "parameters",
					Map.of("id", Map.of("in", "path", "value", List.of(Map.of("code", "7"))),
							"state", Map.of("in", "query", "value", List.of(Map.of("code", "open")))));
			HttpResponse response = (HttpResponse) run(server, session, "rest_call", call).content;
			assertEquals("{\"uri\":\"/api/orders/7?state=open\"}", response.body);
			// With blanks in the values, the path value is percent-encoded as 7%20b while the
			// query value is form-encoded as open+now.
			call = Map.of("uid", "0c0c0c0c-00000003", "urlTemplate", "/orders/{id}", "method", "get", "parameters",
					Map.of("id", Map.of("in", "path", "value", List.of(Map.of("code", "7 b"))),
							"state", Map.of("in", "query", "value", List.of(Map.of("code", "open now")))));
			response = (HttpResponse) run(server, session, "rest_call", call).content;
			assertEquals("{\"uri\":\"/api/orders/7%20b?state=open+now\"}", response.body);
		} finally {
			orders.stop(0);
		}
	}
}
