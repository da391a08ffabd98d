/*
 * Drives AppConfig on a freshly installed test server. It reads the settings, saves a server port,
 * then saves the database validation query, and checks both the properties file on disk and the
 * live server state. Each call builds its own request through run, so the get, save and savedb
 * steps share only the server and the files under the temporary home.
 */
package com.quatalor.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.rpc.igcServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server settings (dispatcher action 66). */
class AppConfigTest {

	@TempDir
	Path home;

	/**
	 * Every request carries validatesql=SELECT 2 in values, not in params, whatever the option, so
	 * savedb always has a query to store; only the data of the result is returned.
	 */
	private static Object run(igcServer server, UserSession session, Map<String, String> params) throws Exception {
		ActionRequest request = new ActionRequest();
		request.params = new HashMap<>(params);
		request.values = Map.of("validatesql", "SELECT 2");
		return new AppConfig(server, session, "127.0.0.1", request, false, null, false).execute().data;
	}

	@Test
	@SuppressWarnings("unchecked")
	void readsAndSavesTheServerAndDatabaseSettings() throws Exception {
		igcServer server = TestServer.installed(home, "appconfig");
		UserSession admin = TestServer.login(server, "Adm1n@Pwd!");

		// The get option returns a map whose "sections" entry maps each section name to its
		// name/value map; the installed server reads port 8080.
		Map<String, Object> settings = (Map<String, Object>) run(server, admin, Map.of("option", "get"));
		assertEquals("8080", ((Map<String, Map<String, String>>) settings.get("sections")).get("server").get("port"));

		run(server, admin, Map.of("option", "save", "section", "server", "name", "port", "value", "9090"));
		String saved = new String(Files.readAllBytes(home.resolve("config/quatalor.properties")), StandardCharsets.UTF_8);
		// The file holds a section as a double-bracketed header followed by its name=value lines,
		// and the in-memory environment follows the save at once.
		assertTrue(saved.contains("[[server]]\nport=9090\n"), saved);
		assertEquals("9090", server.environment.getValue("server", "port"));

		run(server, admin, Map.of("option", "savedb"));
		// savedb applies the query to the base pool as well as writing it to the file.
		assertEquals("SELECT 2", server.connectionManager.getPool(igcServer.BASE_DB_KEY).validationQuery);
		assertTrue(Files.readString(home.resolve("config/quatalor.properties")).contains("validatesql=SELECT 2\n"));

		// A save into an unknown section throws GenericException instead of returning an error
		// code.
		assertThrows(GenericException.class, () -> run(server, admin, Map.of("option", "save", "section", "nosuch", "name", "a", "value", "b")));
	}
}
