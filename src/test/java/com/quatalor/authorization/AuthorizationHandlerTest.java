/*
 * Sets up an item named Sales, a duty d1 and a second tenant t2 directly in the base database,
 * then drives AuthorizationHandler. The standard option lists each duty's access to the item,
 * update grants it, subscription lists the other tenants, and update_subscript subscribes one.
 * Static lookups then read that subscription from the second tenant's side, logout runs with a
 * token registered in server.userSessions, and a session in mts mode is refused.
 */
package com.quatalor.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.igc.meta.ItemSummary;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.AuthEntry;
import com.quatalor.model.AuthUpdateRequest;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The access of the duties to an item and its subscriptions by other tenants (dispatcher action 2), and the logout as the servlet calls it. */
class AuthorizationHandlerTest {

	@TempDir
	Path home;

	/**
	 * The address is always /Sales and the option goes into options; for updates the option is
	 * null and the payload's own option picks the action.
	 */
	private static ActionResult run(igcServer server, UserSession session, String option, AuthUpdateRequest payload) throws Exception {
		ActionRequest request = new ActionRequest();
		request.parameters = new HashMap<>(Map.of("address", "/Sales"));
		request.options = new HashMap<>();
		request.options.put("option", option);
		request.payload = payload;
		return new AuthorizationHandler(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	private static String value(Connection conn, String sql) throws Exception {
		try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void grantsADutyAccessAndAnotherTenantTheSubscriptionOfAnItem() throws Exception {
		igcServer server = TestServer.installed(home, "itemauth");
		UserSession admin = TestServer.login(server, "Adm1n@Pwd!");
		// This handler writes the item and is later passed to findSubscribedItems.
		RequestHandler items = new RequestHandler(server, admin, "", new ActionRequest(), false, null, false);
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY)) {
			items.saveContent(conn, admin, "f1", null, 1,
					"Sales", null, new ConnectionSettings(), null, 0, false, admin.internalId, admin.internalId, false, 0);
			conn.createStatement().executeUpdate("INSERT INTO igcduty (sid, dname, pstatus, dutytype, mts) VALUES ('d1', 'Analyst', 1, 'C', '"
					+ admin.getMtsCode() + "')");
			conn.createStatement().executeUpdate("INSERT INTO igcmts (mtu, mtname, pstatus) VALUES ('t2', 'Branch', '1')");
			// The commit lets the handler's own connections see the item, duty and tenant.
			conn.commit();
		}

		ItemSummary analyst = ((List<ItemSummary>) run(server, admin, "standard", null).items).stream()
				.filter(d -> d.sid.equals("d1")).findFirst().get();
		// Before any grant the new duty cannot read the item.
		assertEquals(false, analyst.readable);
		AuthEntry grant = new AuthEntry();
		grant.sid = "d1";
		grant.readable = true;
		grant.writable = true;
		AuthUpdateRequest update = new AuthUpdateRequest();
		update.option = "update";
		update.entries.add(grant);
		run(server, admin, null, update);
		analyst = ((List<ItemSummary>) run(server, admin, "standard", null).items).stream().filter(d -> d.sid.equals("d1")).findFirst().get();
		// An entry that sets only readable and writable leaves manageable false.
		assertTrue(analyst.readable && analyst.writable && !analyst.manageable);

		List<Map<String, String>> tenants = (List<Map<String, String>>) run(server, admin, "subscription", null).items;
		assertEquals("Branch", tenants.get(0).get("mtname"));
		AuthEntry subscribe = new AuthEntry();
		subscribe.targetMts = "t2";
		subscribe.subscribed = true;
		update.option = "update_subscript";
		// The same update object is reused with its option switched and its entries replaced by
		// the one subscription.
		update.entries = List.of(subscribe);
		run(server, admin, null, update);
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY)) {
			assertEquals("t2", value(conn, "SELECT to_mts FROM igcsubscript WHERE iuid='f1'"));
			// A bare session given mtsCode t2 stands in for a user of the other tenant.
			UserSession branch = new UserSession(server, null, "", new ActionRequest(), null, false);
			branch.mtsCode = "t2";
			assertEquals("f1", AuthorizationHandler.getSubscriptions(conn, branch, null).get(0).iuid);
			// Searching with type 1 from the second tenant's side finds Sales through the
			// subscription.
			assertEquals("Sales", AuthorizationHandler.findSubscribedItems(conn, branch, items, 1).get(0).name);

			server.userSessions.put("token1", admin);
			// With a null session the third argument is the token, looked up in userSessions to
			// find the admin; logout records lstat O for the admin's internal id.
			new AuthorizationHandler(server, null, "token1", new ActionRequest(), false, null, false).logout(conn);
			assertEquals("O", value(conn, "SELECT lstat FROM igcacclaud WHERE tuid='" + admin.internalId + "'"));
		}

		admin.mtsMode = true;
		// The same admin in mts mode is refused the standard option with 900.
		assertEquals("900", run(server, admin, "standard", null).errorCode);
	}
}
