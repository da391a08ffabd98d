/*
 * Checks that PublishChartAction writes the request's chart map to the publish folder and keeps
 * the file it replaces. The publish path setting is pointed at a folder in the temporary home and
 * a former file is placed there. The action then runs twice: once with a map, and once with a
 * payload that must fail.
 */
package com.quatalor.report.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.rpc.igcServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action 68 (publish): the chart of the request is written to the publish folder, the former one kept as a backup. */
class PublishChartActionTest {

	@TempDir
	Path home;

	@Test
	void publishWritesThePayloadAndKeepsTheFormerFile() throws Exception {
		igcServer server = TestServer.installed(home, "publish");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		Path folder = Files.createDirectories(home.resolve("published"));
		// The installed setting holds "publish". It is replaced with the absolute folder so that
		// the output lands where the checks read it.
		assertEquals("publish", server.environment.getValue("publish", "path"));
		server.environment.setValue("publish", "path", folder.toString());
		// wid and address join into "3_sales.xml", the name this file shares with the one the
		// action writes.
		Files.write(folder.resolve("3_sales.xml"), "former".getBytes(StandardCharsets.UTF_8));

		ActionRequest request = new ActionRequest();
		request.parameters = new HashMap<>();
		request.parameters.put("address", "sales");
		request.parameters.put("wid", "3");
		Map<String, Object> chart = new HashMap<>();
		chart.put("title", "Sales by region");
		request.payload = chart;
		new PublishChartAction(server, session, "127.0.0.1", request, false, null, false).execute();

		// The published file is read with the server's objectMapper, and the payload's title is
		// found in it.
		Map<?, ?> written = igcServer.objectMapper.readValue(folder.resolve("3_sales.xml").toFile(), Map.class);
		assertEquals("Sales by region", written.get("title"));
		try (java.util.stream.Stream<Path> files = Files.list(folder)) {
			// The backup's name begins with "3_sales.bakup", and it holds the former text.
			Path backup = files.filter(p -> p.getFileName().toString().startsWith("3_sales.bakup")).findFirst().get();
			assertEquals("former", new String(Files.readAllBytes(backup), StandardCharsets.UTF_8));
		}
		// a payload that cannot be written is no publish
		request.payload = new Object();
		// The failure comes back as errorCode 900 on the result.
		assertEquals("900", new PublishChartAction(server, session, "127.0.0.1", request, false, null, false).execute().errorCode);
	}
}
