package com.quatalor.action.authorization;

import com.quatalor.authorization.ContentService;
import com.quatalor.authorization.PasswordAuthenticator;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.Handler;
import com.quatalor.igc.meta.MailServerConfig;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ReportContext;
import com.quatalor.model.MailTemplateService;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.ErrorResponses;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every request handler: the request, the session and the server it runs with,
 * error results, and the metadata repository of the base database (IGCBASE):
 * items in igcms (one row an item, the tenant in igcms.mts, the path of an item in
 * igcms.node as "NODE@uid1@uid2@...@uid") and their content in igcmcc (one row a chunk
 * of the JSON text of a revision, in the order of seq, stored as encodeContent gives it).
 */
public class RequestHandler implements ContentService {
	private static final Logger LOG = LoggerFactory.getLogger(RequestHandler.class);

	/** length of the content chunks written to igcmcc */
	private static final int CHUNK_SIZE = 2000;

	/** length of the chunks an option record is stored in (igcappoption.content) */
	private static final int OPTION_CHUNK_SIZE = 1000;

	/** folder of the system configuration items */
	private static final String SYS_CONFIG = "/SYS_Config/";

	private static final String ITEM_COLUMNS = "igcms.iuid, igcms.pid, igcms.mctype, igcms.cname, igcms.mdate, igcms.pstatus, "
			+ "igcms.node, igcms.description, igcms.memo, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.objinfo, "
			+ "igcms.is_sub, igcms.sortseq, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, "
			+ "'F' AS writable, 'F' AS c_manage";

	public igcServer server;
	public UserSession userSession;
	/** the client address or session token the request came with */
	public String requestKey;
	public ActionRequest requestContext;
	public HttpSession httpSession;
	/** language of the answers: the request's locale, else the session's language */
	public String locale;
	/** the request runs without an interactive client (scheduled or internal) */
	public boolean scheduled;
	/** switch of the handler, given by its creator */
	public boolean flag;
	/** mode the handler releases its base repository connection with (2: commit the changes) */
	public int releaseMode = 1;
	/** token of a one-time session the handler made; it is dropped after the request */
	public String sessionToken;
	public String requestMethod;
	public String callback;
	public String function;

	public RequestHandler() {
		this.server = igcServer.getInstance();
	}

	public RequestHandler(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		this(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
	}

	/**
	 * @param reserved every caller gives false
	 */
	public RequestHandler(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, boolean reserved, HttpSession httpSession, boolean flag) {
		this.server = server;
		this.userSession = userSession;
		this.requestKey = requestKey;
		this.requestContext = request;
		this.scheduled = scheduled;
		this.httpSession = httpSession;
		this.flag = flag;
		if (request != null && request.locale != null && !request.locale.isEmpty()) {
			this.locale = request.locale;
		} else if (userSession != null) {
			this.locale = userSession.language;
		}
	}

	/**
	 * Handles the request. The base handles none and answers "unknown request".
	 */
	@Override
	public ActionResult execute() throws GenericException {
		return errorResult(200, null, null);
	}

	public void setRequestInfo(String method, String callback, String function) {
		this.requestMethod = method;
		this.callback = callback;
		this.function = function;
	}

	/**
	 * The error answer for a code, in the language of the handler (ErrorResponses).
	 */
	public ActionResult errorResult(int code, String message, Exception e) {
		return ErrorResponses.create(code, server, message, false, locale, e);
	}
	/** the session may not run the server's code: only system administrators may */
	public boolean isRestricted() {
		return userSession == null || !userSession.hasDuty();
	}

	/** the answer refusing a request the session may not make */
	public ActionResult accessDenied(ActionRequest request) {
		return errorResult(300, null, null);
	}

	/**
	 * The logged in session of a token, null when there is none.
	 */
	public static UserSession getUserSession(igcServer server, String token, HttpSession httpSession) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		UserSession session = server.userSessions.get(token.toLowerCase());
		if (session == null) {
			session = server.sessions.get(token.toLowerCase());
		}
		if (session != null && httpSession != null && session.httpSession == null) {
			session.httpSession = httpSession;
		}
		return session;
	}

	/** the text of stored content (igcmcc.content chunks joined) */
	public static String decodeContent(String stored) {
		if (stored == null || stored.isEmpty()) {
			return stored;
		}
		return CommonUtil.decode(stored);
	}

