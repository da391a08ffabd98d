package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session of one user (or of a service of the server) with one tenant ("mts"):
 * who the user is, the tenant, the duties, and values kept for the length of the session.
 * Logged in sessions are kept in igcServer.userSessions by their token.
 */
public class UserSession {
	private static final Logger LOG = LoggerFactory.getLogger(UserSession.class);

	/** duty of the system administrators */
	public static final String SYSTEM_ADMIN_DUTY = "4fce8d2e-6d5144d0";

	/** the password rule of the server (a regular expression), set from the security settings */
	private static String passwordRule = "^.{6,}$";

	/** password reset codes sent by mail: code -> user id */
	public static Map<String, String> resetCodes;

	private final igcServer server;

	public HttpSession httpSession;
	/** the client's websocket (MainEndpoint sets it at the websocket login) */
	public javax.websocket.Session webSocket;
	/** key of the session in igcServer.userSessions */
	public String token;

	// the user
	/** uid of the user (igcusers.iuid) */
	public String internalId;
	/** login id of the user (igcusers.userid) */
	public String userId;
	/** display name of the user */
	public String userName;
	public String email;
	/** uid, name and duty tree node of the user's group */
	public String groupId;
	public String deptName;
	public String nodeName;

	// the tenant
	/** uid of the tenant (igcmts.mtu) */
	public String mtsCode;
	/** tenant to work on instead of mtsCode for the time being (set and cleared by handlers) */
	public String mtsOverride;
	/** the session may open shared items of other tenants (allowedMts) */
	public boolean mtsMode;
	public final Set<String> allowedMts = new HashSet<String>();
	/** folder path of the reference repository the report references of the session are resolved in (null: none) */
	public String repositoryBase;
	private String mtsName;

	// client and preferences
	public Date loginDate;
	public String remoteAddr;
	public String clientUuid;
	public String language = "en_US";
	public String dateFormat;
	public TimeZone timeZone;
	public String dataSource;
	/** values the session adds to every report query as variables */
	public Map<String, String> extraParams;
	/** host of the client */
	public String localHost;
	/** time of this login (igcServer.dateFormat) */
	public String accessTime;
	/** time (igcServer.dateFormat), host and address of the user's previous login, null when there is none */
	public String lastLoginTime;
	public String lastHost;
	public String lastIp;
	/** why the last login failed (see login), 0 when it did not */
	public int loginStatus;
	/** detail of a failed login (-1: none) and the minutes a locked login waits */
	public int subErrorCode = -1;
	public int waitMinutes;
	/** the login is locked: the session store keeps no token for it */
	public boolean locked;
	/** a session of the server itself (plug-in services): kept with the server's user sessions */
	public boolean serviceSession;
	public String address;
	public String clientIp;
	public String clientHost;
	private int timeoutMinutes;
	private long lastActivity = System.currentTimeMillis();
	private boolean authenticated;

	private String sessionKey;
	private String instanceKey;
	private final Set<String> dutyIds = new HashSet<String>();
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Map<String, String> attributes = new HashMap<String, String>();

	/**
	 * @param server      the server
	 * @param conn        base repository connection to read the tenant named by the request from (may be null)
	 * @param token       key of the session (may be empty until login)
	 * @param request     the request the session is made for: its locale, tenant and parameters
	 * @param httpSession the HTTP session of the client (may be null)
	 * @param mtsMode     see mtsMode
	 */
	public UserSession(igcServer server, Connection conn, String token, ActionRequest request, HttpSession httpSession,
			boolean mtsMode) {
		this.server = server;
		this.token = token;
		this.httpSession = httpSession;
		this.mtsMode = mtsMode;
		if (request != null) {
			if (request.locale != null && !request.locale.isEmpty()) {
				this.language = request.locale;
			}
			if (request.params != null) {
				this.parameters.putAll(request.params);
			}
			if (request.mts != null && !request.mts.isEmpty()) {
				this.mtsCode = request.mts;
				if (conn != null) {
					try {
						loadMtsById(conn, request.mts, false);
					} catch (GenericException e) {
						LOG.error("error on reading tenant {}", request.mts, e);
					}
				}
			}
		}
	}

