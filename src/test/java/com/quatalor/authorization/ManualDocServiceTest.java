/*
 * Drives the manual service directly with path params and a map body, with no user session. A
 * manual saved per language and uid is read back as the same map. A report saved with doctype
 * "report" comes back as a ManualReport with its fields. A uid that climbs out of its folder with
 * "../" gets "900", and an unknown option gets "300".
 */
package com.quatalor.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ManualReport;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The manual documents (request type 16, which the servlet serves without a session). */
class ManualDocServiceTest {

	@TempDir
	Path home;

	/**
	 * Each call builds a new service with a null session and the token "token", so every option
	 * here is served without a login.
	 */
	private static ActionResult run(igcServer server, Map<String, String> path, Map<String, String> body) {
		ActionRequest request = new ActionRequest();
		request.pathParams = new HashMap<>(path);
		request.body = body;
		return new ManualDocService(server, null, "token", request, false, null, false).execute();
	}

	@Test
	void savesAndReadsManualsAndReportManualsInsideTheirFolders() throws Exception {
		igcServer server = TestServer.start(home, "manuals");
		run(server, Map.of("option", "save", "lang", "en_US", "uid", "intro"), Map.of("title", "Getting started"));
		assertEquals(Map.of("title", "Getting started"), run(server, Map.of("option", "get", "lang", "en_US", "uid", "intro"), null).data);
		// The menu for en_US is still expected to be empty after the save, shown by the data's
		// string form "[]".
		assertEquals("[]", run(server, Map.of("option", "menu", "lang", "en_US"), null).data.toString());

		run(server, Map.of("option", "save", "doctype", "report", "uid", "r1"), Map.of("summary", "Monthly sales"));
		ManualReport report = (ManualReport) run(server, Map.of("option", "get", "doctype", "report", "uid", "r1"), null).data;
		assertEquals("Monthly sales", report.getFields().get("summary"));

		// The uid walks two folders up towards the configuration, which must be refused rather
		// than read.
		ActionResult outside = run(server, Map.of("option", "get", "lang", "en_US", "uid", "../../config/quatalor"), null);
		assertEquals("900", outside.errorCode);
		assertEquals("300", run(server, Map.of("option", "none"), null).errorCode);
	}
}