	/** the name of an item as the metadata export files write it (Base64 of its UTF-8 text) */
	public static String unescapeName(String escaped) {
		return CommonUtil.decode(escaped);
	}

	/** the stored form of a content text */
	public static String encodeContent(String text) {
		if (text == null) {
			return null;
		}
		return CommonUtil.encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The name of a tenant (igcmts.mtname), null when there is no such tenant.
	 */
	public static String getSystemName(Connection conn, igcServer server, String mts) throws GenericException {
		String name = null;
		try (PreparedStatement ps = conn.prepareStatement("SELECT mtname FROM igcmts WHERE mtu=?")) {
			ps.setString(1, mts);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					name = rs.getString("mtname");
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		return name;
	}

	private static String tenantOf(UserSession session) {
		return session != null ? session.getMtsCode() : null;
	}

	/**
	 * An item by its uid (or by its path when the key starts with "/"), null when there is none
	 * in the tenant of the session.
	 *
	 * @param populate fill the fields that depend on the session (access, owner, path, locale name)
	 */
	public MetadataObject findMetadata(Connection conn, UserSession session, String key, boolean populate) throws GenericException {
		if (key == null || key.isEmpty()) {
			return null;
		}
		if (key.startsWith("/")) {
			return findByPath(conn, session, tenantOf(session), key, -1, populate);
		}
		String mts = tenantOf(session);
		String sql = "SELECT " + ITEM_COLUMNS + " FROM igcms WHERE igcms.iuid=?" + (mts != null ? " AND igcms.mts=?" : "");
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, key);
			if (mts != null) {
				ps.setString(2, mts);
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return new MetadataObject(conn, this, populate ? session : null, mts, rs);
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		return null;
	}

	/**
	 * An item by its path ("/folder/sub/name") in the tenant of the session, null when there is none.
	 *
	 * @param type type code of the item, -1 for any type
	 */
	public MetadataObject findMetadata(Connection conn, UserSession session, String path, int type) throws GenericException {
		return findByPath(conn, session, tenantOf(session), path, type, true);
	}

	/**
	 * The first item of a tenant by name and type (items outside the folder tree included).
	 */
	public MetadataObject findContent(Connection conn, String mts, String name, int type) throws GenericException {
		String sql = "SELECT " + ITEM_COLUMNS + " FROM igcms WHERE igcms.mts=? AND igcms.cname=? AND igcms.mctype=? ORDER BY igcms.mdate DESC";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, mts);
			ps.setString(2, name);
			ps.setInt(3, type);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return new MetadataObject(conn, this, null, mts, rs);
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		return null;
	}

	private MetadataObject findByPath(Connection conn, UserSession session, String mts, String path, int type, boolean populate)
			throws GenericException {
		if (path == null) {
			return null;
		}
		String[] names = path.split("/");
		int last = names.length - 1;
		while (last >= 0 && names[last].isEmpty()) {
			last--;
		}
		if (last < 0) {
			return null;
		}
		String parentNode = "NODE";
		String sql = "SELECT " + ITEM_COLUMNS + " FROM igcms WHERE igcms.cname=? AND igcms.node LIKE ? AND igcms.pstatus NOT IN (5, 6)"
				+ (mts != null ? " AND igcms.mts=?" : "");
		String lastSql = sql + " AND igcms.mctype=?";
		for (int n = 0; n <= last; n++) {
			if (names[n].isEmpty()) {
				continue;
			}
			boolean isLast = n == last;
			String prefix = parentNode + "@";
			MetadataObject found = null;
			boolean matched = false;
			try (PreparedStatement ps = conn.prepareStatement(isLast && type >= 0 ? lastSql : sql)) {
				int p = 1;
				ps.setString(p++, names[n]);
				ps.setString(p++, prefix + "%");
				if (mts != null) {
					ps.setString(p++, mts);
				}
				if (isLast && type >= 0) {
					ps.setInt(p++, type);
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (!matched && rs.next()) {
						// only direct children: the node is the parent's node and the item's own uid
						if ((prefix + rs.getString("iuid")).equals(rs.getString("node"))) {
							matched = true;
							if (isLast) {
								found = new MetadataObject(conn, this, populate ? session : null, mts, rs);
							} else {
								parentNode = rs.getString("node");
							}
						}
					}
				}
			} catch (SQLException e) {
				throw new GenericException(e);
			}
			if (!matched) {
				return null;
			}
			if (isLast) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A direct child of a folder item by name and type (-1: any type), null when there is none.
	 */
	public MetadataObject findChildObject(Connection conn, UserSession session, MetadataObject parent, String name, int type)
			throws GenericException {
		if (parent == null || parent.node == null) {
			return null;
		}
		String prefix = parent.node + "@";
		String sql = "SELECT " + ITEM_COLUMNS + " FROM igcms WHERE igcms.cname=? AND igcms.node LIKE ? AND igcms.pstatus NOT IN (5, 6)"
				+ (type >= 0 ? " AND igcms.mctype=?" : "");
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, name);
			ps.setString(2, prefix + "%");
			if (type >= 0) {
				ps.setInt(3, type);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if ((prefix + rs.getString("iuid")).equals(rs.getString("node"))) {
						return new MetadataObject(conn, this, session, tenantOf(session), rs);
					}
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		return null;
	}

	/**
	 * The answer of an item (data) with its children listed.
	 */
	public ActionResult renderObject(Connection conn, UserSession session, MetadataObject item, int mode, Map<String, String> filter)
			throws GenericException {
		ActionResult result = new ActionResult();
		item.children = listChildren(conn, session, item, false);
		result.data = item;
		return result;
	}

	/**
	 * The direct children of a folder item (trash excluded), in their sort order.
	 *
	 * @param populate fill the fields that depend on the session (access, owner, path, locale name)
	 */
	public List<MetadataObject> listChildren(Connection conn, UserSession session, MetadataObject parent, boolean populate)
			throws GenericException {
		List<MetadataObject> children = new ArrayList<MetadataObject>();
		if (parent == null || parent.node == null) {
			return children;
		}
		String prefix = parent.node + "@";
		String sql = "SELECT " + ITEM_COLUMNS + " FROM igcms WHERE igcms.node LIKE ? AND igcms.pstatus NOT IN (5, 6)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, prefix + "%");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if ((prefix + rs.getString("iuid")).equals(rs.getString("node"))) {
						children.add(new MetadataObject(conn, this, populate ? session : null, tenantOf(session), rs));
					}
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		MetadataObject.sortChildren(children);
		return children;
	}

	/**
	 * Gives a duty access to an item (igcobjectauth), replacing the access the duty had.
	 */
	public void grantAccess(Connection conn, UserSession session, String itemUid, String dutyId, boolean writable, boolean manage)
			throws GenericException {
		try {
			try (PreparedStatement ps = conn.prepareStatement("DELETE FROM igcobjectauth WHERE iuid=? AND sid=?")) {
				ps.setString(1, itemUid);
				ps.setString(2, dutyId);
				ps.executeUpdate();
			}
			String sql = "INSERT INTO igcobjectauth (iuid, sid, writable, c_manage, mts) VALUES (?, ?, ?, ?, ?)";
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setString(1, itemUid);
				ps.setString(2, dutyId);
				ps.setString(3, writable ? "T" : "F");
				ps.setString(4, manage ? "T" : "F");
				ps.setString(5, tenantOf(session));
				ps.executeUpdate();
			}
			releaseMode = 2;
		} catch (SQLException e) {
			throw new GenericException(e);
		}
	}

	/**
	 * The content of an item (of the linked item for a link), read as the content class of
	 * its type (ActionRequest.getContentType); null when the item has no content.
	 *
	 * @param mode how the caller uses the content (0: shown with the item, 3: worked with); both read the same
	 */
	@SuppressWarnings("unchecked")
	public <T> T loadObject(Connection conn, UserSession session, MetadataObject item, int mode) throws GenericException {
		if (item == null) {
			return null;
		}
		MetadataObject source = item;
		if (item.metaType == MetadataObject.TYPE_LINK) {
			MetadataObject target = item.resolveLinkTarget(conn, session, this);
			if (target != null) {
				source = target;
			}
		}
		StringBuilder stored = new StringBuilder();
		boolean found = false;
		String sql = "SELECT content FROM igcmcc WHERE iuid=? AND mctype=? AND revise=? ORDER BY seq";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, source.itemUid);
			ps.setInt(2, source.metaType);
			ps.setInt(3, source.revision);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					found = true;
					String chunk = rs.getString("content");
					if (chunk != null) {
						stored.append(chunk);
					}
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		if (!found || stored.length() == 0) {
			return null;
		}
		try {
			String text = decodeContent(stored.toString());
			Class<?> contentClass = ActionRequest.getContentType(MetadataObject.getTypeName(source.metaType));
			// a type without own content class: the settings every item content has (MetadataObject.fillContent)
			if (contentClass == LinkedHashMap.class) {
				contentClass = ConnectionSettings.class;
			}
			return (T) igcServer.objectMapper.readValue(text, contentClass);
		} catch (Exception e) {
			LOG.error("error on reading the content of {}", source.itemUid, e);
			throw new GenericException(e);
		}
	}