	/**
	 * Makes the session ready for use once the user is set: a new instance key and client id.
	 */
	public void initialize() {
		this.instanceKey = CommonUtil.newUuidText();
		if (this.clientUuid == null) {
			this.clientUuid = CommonUtil.newUid();
		}
		if (this.loginDate == null) {
			this.loginDate = new Date();
		}
	}

	public void setWebSocket(javax.websocket.Session webSocket) {
		this.webSocket = webSocket;
	}

	public javax.websocket.Session getWebSocket() {
		return webSocket;
	}

	/** key of this session instance (access rights are cached per instance) */
	public String getInstanceKey() {
		if (instanceKey == null) {
			initialize();
		}
		return instanceKey;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/** the tenant the session works on: the override if one is set, else its own */
	public String getMtsCode() {
		return mtsOverride != null ? mtsOverride : mtsCode;
	}

	public void setMtsCode(String mtsCode) {
		this.mtsCode = mtsCode;
	}

	public void clearMtsOverride() {
		this.mtsOverride = null;
	}

	/** name of the tenant (igcmts.mtname) */
	public String getMtsName() {
		return mtsName;
	}

	/**
	 * Reads the tenant of the session by its uid.
	 *
	 * @param required throw AMPERR_210 when there is no such tenant
	 * @return true when the tenant was found
	 */
	public boolean loadMtsById(Connection conn, String mtu, boolean required) throws GenericException {
		return loadMts(conn, "SELECT mtu, mtname FROM igcmts WHERE mtu=?", mtu, required);
	}

	/**
	 * The uid of the tenant a request names, null when there is no such tenant.
	 */
	public static String resolveProjectId(Connection conn, igcServer server, String mtu) throws GenericException {
		UserSession probe = new UserSession(server, null, null, null, null, false);
		return mtu != null && probe.loadMtsById(conn, mtu, false) ? probe.mtsCode : null;
	}

	/**
	 * Reads the tenant of the session by its name.
	 */
	public boolean loadMtsByName(Connection conn, String name, boolean required) throws GenericException {
		return loadMts(conn, "SELECT mtu, mtname FROM igcmts WHERE mtname=?", name, required);
	}

	private boolean loadMts(Connection conn, String sql, String key, boolean required) throws GenericException {
		boolean found = false;
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					this.mtsCode = rs.getString("mtu");
					this.mtsName = rs.getString("mtname");
					found = true;
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		if (!found && required) {
			throw new GenericException("AMPERR_210");
		}
		return found;
	}

	/**
	 * Reads the duties of the user (igcuserduty) into the session.
	 */
	public void loadDuties(Connection conn) throws GenericException {
		String sql = "SELECT sid FROM igcuserduty WHERE iuid=?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, internalId);
			try (ResultSet rs = ps.executeQuery()) {
				dutyIds.clear();
				while (rs.next()) {
					dutyIds.add(rs.getString("sid"));
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
	}

	/** the user is a system administrator */
	public boolean hasDuty() {
		return dutyIds.contains(SYSTEM_ADMIN_DUTY);
	}

	public boolean hasDutyId(String dutyId) {
		return dutyIds.contains(dutyId);
	}

	/** gives the session the duty of the system administrators (sessions of the server itself) */
	public void markPrivileged() {
		dutyIds.add(SYSTEM_ADMIN_DUTY);
	}

	/** a parameter the session was made with (the parameters of the login request) */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	public boolean hasAttribute(String name) {
		return attributes.containsKey(name);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * Whether the licence of the server lets this user log in from this address
	 * (user and address limits, expiry, accepted clients); a refused login throws AMPERR_ and the
	 * licence's code.
	 */
	public boolean isAllowedLogin(String loginId, String address) throws GenericException {
		int code = licenseCode(loginId, address);
		if (code != 0) {
			throw new GenericException("AMPERR_" + code);
		}
		return true;
	}

	/** the licence's answer to the login (igcServer.checkLicense): 0 allowed; 101 when no licence could be read */
	private int licenseCode(String loginId, String address) {
		Connection conn = null;
		try {
			conn = server.connectionManager.getConnection("IGCBASE");
			return server.checkLicense(conn, address, loginId);
		} catch (Exception e) {
			LOG.error("login of {} from {} not allowed", loginId, address, e);
			return 101;
		} finally {
			server.connectionManager.releaseConnection("IGCBASE", conn, 1);
		}
	}

	/**
	 * Logs the user in to a tenant with the login id and password the session was made with (its
	 * parameters "userid" and "passwd"; the password RSA encrypted with the key of the HTTP session,
	 * "__rsaPrivateKey__", when the session has one). On success the session holds the user and the
	 * tenant, isAuthenticated() is true and lastLoginTime, lastHost and lastIp tell the user's
	 * previous login; otherwise loginStatus says why: 3 the user is not active, the licence's code
	 * (igcServer.checkLicense; 101 without a licence) when the licence refuses the login, 108 no such
	 * user, 109 a wrong password, -1 any other failure (no such tenant, the check could not be made).
	 *
	 * @param mts        uid or name of the tenant
	 * @param request    the login request (its address when the session has none)
	 * @param token      key the session gets (null: it keeps its key)
	 * @param sessionKey key of the client's session store (null: none)
	 */
	public void login(String mts, HttpServletRequest request, HttpServletResponse response, String token,
			String sessionKey) {
		authenticated = false;
		loginStatus = 0;
		if (token != null) {
			this.token = token;
		}
		if (sessionKey != null) {
			this.sessionKey = sessionKey;
		}
		if (remoteAddr == null && request != null) {
			remoteAddr = request.getRemoteAddr();
		}
		String loginId = getParameter("userid");
		String password = getParameter("passwd");
		Connection conn = null;
		try {
			conn = server.connectionManager.getConnection("IGCBASE");
			boolean found = CommonUtil.isHyphenatedKey(mts) ? loadMtsById(conn, mts, false) : loadMtsByName(conn, mts, false);
			if (!found) {
				loginStatus = -1;
				return;
			}
			Object key = httpSession != null ? httpSession.getAttribute("__rsaPrivateKey__") : null;
			if (password != null && key != null) {
				password = CommonUtil.decryptRsa((PrivateKey) key, password);
			}
			String sql = "SELECT iuid, userid, uname, email, gid, upasswd, active FROM igcusers WHERE mts=? AND userid=?";
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setString(1, mtsCode);
				ps.setString(2, loginId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						loginStatus = 108;
						return;
					}
					String stored = rs.getString("upasswd");
					if (stored == null || password == null
							|| !stored.equalsIgnoreCase(CommonUtil.saltedSha2(password, rs.getString("iuid")))) {
						loginStatus = 109;
						return;
					}
					if (rs.getInt("active") != 1) {
						loginStatus = 3;
						return;
					}
					internalId = rs.getString("iuid");
					userId = rs.getString("userid");
					userName = rs.getString("uname");
					email = rs.getString("email");
					groupId = rs.getString("gid");
				}
			}
			int licence = licenseCode(userId, remoteAddr);
			if (licence != 0) {
				loginStatus = licence;
				return;
			}
			loadDuties(conn);
			readLastLogin(conn);
			loginDate = new Date();
			accessTime = new SimpleDateFormat(igcServer.dateFormat).format(loginDate);
			authenticated = true;
		} catch (Exception e) {
			LOG.error("error on login of {} to {}", loginId, mts, e);
			loginStatus = -1;
		} finally {
			server.connectionManager.releaseConnection("IGCBASE", conn, 1);
		}
	}

	/** the key the session's token is kept under in the HTTP session ("__token_" + key): its tenant */
	public String generateKey() {
		return getMtsCode();
	}

	/** the tenant the user logs in to when the request names none */
	public String getDefaultMtu() {
		return mtsCode;
	}

	/** ties a session found by its token to the request that brings it again */
	public void bindRequest(igcServer server, ActionRequest request, HttpSession httpSession) {
		if (httpSession != null)
			this.httpSession = httpSession;
		if (request != null) {
			if (request.locale != null && !request.locale.isEmpty())
				this.language = request.locale;
			if (request.params != null)
				this.parameters.putAll(request.params);
		}
	}

	/** the session ends after this many minutes without a request (0: never) */
	public void setTimeoutMinutes(int minutes) {
		this.timeoutMinutes = minutes;
	}

	public void touchActivity() {
		lastActivity = System.currentTimeMillis();
	}

	public boolean isExpired() {
		return timeoutMinutes > 0 && System.currentTimeMillis() - lastActivity > timeoutMinutes * 60000L;
	}

	/** the last login succeeded */
	public boolean isAuthenticated() {
		return authenticated;
	}

	private void readLastLogin(Connection conn) throws SQLException {
		String sql = "SELECT cdate, lhost, lhostip FROM igcacclog WHERE userid=? AND mts_name=? AND lstat=? ORDER BY cdate DESC";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, userId);
			ps.setString(2, mtsName);
			ps.setString(3, "S");
			ps.setMaxRows(1);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					lastLoginTime = new SimpleDateFormat(igcServer.dateFormat).format(new Date(rs.getLong("cdate")));
					lastHost = rs.getString("lhost");
					lastIp = rs.getString("lhostip");
				}
			}
		}
	}

	/**
	 * Writes the login (or the failed login) of the user to the login history (igcacclog).
	 */
	public void recordLoginInfo(boolean failed) {
		Connection conn = null;
		int mode = 1;
		try {
			conn = server.connectionManager.getConnection("IGCBASE");
			String sql = "INSERT INTO igcacclog (kuid, cdate, lstat, lchannel, userid, mts_name, lhost, lhostip, lloc, lerrcode, sessid) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setString(1, CommonUtil.newUid());
				ps.setLong(2, CommonUtil.currentMillis());
				ps.setString(3, failed ? "F" : "S");
				ps.setString(4, "web");
				ps.setString(5, userId != null ? userId : getParameter("userid"));
				ps.setString(6, mtsName);
				ps.setString(7, remoteAddr);
				ps.setString(8, remoteAddr);
				ps.setString(9, language);
				ps.setInt(10, 0);
				ps.setString(11, httpSession != null ? httpSession.getId() : null);
				ps.executeUpdate();
			}
			mode = 2;
		} catch (Exception e) {
			LOG.error("error on writing the login history of {}", userId, e);
		} finally {
			server.connectionManager.releaseConnection("IGCBASE", conn, mode);
		}
	}

	/**
	 * Ends a session: drops it from the server.
	 *
	 * @param reason why the session ends (for the log; may be null)
	 */
	public static void logoutClient(igcServer server, String token, String reason) {
		if (token == null) {
			return;
		}
		UserSession session = server.userSessions.remove(token.toLowerCase());
		server.sessions.remove(token.toLowerCase());
		if (session != null) {
			LOG.info("session of {} ended{}", session.userId, reason != null ? " (" + reason + ")" : "");
		}
	}

	/**
	 * Sets the password rule of the server (a regular expression).
	 */
	public static void setPasswordRule(String rule) {
		passwordRule = rule;
	}

	/**
	 * The password rule of the server.
	 */
	public static String getPasswordRule() {
		return passwordRule;
	}

	/**
	 * Whether a password satisfies a password rule (a regular expression);
	 * without a rule the rule of the server applies.
	 */
	public static boolean validatePassword(String rule, String password) {
		String regex = rule != null && !rule.trim().isEmpty() ? rule.trim() : passwordRule;
		if (password == null) {
			return false;
		}
		if (regex == null || regex.trim().isEmpty()) {
			return true;
		}
		try {
			return Pattern.compile(regex.trim()).matcher(password).matches();
		} catch (PatternSyntaxException e) {
			LOG.error("invalid password rule {}", regex, e);
			return false;
		}
	}

	/**
	 * Whether a user is in a list of user ids separated by ";" (the licence's users that don't count).
	 */
	public static boolean isExceptedUser(String exceptList, String userId) {
		if (exceptList == null || exceptList.isEmpty() || userId == null) {
			return false;
		}
		for (String id : exceptList.split(";")) {
			if (id.trim().equalsIgnoreCase(userId)) {
				return true;
			}
		}
		return false;
	}
}
