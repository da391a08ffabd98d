package com.quatalor;

import com.quatalor.authorization.Environment2;
import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.DatabaseConfig;
import com.quatalor.install.InstallConfig;
import com.quatalor.install.appInstaller;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.OSUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.stream.Stream;

/**
 * Builds what the start builds after the licence check: the server on a copy of the shipped
 * application home, its environment from config/quatalor.properties and the base repository
 * (IGCBASE) on H2 in memory.
 */
public final class TestServer {

	private TestServer() {
	}

	/** the server on a fresh copy of apphome/, its base repository an empty H2 memory database of that name */
	public static igcServer start(Path home, String dbName) throws Exception {
		copy(Paths.get("apphome"), home);
		igcServer server = igcServer.getInstance();
		server.setAppHome(home.toString() + "/");
		File props = new File(home.toFile(), "config/quatalor.properties");
		server.environment = new Environment2(server, OSUtil.readProperties(props), false);
		server.paths.setEnvironment(server.environment);
		for (DatabaseConfig conf : server.environment.getDatabaseConfigs()) {
			if (conf.getName().equalsIgnoreCase(igcServer.BASE_DB_KEY))
				conf.setJdbcUrl("jdbc:h2:mem:" + dbName + ";DB_CLOSE_DELAY=-1");
		}
		server.initDatabases(false);
		return server;
	}

	/** an installer handler as InstallerService makes it (no HTTP session: the password comes as given) */
	public static appInstaller installer(igcServer server, ActionRequest request) {
		UserSession session = new UserSession(server, null, "", request, null, false);
		return new appInstaller(server, session, "", request, false, null, false);
	}

	/** runs the installer's steps (action 21) on the base repository, as a first start does */
	public static void install(igcServer server, String adminPassword) throws Exception {
		InstallConfig config = igcServer.objectMapper.readValue(
				new File(server.paths.getInstallDir() + "data/steps.json"), InstallConfig.class);
		config.databases = server.environment.getDatabaseConfigs();
		for (int step = 0; step < config.stepCount(); step++) {
			ActionRequest request = new ActionRequest();
			request.actionType = 21;
			request.payload = config;
			request.params = new HashMap<>();
			request.params.put("step", Integer.toString(step));
			request.params.put("apu", adminPassword);
			ActionResult result = installer(server, request).execute();
			if (result.errorCode != null)
				throw new IllegalStateException("install step " + step + ": " + result.error);
		}
	}

	/** the server started on home and installed, its admin password Adm1n@Pwd! */
	public static igcServer installed(Path home, String dbName) throws Exception {
		igcServer server = start(home, dbName);
		install(server, "Adm1n@Pwd!");
		return server;
	}

	/**
	 * The admin of the ROOT tenant as the servlet's login makes the session once the licence lets it
	 * in: its password checked as UserSession.login checks it, then its tenant, user and duties.
	 */
	public static UserSession login(igcServer server, String password) throws Exception {
		ActionRequest request = new ActionRequest();
		UserSession session = new UserSession(server, null, CommonUtil.newUid(), request, null, false);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try (PreparedStatement ps = conn.prepareStatement("SELECT iuid, userid, uname, email, gid, upasswd FROM igcusers WHERE userid=?")) {
			session.loadMtsByName(conn, "ROOT", true);
			ps.setString(1, "admin");
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || !rs.getString("upasswd").equalsIgnoreCase(CommonUtil.saltedSha2(password, rs.getString("iuid"))))
					throw new IllegalStateException("wrong admin password");
				session.internalId = rs.getString("iuid");
				session.userId = rs.getString("userid");
				session.userName = rs.getString("uname");
				session.email = rs.getString("email");
				session.groupId = rs.getString("gid");
			}
			session.loadDuties(conn);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}
		session.initialize();
		return session;
	}

	/** the first column of the first row the query gives on the base repository, null when it gives none */
	public static String value(igcServer server, String sql) throws Exception {
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
				ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