	/**
	 * The report run kept for a job: the ReportContext the job's handler (igcServer.handlers)
	 * recorded last as the output of a status; null when the job has none.
	 *
	 * @param sheet the sheet of the report (every caller asks for 0, the first)
	 */
	public ReportContext getReportContext(String jobId, int sheet) {
		Handler job = jobId != null ? igcServer.handlers.get(jobId) : null;
		if (job != null) {
			for (int i = job.entries.size() - 1; i >= 0; i--) {
				ActionResult model = job.entries.get(i).model;
				if (model != null && model.output instanceof ReportContext) {
					return (ReportContext) model.output;
				}
			}
		}
		return null;
	}

	/**
	 * The content of a system configuration path of a tenant ("/SYS_Config/dictionary/names"):
	 * the repository item at the path or the file of the path below the tenant's system
	 * configuration folder (sysconfig/&lt;tenant name&gt;/dictionary/names.json, which names
	 * its content class in "meta_type").
	 *
	 * @param repositoryFirst the repository item at the path wins over the file; false: the file only
	 * @param required        throw when there is neither; otherwise null
	 */
	@SuppressWarnings("unchecked")
	public <T> T loadContent(Connection conn, String mts, String path, boolean repositoryFirst, boolean required) throws GenericException {
		if (repositoryFirst) {
			MetadataObject item = findByPath(conn, null, mts, path, -1, false);
			if (item != null) {
				return loadObject(conn, null, item, 3);
			}
		}
		String sysName = mts != null ? getSystemName(conn, server, mts) : null;
		String relative = path.startsWith(SYS_CONFIG) ? path.substring(SYS_CONFIG.length()) : path.replaceFirst("^/+", "");
		File file = sysName != null ? new File(server.paths.getSysConfigFolder() + sysName + "/" + relative + ".json") : null;
		if (file == null || !file.isFile()) {
			if (required) {
				throw new GenericException(path + " not found!");
			}
			return null;
		}
		try {
			JsonNode node = igcServer.objectMapper.readTree(file);
			Class<?> contentClass = ActionRequest.getContentType(node.path("meta_type").asText(null));
			return (T) igcServer.objectMapper.readerFor(contentClass)
					.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(node);
		} catch (Exception e) {
			LOG.error("error on reading {}", file, e);
			throw new GenericException(e);
		}
	}

