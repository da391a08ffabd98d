package com.quatalor.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quatalor.TestServer;
import com.quatalor.action.ActionDispatcher;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.AuthResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.DutyRecord;
import com.quatalor.model.MtsEntry;
import com.quatalor.model.PermissionSet;
import com.quatalor.model.SyncUser;
import com.quatalor.rpc.igcServer;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Users, groups, duties and tenants (dispatcher action 28) of the admin logged in through HTTP. */
class AuthorizationAdminServiceTest {

	@TempDir
	Path home;

	private igcServer server;
	private UserSession admin;

	@BeforeEach
	void start() throws Exception {
		// The database name carries the hash of the temporary directory, which JUnit makes new for
		// each test.
		server = TestServer.installed(home, "useradmin" + home.hashCode());
		admin = TestServer.login(server, "Adm1n@Pwd!");
		Map<String, Object> attributes = new HashMap<>();
		// The admin needs an HttpSession: the dynamic proxy answers getAttribute from the local
		// attributes map, which stays empty so every attribute reads null, and returns null for
		// every other method.
		admin.httpSession = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> method.getName().equals("getAttribute") ? attributes.get(args[0]) : null);
	}

	/**
	 * The address is put after the params are copied, so it replaces any "address" in params; the
	 * whole ActionResult comes back so tests can check errorCode, data and items.
	 */
	private ActionResult run(String address, Map<String, String> params, Map<String, String> query, Object payload) throws Exception {
		ActionRequest request = new ActionRequest();
		request.params = new HashMap<>(params);
		request.params.put("address", address);
		request.query = new HashMap<>(query);
		request.payload = payload;
		return new AuthorizationAdminService(server, admin, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	void groupsAreCreatedRenamedGivenPrivilegesAndDeleted() throws Exception {
		ActionResult created = run("/usergroup/Sales", Map.of("action", "create"), Map.of(), null);
		// create returns the new group's id under "uid" in the data map.
		String gid = ((Map<?, ?>) created.data).get("uid").toString();
		// A second create with the same group name gives error code 259.
		assertEquals("259", run("/usergroup/Sales", Map.of("action", "create"), Map.of(), null).errorCode);

		run("/usergroup/Marketing", Map.of("action", "update", "gid", gid), Map.of(), null);
		run("/usergroup/Marketing", Map.of("action", "updatePrivilege", "gid", gid, "privilege", "ig_mx_prs", "cacc", "3"), Map.of(), null);
		run("/usergroup/Marketing", Map.of("action", "delete", "gid", gid), Map.of(), null);
		// After rename, privilege update and delete the row is still there, named Marketing with
		// privilege ig_mx_prs, cacc 3 and active 2, so delete marks the group rather than removing
		// its row.
		assertEquals("Marketing ig_mx_prs 3 2", TestServer.value(server, "SELECT dname || ' ' || privilege || ' ' || cacc || ' ' || active FROM igcdepts WHERE gid='" + gid + "'"));
	}

	@Test
	void removingAGroupThatDoesNotExistLeavesTheOthersActive() throws Exception {
		String gid = ((Map<?, ?>) run("/usergroup/Sales", Map.of("action", "create"), Map.of(), null).data).get("uid").toString();
		// A delete whose gid matches no row leaves the other group and the admin user at active 1.
		run("/usergroup/Gone", Map.of("action", "delete", "gid", "0a0a0a0a-0000ffff"), Map.of(), null);
		assertEquals("1", TestServer.value(server, "SELECT active FROM igcdepts WHERE gid='" + gid + "'"));
		assertEquals("1", TestServer.value(server, "SELECT active FROM igcusers WHERE userid='admin'"));
	}

	@Test
	void anAuthorizationModuleSyncsItsGroupsAndRoles() throws Exception {
		Map<String, String> groups = Map.of("option", "sync_data", "module", "HRM", "target", "group");
		// The second sync repeats Payroll and adds Hiring in the payload list of names.
		run("/Authorization", groups, Map.of(), List.of(Map.of("name", "Payroll")));
		run("/Authorization", groups, Map.of(), List.of(Map.of("name", "Payroll"), Map.of("name", "Hiring")));
		// Three rows is the module's own group HRM plus Payroll and Hiring, so the repeated
		// Payroll is not added twice.
		assertEquals("3", TestServer.value(server, "SELECT count(*) FROM igcdepts WHERE ssomod='HRM'"));
		// Synced groups hang under the module group: Hiring's pid is the gid of the HRM row.
		assertEquals(TestServer.value(server, "SELECT gid FROM igcdepts WHERE dname='HRM'"), TestServer.value(server, "SELECT pid FROM igcdepts WHERE dname='Hiring'"));

		// Roles sync into igcduty tagged with the module; a role named Admins is refused with 900.
		run("/Authorization", Map.of("option", "sync_data", "module", "HRM", "target", "role"), Map.of(), List.of(Map.of("name", "Recruiter")));
		assertEquals("HRM", TestServer.value(server, "SELECT ssomod FROM igcduty WHERE dname='Recruiter'"));
		assertEquals("900", run("/Authorization", Map.of("option", "sync_data", "module", "HRM", "target", "role"), Map.of(),
				List.of(Map.of("name", "Admins"))).errorCode);
	}

	@Test
	void dutiesAreCreatedListedAndDeleted() throws Exception {
		// Duties at /Auth read option and name from query, not params; a second create of the same
		// name gives 900.
		assertNull(run("/Auth", Map.of(), Map.of("option", "create", "name", "Analyst"), null).errorCode);
		assertEquals("900", run("/Auth", Map.of(), Map.of("option", "create", "name", "Analyst"), null).errorCode);
		@SuppressWarnings("unchecked")
		List<DutyRecord> duties = (List<DutyRecord>) run("/Auth", Map.of(), Map.of("option", "select"), null).data;
		DutyRecord analyst = duties.stream().filter(d -> d.name.equals("Analyst")).findFirst().get();
		// Deleting a duty by its sid removes the row outright, unlike the group delete above.
		run("/Auth", Map.of(), Map.of("option", "delete", "sid", analyst.sid), null);
		assertEquals("0", TestServer.value(server, "SELECT count(*) FROM igcduty WHERE sid='" + analyst.sid + "'"));
	}

	@Test
	void theMembersOfADutyAreReplaced() throws Exception {
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY)) {
			// Member u1 is written straight to duty d1 in the admin's tenant and committed, so the
			// service's own connection sees it.
			conn.createStatement().executeUpdate("INSERT INTO igcuserduty (mts, iuid, sid) VALUES ('" + admin.getMtsCode() + "', 'u1', 'd1')");
			conn.commit();
		}
		// In role mode the payload's sid values replace every member of target_id, so u1 goes and
		// only u2 and u3 remain.
		run("/batch_users", Map.of("mode", "role", "target_id", "d1"), Map.of(), List.of(Map.of("sid", "u2"), Map.of("sid", "u3")));
		assertEquals("u2,u3", TestServer.value(server, "SELECT LISTAGG(iuid, ',') WITHIN GROUP (ORDER BY iuid) FROM igcuserduty WHERE sid='d1' AND mts='" + admin.getMtsCode() + "'"));
	}

	@Test
	void tenantsAreCreatedListedAndRenamedToAValidName() throws Exception {
		// create returns the tenant id under "mtu"; a second create of Branch gives 258.
		String mtu = ((Map<?, ?>) run("/tenants/Branch", Map.of("action", "create"), Map.of(), null).data).get("mtu").toString();
		assertEquals("258", run("/tenants/Branch", Map.of("action", "create"), Map.of(), null).errorCode);
		@SuppressWarnings("unchecked")
		List<MtsEntry> tenants = (List<MtsEntry>) run("/tenants", Map.of("action", "get"), Map.of(), null).items;
		// Two tenants: the one the server was installed with, plus Branch.
		assertEquals(2, tenants.size());

		// rename reads mts and name from paramMap rather than params, so this request is built by
		// hand.
		ActionRequest rename = new ActionRequest();
		rename.params = new HashMap<>(Map.of("address", "/tenants", "action", "rename"));
		rename.paramMap = new HashMap<>(Map.of("mts", mtu, "name", "9 lives"));
		// A refused name is reported in error, not errorCode; the accepted name Branch2 is stored
		// in lower case as branch2.
		assertEquals("TENANT_NAME_NOT_ALLOWED", new AuthorizationAdminService(server, admin, "127.0.0.1", rename, false, null, false).execute().error);
		rename.paramMap.put("name", "Branch2");
		new AuthorizationAdminService(server, admin, "127.0.0.1", rename, false, null, false).execute();
		assertEquals("branch2", TestServer.value(server, "SELECT mtname FROM igcmts WHERE mtu='" + mtu + "'"));
	}

	@Test
	void usersAreListedAndTheirPasswordChangedAndUserRecordsNeedALicence() throws Exception {
		SyncUser user = new SyncUser();
		user.userId = "admin";
		user.name = "Second admin";
		user.email = "second@example.com";
		user.password = "Sec0nd@Pwd!";
		// A user record for an existing userid (admin) gives 305; for analyst, which has no row
		// yet, it gives 900.
		assertEquals("305", run("/user/admin", Map.of(), Map.of(), user).errorCode);
		user.userId = "analyst";
		assertEquals("900", run("/user/analyst", Map.of(), Map.of(), user).errorCode);
		// The analyst row is inserted directly as u2 so the next calls can refer to it by iuid.
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY)) {
			conn.createStatement().executeUpdate("INSERT INTO igcusers (mts, iuid, userid, uname, email, active) VALUES ('"
					+ admin.getMtsCode() + "', 'u2', 'analyst', 'Analyst', 'analyst@example.com', 1)");
			conn.commit();
		}
		user.iuid = "u2";
		user.password = "short";
		// The password "short" fails the password rule with 143 before anything else; without a
		// password the update, and delete mode too, give 900.
		assertEquals("143", run("/user/analyst", Map.of(), Map.of(), user).errorCode);
		user.password = null;
		assertEquals("900", run("/user/analyst", Map.of(), Map.of(), user).errorCode);
		assertEquals("900", run("/user/analyst", Map.of("updatemode", "delete"), Map.of(), user).errorCode);

		// changestatus sets u2 to active 0, which the get list shows for analyst, the second user.
		run("/user", Map.of(), Map.of("option", "changestatus", "uid", "u2", "status", "0"), null);
		@SuppressWarnings("unchecked")
		List<SyncUser> users = (List<SyncUser>) run("/user", Map.of(), Map.of("option", "get"), null).items;
		assertEquals("analyst", users.get(1).userId);
		assertEquals(0, users.get(1).active);

		// A new password "a" fails the same rule with 143; after the accepted change the admin
		// logs in with the new password.
		assertEquals("143", run("/user", Map.of(), Map.of("option", "changepassword", "oldpassword", "Adm1n@Pwd!", "password", "a"), null).errorCode);
		run("/user", Map.of(), Map.of("option", "changepassword", "oldpassword", "Adm1n@Pwd!", "password", "N3w@Passw0rd!"), null);
		TestServer.login(server, "N3w@Passw0rd!");
	}

	@Test
	void aResetCodeMailedToTheUserSetsANewPasswordMailedToHim() throws Exception {
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY)) {
			conn.createStatement().executeUpdate("INSERT INTO igcusers (mts, iuid, userid, uname, email, active) VALUES ('"
					+ admin.getMtsCode() + "', 'u2', 'kim', 'Kim', 'kim@example.com', 1)");
			// This service, built on an empty request, is used only to write content rows through
			// saveContent.
			AuthorizationAdminService store = new AuthorizationAdminService(server, admin, "127.0.0.1", new ActionRequest(), false, null, false);
			// A type 1 folder named features holds a type 108 item named by SYSTEM_ADMIN_DUTY
			// whose permission set holds one allowed entry, "Mail a reset password".
			store.saveContent(conn, admin, "f0000000-00000001", "f0000000-00000001", 1, "features", null, new ConnectionSettings(), null, 7, true,
					admin.internalId, admin.internalId, false, 0);
			AuthResult resetMail = new AuthResult("Mail a reset password", "ig_mx_prs", "ig_mx_prs");
			resetMail.allowed = true;
			PermissionSet features = new PermissionSet();
			features.entries = List.of(resetMail);
			store.saveContent(conn, admin, "f0000000-00000002", "f0000000-00000001", 108, UserSession.SYSTEM_ADMIN_DUTY, null, features, null, 7, true,
					admin.internalId, admin.internalId, false, 0);
			conn.commit();
		}
		// The feature cache is cleared so the service reads the permission just stored.
		AuthorizationAdminService.clearFeatureCache();
		// GreenMail listens on its test SMTP setup and is stopped in finally even when an
		// assertion fails.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try {
			ActionRequest forgot = new ActionRequest();
			forgot.params = new HashMap<>(Map.of("option", "resetpassword"));
			forgot.fields = new HashMap<>(Map.of("email", "kim@example.com"));
			// The forgotten-password request goes through the dispatcher with no session and names
			// the user only by email in fields.
			ActionDispatcher.processOption(server, forgot, null);
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			// The code is what follows the last ": " on the mail body's line, trimmed.
			String code = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).replaceAll(".*: ", "").trim();

			// A wrong code gives 900; the right one returns no error and sends a second mail
			// carrying the new password.
			assertEquals("900", run("/user", Map.of(), Map.of("option", "resetpassword", "sid", code + "x"), null).errorCode);
			assertNull(run("/user", Map.of(), Map.of("option", "resetpassword", "sid", code), null).errorCode);
			assertTrue(smtp.waitForIncomingEmail(5000, 2));
			ActionRequest login = new ActionRequest();
			login.params = new HashMap<>(Map.of("userid", "kim", "passwd", GreenMailUtil.getBody(smtp.getReceivedMessages()[1]).replaceAll(".*: ", "").trim()));
			UserSession kim = new UserSession(server, null, "k1", login, null, false);
			kim.login("ROOT", null, null, null, null);
			// Status 101 shows the mailed password was accepted: the login gets past it and stops
			// at the licence.
			assertEquals(101, kim.loginStatus, "the mailed password passes; the login then stops at the licence");
		} finally {
			smtp.stop();
		}
	}
}
