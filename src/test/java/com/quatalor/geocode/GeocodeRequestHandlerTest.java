/*
 * Starts an SgisGeocodeServer stub with one known row and points the geocode sgis_url setting at
 * it. It then runs GeocodeRequestHandler in two modes. geoencode is told to use SgisGeocoder by
 * class name and returns JSON text per address: coordinates for a known address, an error code for
 * an unknown one. geoupdate runs the request's SQL template against an in-memory H2 database saved
 * as a Pool source, filling the lat, lng and address placeholders from the parameters.
 */
package com.quatalor.geocode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.stubs.SgisGeocodeServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action 8: an address geocoded by the service the request names, and coordinates written into a table of a source. */
class GeocodeRequestHandlerTest {

	@TempDir
	static Path home;
	static igcServer server;
	static UserSession session;
	static SgisGeocodeServer sgis;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.installed(home, "geocode");
		session = TestServer.login(server, "Adm1n@Pwd!");
		// Only this row is known to the stub, and its last two values are the coordinates the
		// encode test expects.
		sgis = new SgisGeocodeServer(0, List.<String[]>of(new String[] { "Seoul", "", "", "12", "", "", "126.97", "37.56" }));
		server.environment.setValue("geocode", "sgis_url", sgis.getUrl());
	}

	@AfterAll
	static void stop() {
		sgis.stop();
	}

	private static ActionResult run(Map<String, String> parameters, Map<String, String> attributes) {
		ActionRequest request = new ActionRequest();
		request.action = 8;
		request.parameters = parameters;
		request.attributes = attributes;
		return new GeocodeRequestHandler(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	void geoencodeAsksTheServiceTheRequestNames() {
		// The address with extra text in parentheses still yields the row's coordinates, while
		// Busan 7 gets errCd -100.
		ActionResult found = run(Map.of("action", "geoencode", "georeqtype", SgisGeocoder.class.getName(), "address", "Seoul 12 (City Hall)"), null);
		// found.data is the failure message, so an unexpected reply is shown in full.
		assertTrue(((List<?>) found.data).get(0).toString().contains("\"x\":126.97,\"y\":37.56"), found.data.toString());
		ActionResult unknown = run(Map.of("action", "geoencode", "georeqtype", SgisGeocoder.class.getName(), "address", "Busan 7"), null);
		assertTrue(((List<?>) unknown.data).get(0).toString().contains("\"errCd\":-100"));
	}

	@Test
	void geoupdateWritesCoordinatesIntoATableOfTheSource() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the handler's own connection still sees the table and its row.
		String url = "jdbc:h2:mem:geotarget;DB_CLOSE_DELAY=-1";
		try (Connection target = DriverManager.getConnection(url)) {
			target.createStatement().execute("CREATE TABLE places (address VARCHAR(80), lat VARCHAR(20), lng VARCHAR(20))");
			target.createStatement().execute("INSERT INTO places (address) VALUES ('Seoul 12')");
		}
		// The source is read from JSON into ConfigSource, then stored as content of type Pool
		// under its uid, which geoupdate finds through the pool parameter.
		ConfigSource source = igcServer.objectMapper.readValue("{\"uid\":\"0c0c0c0c-00000001\",\"dbtype\":\"h2\",\"driver\":\"org.h2.Driver\",\"url\":\""
				+ url + "\",\"userid\":\"sa\",\"password\":\"\"}", ConfigSource.class);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			new GeocodeRequestHandler(server, session, "", new ActionRequest(), false, null, false).saveContent(conn, session, source.uid, null,
					MetadataObject.getTypeCode("Pool"), "geotarget", null, source, null, 0, false, session.internalId, session.internalId, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		// The braces are placeholders for the lat, lng and address parameters. The columns are
		// VARCHAR, so the values are read back as text.
		String sql = "UPDATE places SET lat={LAT}, lng={LNG} WHERE address={ADDRESS}";
		ActionResult done = run(Map.of("action", "geoupdate", "uid", source.uid, "pool", source.uid, "lat", "37.56", "lng", "126.97", "address", "Seoul 12"),
				Map.of("sql", sql));
		assertEquals(null, done.errorCode);
		try (Connection target = DriverManager.getConnection(url);
				ResultSet rs = target.createStatement().executeQuery("SELECT lat, lng FROM places")) {
			rs.next();
			assertEquals("37.56/126.97", rs.getString(1) + "/" + rs.getString(2));
		}
		// An unknown pool gives an error code, and a valid pool whose SQL names a missing table
		// gives 900.
		assertNotNull(run(Map.of("action", "geoupdate", "uid", source.uid, "pool", "nowhere"), Map.of("sql", sql)).errorCode);
		assertEquals("900", run(Map.of("action", "geoupdate", "uid", source.uid, "pool", source.uid, "lat", "37.56", "lng", "126.97", "address", "Seoul 12"),
				Map.of("sql", "UPDATE nowhere SET lat={LAT}")).errorCode);
	}
}