	/**
	 * Writes the content of a system configuration path of the session's tenant to the file
	 * loadContent reads it from (sysconfig/&lt;tenant name&gt;/&lt;path&gt;.json), naming its type in "meta_type".
	 */
	public void saveConfig(Connection conn, UserSession session, String path, ConnectionSettings content) throws GenericException {
		String mts = tenantOf(session);
		String sysName = mts != null ? getSystemName(conn, server, mts) : null;
		if (sysName == null) {
			throw new GenericException("AMPERR_210");
		}
		String relative = path.startsWith(SYS_CONFIG) ? path.substring(SYS_CONFIG.length()) : path.replaceFirst("^/+", "");
		File file = new File(server.paths.getSysConfigFolder() + sysName + "/" + relative + ".json");
		try {
			file.getParentFile().mkdirs();
			ObjectNode node = igcServer.objectMapper.valueToTree(content);
			node.put("meta_type", MetadataObject.getTypeName(content.type));
			igcServer.objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
		} catch (Exception e) {
			LOG.error("error on writing {}", file, e);
			throw new GenericException(e);
		}
	}

	/**
	 * Writes an item and its content as a new revision into the tenant of the session.
	 *
	 * @param parentUid   uid of the folder, null or the item's own uid for a top level item
	 * @param status      igcms.pstatus of the item, 0 for a normal item (1)
	 * @param replace     an existing item of the uid is updated; otherwise an existing uid is an error
	 * @param ownerUid    igcms.sid (owner) of a new item
	 * @param modifierUid igcms.mid (last modifier)
	 */
	public void saveContent(Connection conn, UserSession session, String uid, String parentUid, int type, String name,
			String description, Object content, String memo, int status, boolean replace, String ownerUid,
			String modifierUid, boolean isSub, int sortSeq) throws GenericException {
		String mts = tenantOf(session);
		int pstatus = status == 0 ? 1 : status;
		long now = CommonUtil.currentMillis();
		try {
			int revision = -1;
			int metaRevision = 0;
			try (PreparedStatement ps = conn.prepareStatement("SELECT revise, mrevise FROM igcms WHERE iuid=?")) {
				ps.setString(1, uid);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						revision = rs.getInt("revise");
						metaRevision = rs.getInt("mrevise");
					}
				}
			}
			boolean exists = revision >= 0;
			if (exists && !replace) {
				throw new GenericException("AMPERR_250");
			}
			revision = exists ? revision + 1 : 1;
			if (exists) {
				String sql = "UPDATE igcms SET cname=?, mdate=?, pstatus=?, description=?, memo=?, mid=?, revise=?, mrevise=?, is_sub=?, sortseq=? WHERE iuid=?";
				try (PreparedStatement ps = conn.prepareStatement(sql)) {
					ps.setString(1, name);
					ps.setLong(2, now);
					ps.setInt(3, pstatus);
					ps.setString(4, description);
					ps.setString(5, memo);
					ps.setString(6, modifierUid);
					ps.setInt(7, revision);
					ps.setInt(8, metaRevision + 1);
					ps.setInt(9, isSub ? 1 : 0);
					ps.setInt(10, sortSeq);
					ps.setString(11, uid);
					ps.executeUpdate();
				}
			} else {
				String node = "NODE@" + uid;
				String pid = null;
				if (parentUid != null && !parentUid.isEmpty() && !parentUid.equals(uid)) {
					try (PreparedStatement ps = conn.prepareStatement("SELECT node FROM igcms WHERE iuid=?")) {
						ps.setString(1, parentUid);
						try (ResultSet rs = ps.executeQuery()) {
							if (!rs.next()) {
								throw new GenericException("folder " + parentUid + " not found!");
							}
							node = rs.getString("node") + "@" + uid;
						}
					}
					pid = parentUid;
				}
				String sql = "INSERT INTO igcms (mts, iuid, pid, mctype, cname, mdate, pstatus, node, description, memo, "
						+ "sid, mid, revise, mrevise, is_sub, sortseq) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				try (PreparedStatement ps = conn.prepareStatement(sql)) {
					ps.setString(1, mts);
					ps.setString(2, uid);
					ps.setString(3, pid);
					ps.setInt(4, type);
					ps.setString(5, name);
					ps.setLong(6, now);
					ps.setInt(7, pstatus);
					ps.setString(8, node);
					ps.setString(9, description);
					ps.setString(10, memo);
					ps.setString(11, ownerUid);
					ps.setString(12, modifierUid);
					ps.setInt(13, revision);
					ps.setInt(14, 1);
					ps.setInt(15, isSub ? 1 : 0);
					ps.setInt(16, sortSeq);
					ps.executeUpdate();
				}
			}
			if (content != null) {
				String stored = encodeContent(igcServer.objectMapper.writeValueAsString(content));
				String sql = "INSERT INTO igcmcc (mts, iuid, mctype, revise, seq, content, sid, mdate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
				try (PreparedStatement ps = conn.prepareStatement(sql)) {
					int seq = 0;
					for (int start = 0; start < stored.length(); start += CHUNK_SIZE) {
						ps.setString(1, mts);
						ps.setString(2, uid);
						ps.setInt(3, type);
						ps.setInt(4, revision);
						ps.setInt(5, seq++);
						ps.setString(6, stored.substring(start, Math.min(stored.length(), start + CHUNK_SIZE)));
						ps.setString(7, modifierUid);
						ps.setLong(8, now);
						ps.executeUpdate();
					}
				}
			}
			releaseMode = 2;
		} catch (GenericException e) {
			throw e;
		} catch (Exception e) {
			LOG.error("error on saving item {}", uid, e);
			throw new GenericException(e);
		}
	}

	/**
	 * Writes an item from its settings (uid, folder in projectId, type, name, description, memo) with
	 * the settings as its content; the session's user is owner and modifier.
	 *
	 * @param replace an existing item of the uid is updated
	 * @param status  igcms.pstatus of the item, 0 for a normal item
	 */
	public void applySettings(Connection conn, UserSession session, ConnectionSettings item, boolean replace, int status)
			throws GenericException {
		saveContent(conn, session, item.uid, item.projectId, item.type, item.name, item.description, item, item.memo,
				status, replace, session.internalId, session.internalId, item.isSub, item.sortSeq);
		// the attribute slots the settings set (a table's external name, ...) are the item's columns attrb1 to attrb5
		String sql = "UPDATE igcms SET attrb1=COALESCE(?, attrb1), attrb2=COALESCE(?, attrb2), attrb3=COALESCE(?, attrb3), "
				+ "attrb4=COALESCE(?, attrb4), attrb5=COALESCE(?, attrb5) WHERE iuid=?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 1; i <= 5; i++) {
				ps.setString(i, item.getAttrSafe(i));
			}
			ps.setString(6, item.uid);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Writes an administration step to the audit log (igcacclaud).
	 *
	 * @param status    "S" for a step that succeeded
	 * @param targetUid the item or user the step was on (may be null)
	 */
	public void logAudit(Connection conn, UserSession session, String status, String targetUid, String description)
			throws GenericException {
		String sql = "INSERT INTO igcacclaud (cdate, auid, lstat, tuid, userid, muid, description, lhostip) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, CommonUtil.currentMillis());
			ps.setString(2, CommonUtil.newUuidText());
			ps.setString(3, status);
			ps.setString(4, targetUid);
			ps.setString(5, session != null ? session.userId : null);
			ps.setString(6, session != null ? session.internalId : null);
			ps.setString(7, description != null && description.length() > 255 ? description.substring(0, 255) : description);
			ps.setString(8, session != null ? session.remoteAddr : null);
			ps.executeUpdate();
			releaseMode = 2;
		} catch (SQLException e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Writes a request to the audit log (igcacclaud): type 1 a request that failed with its error.
	 *
	 * @param conn a base repository connection (null: one is taken for the write)
	 */
	public void writeLog(Connection conn, int type, ActionRequest request, ActionResult result, UserSession session, int elapsed)
			throws GenericException {
		Connection own = conn == null ? server.connectionManager.getConnection(igcServer.BASE_DB_KEY) : conn;
		try {
			String description = "request " + (request != null ? request.requestType + " " + request.action : "")
					+ (result != null && result.errorCode != null ? ": " + result.errorCode + " " + result.message : "");
			logAudit(own, session, type == 1 ? "F" : "S", null, description);
		} finally {
			if (conn == null)
				server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, own, 2);
		}
	}

	/**
	 * The current option record of a type of a tenant (igcappoption rows of pstatus 1 in the
	 * order of seq, stored as encodeContent gives it), read as the content class of the type
	 * (XML or JSON text); the result's data is null when the tenant has none.
	 */
	public static ActionResult loadRecord(Connection conn, igcServer server, String optionType, String mts) throws GenericException {
		ActionResult result = new ActionResult();
		StringBuilder stored = new StringBuilder();
		String sql = "SELECT content FROM igcappoption WHERE optype=? AND mts=? AND pstatus=1 ORDER BY seq";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, optionType);
			ps.setString(2, mts);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String chunk = rs.getString("content");
					if (chunk != null) {
						stored.append(chunk);
					}
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		if (stored.length() > 0) {
			String text = decodeContent(stored.toString()).trim();
			Class<?> contentClass = ActionRequest.getContentType(optionType);
			try {
				if (text.startsWith("<")) {
					result.data = new XmlMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(text, contentClass);
				} else {
					result.data = igcServer.objectMapper.readerFor(contentClass)
							.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(text);
				}
			} catch (Exception e) {
				LOG.error("error on reading option {} of {}", optionType, mts, e);
				throw new GenericException(e);
			}
		}
		return result;
	}

	/** the mail templates this handler sends with sendMail */
	public MailTemplateService getMailTemplateService() {
		return new MailTemplateService();
	}

	/**
	 * Writes the content as the current option record of its type of the tenant the session works on
	 * (igcappoption chunks of pstatus 1 in the order of seq, read back by loadRecord); the records
	 * written before are kept with a raised pstatus.
	 */
	public ActionResult updateContent(Connection con, String optionType, Object content) throws GenericException {
		String mts = userSession.getMtsCode();
		String stored;
		try {
			stored = encodeContent(igcServer.objectMapper.writeValueAsString(content));
		} catch (JsonProcessingException e) {
			throw new GenericException(e);
		}
		try (PreparedStatement ps = con.prepareStatement("UPDATE igcappoption SET pstatus=pstatus+1 WHERE optype=? AND mts=?")) {
			ps.setString(1, optionType);
			ps.setString(2, mts);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		String sql = "INSERT INTO igcappoption (optype, pstatus, seq, content, mdate, mts) VALUES (?, 1, ?, ?, ?, ?)";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			int seq = 0;
			for (int start = 0; start < stored.length(); start += OPTION_CHUNK_SIZE) {
				ps.setString(1, optionType);
				ps.setInt(2, seq++);
				ps.setString(3, stored.substring(start, Math.min(stored.length(), start + OPTION_CHUNK_SIZE)));
				ps.setLong(4, CommonUtil.currentMillis());
				ps.setString(5, mts);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		releaseMode = 2;
		return new ActionResult();
	}

	/**
	 * Sends a mail made from a template of the tenant to an address. The template is
	 * sysconfig/&lt;tenant name&gt;/mail/&lt;template&gt;.json of the application home:
	 * {"subject": "...", "body": "...", "mime": "html"|"text"}, in which every {NAME}
	 * is replaced by the value of NAME.
	 */
	public void sendMail(Connection conn, UserSession session, String template, String address, Map<String, String> values)
			throws GenericException {
		MailServerConfig mail = server.environment != null ? server.environment.getMailConfig() : null;
		if (mail == null || !mail.isEnabled()) {
			LOG.info("mail {} to {} not sent: no mail server set", template, address);
			return;
		}
		if (address == null || address.isEmpty()) {
			throw new GenericException("no recepient defined!");
		}
		String mts = tenantOf(session != null ? session : userSession);
		String sysName = mts != null ? getSystemName(conn, server, mts) : null;
		File file = new File(server.paths.getSysConfigFolder() + (sysName != null ? sysName : "ROOT") + "/mail/" + template + ".json");
		if (!file.isFile()) {
			throw new GenericException("mail template " + template + " not found!");
		}
		try {
			JsonNode tpl = igcServer.objectMapper.readTree(file);
			String subject = fillTemplate(tpl.path("subject").asText(""), values);
			String body = fillTemplate(tpl.path("body").asText(""), values);
			boolean html = "html".equalsIgnoreCase(tpl.path("mime").asText("html"));

			Properties props = new Properties();
			props.put("mail.smtp.host", mail.hostName);
			props.put("mail.smtp.port", mail.portNumber);
			props.put("mail.smtp.timeout", Integer.toString(mail.timeout > 0 ? mail.timeout : 20000));
			if (mail.startTls) {
				props.put("mail.smtp.starttls.enable", "true");
			}
			if ("ssl".equals(mail.encryption)) {
				props.put("mail.smtp.ssl.enable", "true");
			}
			Session mailSession;
			if (mail.useAuth) {
				props.put("mail.smtp.auth", "true");
				mailSession = Session.getInstance(props, new PasswordAuthenticator(mail.getAuthUser(), mail.getPlainPassword()));
			} else {
				mailSession = Session.getInstance(props);
			}
			MimeMessage message = new MimeMessage(mailSession);
			String sender = mail.sender != null && !mail.sender.isEmpty() ? mail.sender : mail.getAuthUser();
			message.setFrom(mail.senderName != null ? new InternetAddress(sender, mail.senderName, "UTF-8") : new InternetAddress(sender));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(address.replace(';', ',')));
			message.setSubject(subject, "UTF-8");
			message.setContent(body, html ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
			Transport.send(message);
			LOG.info("mail {} sent to {}", template, address);
		} catch (MessagingException e) {
			LOG.error("error on sending mail {} to {}", template, address, e);
			throw new GenericException(e);
		} catch (Exception e) {
			throw new GenericException(e);
		}
	}

	private static String fillTemplate(String text, Map<String, String> values) {
		String result = text;
		if (values != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				result = CommonUtil.replace(result, "{" + entry.getKey() + "}", entry.getValue() != null ? entry.getValue() : "");
			}
		}
		return result;
	}
}
