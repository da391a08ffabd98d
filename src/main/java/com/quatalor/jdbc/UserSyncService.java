/*
 * Copies departments, users and roles from an external database into the igc tables of the
 * session's mts tenant, choosing the work from the "option" request parameter. execute reads the
 * /SYS_Config/syncuser content to find the source connection, taking it from a registered pool or
 * building a pool from a /Connections metadata entry. It then dispatches to loadDepartments,
 * syncUsers or syncRoles. Departments become DeptNode trees that addDepartment creates top down
 * through AuthorizationAdminService, and users go through that service's updateUserList. Roles
 * become type C duties in igcduty and are linked to users in igcuserduty. Inserts in syncRoles and
 * ensureDuty set releaseMode to 2, which execute passes when it releases both connections.
 */
package com.quatalor.jdbc;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.AuthorizationAdminService;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.exceptions.GenericException;
import com.quatalor.exceptions.PasswordSecurityException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.DutyRecord;
import com.quatalor.model.SyncUser;
import com.quatalor.model.SyncConfig;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSyncService extends RequestHandler {

	private static final Logger log = LoggerFactory.getLogger(UserSyncService.class);

	public UserSyncService(igcServer server, UserSession userSession, String requestKey, ActionRequest request, boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
	}

	/**
	 * Returns an empty ActionResult when no sync configuration is found or when option is none of
	 * group, user or role. Any exception is logged and becomes an error result with code 900
	 * instead of being thrown.
	 */
	@Override
	public ActionResult execute() throws GenericException {
		ActionResult res = new ActionResult();
		Connection igcCon = null;
		Connection ctxCon = null;
		String user_con = null;
		try {
			igcCon = server.connectionManager.getConnection("IGCBASE");
			String option = requestContext.parameters.get("option");

			// The sync configuration is looked up for the session's mts code; its connectionName
			// names the source database.
			SyncConfig syConf = (SyncConfig) loadContent(igcCon, userSession.getMtsCode(), "/SYS_Config/syncuser", true, false);
			if (syConf != null) {
				user_con = syConf.connectionName;
				// A registered pool is checked first, so getConnection is only called for a known
				// name. Otherwise the name is treated as a /Connections metadata entry whose
				// ConfigSource supplies a pool, and user_con is replaced by that pool's name so
				// the finally block releases to the right pool.
				ctxCon = server.connectionManager.getPool(user_con) != null ? server.connectionManager.getConnection(user_con) : null;

				if (ctxCon == null) {
					MetadataObject conS = findMetadata(igcCon, userSession, "/Connections/" + user_con, -1);
					if (conS != null) {
						ConfigSource connObj = (ConfigSource) loadObject(igcCon, userSession, conS, 3);
						conS.fillContent(igcCon, userSession, this, connObj);
						user_con = connObj.getConnectionPool(igcCon, this, userSession, server).poolName;
						ctxCon = server.connectionManager.getConnection(user_con);
					}
				}

				if (option.equals("group")) {
					res = loadDepartments(igcCon, ctxCon, userSession, false, null, syConf.groupSync.query);
				} else if (option.equals("user")) {
					res = this.syncUsers(igcCon, ctxCon, userSession, syConf);
				} else if (option.equals("role")) {
					res = this.syncRoles(igcCon, ctxCon, userSession, syConf);
				}
			}

		} catch (Exception e) {
			res = errorResult(900, e.getMessage(), e);
			log.error("error on user sync service", e);
			server.connectionManager.releaseConnection("IGCBASE", igcCon);
			igcCon = null;
		}
		finally {
			// user_con is non-null once a configuration was read, so the source connection goes
			// back to the pool it came from. releaseMode carries any value set by inserts during
			// the sync.
			if (user_con != null) {
				server.connectionManager.releaseConnection(user_con, ctxCon, releaseMode);
				ctxCon = null;
			}
			server.connectionManager.releaseConnection("IGCBASE", igcCon, releaseMode);
			igcCon = null;
		}
		return res;
	}

	/**
	 * Reads rows of id, name and parent id from the first three columns of the source query,
	 * keeping the first row per id that has both an id and a name. It links these into trees and
	 * adds each root tree under the tenant's top-level group. A query failure is logged and stored
	 * as the result, but tree building still runs on whatever was read. A failing root in
	 * addDepartment overwrites the result with an error naming that root.
	 */
	private ActionResult loadDepartments(Connection igcConn, Connection ctxConn, UserSession session, boolean ignoreDupName, String dept_ref_id, String qry) throws SQLException {
		ActionResult res = new ActionResult();
		Map<String, DeptNode> uniqueDeptNode = new HashMap<String, DeptNode>();
		List<DeptNode> deptNodeList = new ArrayList<DeptNode>();
		try (PreparedStatement ps = ctxConn.prepareStatement(qry)) {
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int colCount = md.getColumnCount();
			// With fewer than three columns nothing is read, so the list stays empty and no
			// departments are added.
			if (colCount >= 3) {
				DeptNode dependNode = null;

				String deptId = null, deptName = null, pid = null;
				while (rs.next()) {
					deptId = rs.getString(1);
					deptName = rs.getString(2);
					pid = rs.getString(3);
					dependNode = new DeptNode(deptId, deptName, pid);
					if (dependNode.deptId != null && dependNode.deptName != null) {
						// Duplicate ids keep the first row. For example, rows (D1, Sales, null)
						// and (D1, Sales2, null) give one root node named Sales.
						if (!uniqueDeptNode.containsKey(dependNode.deptId)) {
							deptNodeList.add(dependNode);
							uniqueDeptNode.put(dependNode.deptId, dependNode);
						}
					}
				}

				rs.close();
				rs = null;
			}
		}
		catch (Exception e) {
			log.error("error on sync user service, update group content", e);
			res = errorResult(900, e.getMessage(), e);
		}

		// build tree
		List<DeptNode> deptNodeTree = new ArrayList<DeptNode>();
		DeptNode node = null;
		int len = deptNodeList.size();
		for (int i = 0; i < len; i++) {
			node = deptNodeList.get(i);
			// A null or empty parent id makes a root. A parent id that is not among the read ids
			// is logged, and that node with its subtree is never added. Parents are found through
			// the map, so a child listed before its parent still attaches.
			if (node.parentId == null || (node.parentId != null && node.parentId.isEmpty())) {
				deptNodeTree.add(node);
			} else {
				if (uniqueDeptNode.containsKey(node.parentId)) {
					DeptNode parentNode = uniqueDeptNode.get(node.parentId);
					parentNode.children.add(node);
				} else {
					log.error(">> dept have no parent information : {}", node.deptName);
				}
			}
		}

		node = null;
		len = deptNodeTree.size();

		if (len > 0) {
			String gid = null;
			// The tenant's group whose pid is null becomes the parent of every root department; if
			// no such group exists, nothing is added.
			String qry2 = "SELECT mts, gid, dname, active, pid, dept_id, node FROM igcdepts WHERE mts=? AND pid is null";
			try (PreparedStatement pstmt = igcConn.prepareStatement(qry2)) {
				pstmt.setString(1, session.getMtsCode());
				gid = null;

				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					gid = rs.getString("gid");
				}

				if (gid != null) {
					for (int i = 0; i < len; i++) {
						// addDepartment returns 0 on success and 900 when this node or any of its
						// descendants failed.
						if (addDepartment(igcConn, session, deptNodeTree.get(i), gid) != 0) {
							String errMsg = "failed to add department : " + deptNodeTree.get(i).deptName;
							res = errorResult(900, errMsg, new GenericException(errMsg));
						}
					}
				}
			}
			catch (SQLException e) {
				throw e;
			}
		}
		return res;
	}

	/**
	 * Adds one department, then its children depth first. An existing igcdepts row with the same
	 * dept_id under the given parent is reused; otherwise a create request goes to
	 * AuthorizationAdminService. Either way, that row's gid becomes the parent passed to the
	 * children. Returns 0 on success or 900 if any node failed, and a failed create returns before
	 * its children are visited.
	 */
	private int addDepartment(Connection igcConn, UserSession session, DeptNode node, String pid) {

		ActionResult res = null;
		int errCode = 0;
		String qry2 = null;
		qry2 = "SELECT mts, gid, dname, active, pid, dept_id, node FROM igcdepts";
		qry2 += " WHERE mts=? AND dept_id=?";
		qry2 += " AND pid=?";
		try (PreparedStatement pstmt = igcConn.prepareStatement(qry2)) {
			pstmt.setString(1, session.getMtsCode());
			pstmt.setString(2, node.deptId);
			pstmt.setString(3, pid);

			ResultSet rs = pstmt.executeQuery();
			String gid = null;
			if (rs.next()) {
				gid = rs.getString("gid");
			}

			rs.close();
			rs = null;

			if (gid == null) {
				AuthorizationAdminService uas = null;
				Map<String, String> requestInfo = null;
				// The params ask the admin service to create /usergroup/<name> under pid, carrying
				// the source dept id as groupid in both params and form data.
				ActionRequest acReq = new ActionRequest("", null);
				acReq.command = 28;
				uas = new AuthorizationAdminService(this.server, userSession, this.requestKey, acReq, this.scheduled, this.httpSession, this.flag);
				requestInfo = new HashMap<String, String>();
				requestInfo.put("address", "/usergroup/" + node.deptName);
				requestInfo.put("action", "create");
				requestInfo.put("pid", pid);
				requestInfo.put("groupid", node.deptId);

				acReq.params = requestInfo;

				Map<String, Object> fd = new HashMap<String, Object>();
				fd.put("pid", pid);
				fd.put("groupid", node.deptId);

				acReq.formData = fd;

				uas.setAccessContext(session, 1);
				res = uas.execute();

				if (res.error == null) {
					// The new group's uid is read from the result data map, so the children attach
					// under the group just created.
					gid = (String) ((Map<?, ?>) res.data).get("uid");
				} else {
					log.error("error on sync user service, add department : {}", res.error);
					errCode = 900;
					return errCode;
				}
			}

			// A failing child sets the error code, but its remaining siblings are still processed.
			int len = node.children.size();
			for (int i = 0; i < len; i++) {
				if (addDepartment(igcConn, session, node.children.get(i), gid) != 0) {
					errCode = 900;
				}
			}
		}
		catch (Exception e) {
			log.error("error on sync user service, add department", e);
			errCode = 900;
		}

		return errCode;
	}

	/**
	 * Loads the tenant's dept_id to gid map and, when updateExisting is set, the existing userid
	 * to iuid map. It then reads the source users and submits each one to updateUserList. Rows
	 * need userid, password, fullname, email and dept_id columns; any other columns are copied as
	 * custom attributes. A user is kept only with a non-empty userid and a dept_id that maps to a
	 * known group, and only the first row per userid counts.
	 */
	private ActionResult syncUsers(Connection igcConn, Connection ctxConn, UserSession session, SyncConfig cfg) throws PasswordSecurityException, Exception {
		ActionResult res = new ActionResult();
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		String qry = "SELECT mts, gid, dname, dept_id FROM igcdepts WHERE mts=? AND dept_id IS NOT NULL";
		Map<String, String> deptIdMap = new HashMap<String, String>();
		try {
			pstmt = igcConn.prepareStatement(qry);
			pstmt.setString(1, session.getMtsCode());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				deptIdMap.put(rs.getString("dept_id"), rs.getString("gid"));
			}
			rs.close();
			rs = null;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		}

		Map<String, String> userIdMap = new HashMap<String, String>();
		// admin is left out of the existing-user map and is rejected as a source userid, whatever
		// its case.
		Set<String> uidSet = new HashSet<String>(Arrays.asList(new String[] { "admin" }));
		if (cfg.userSync.updateExisting) {
			qry = "SELECT mts, iuid, userid FROM igcusers WHERE mts=?";
			try {
				pstmt = igcConn.prepareStatement(qry);
				pstmt.setString(1, session.getMtsCode());
				rs = pstmt.executeQuery();
				String id = null, userId = null;
				while (rs.next()) {
					id = rs.getString("iuid");
					userId = rs.getString("userid");
					if (!uidSet.contains(userId.toLowerCase())) {
						userIdMap.put(userId, id);
					}
				}
				rs.close();
				rs = null;
			}
			catch (SQLException e) {
				throw e;
			}
			finally {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			}
		}

		try {
			pstmt = ctxConn.prepareStatement(cfg.userSync.query);
			rs = pstmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();

			int colCount = md.getColumnCount();
			// The source query needs more than three columns; otherwise no user is read or
			// submitted.
			if (colCount > 3) {
				List<String> customMapCols = new ArrayList<String>();

				String colName = null;
				Set<String> reservedColName = new HashSet<String>(Arrays.asList(new String[] { "userid", "password", "fullname", "email", "dept_id" }));
				for (int i = 0; i < md.getColumnCount(); i++) {
					// Labels are lowercased, so custom attribute keys are lowercase. For example,
					// labels USERID and PHONE give one custom column named phone.
					colName = md.getColumnLabel(i + 1).toLowerCase();
					if (!reservedColName.contains(colName)) {
						customMapCols.add(colName);
					}
				}

				String fullName = null;
				String email = null;
				String userId = null;
				String password = null;
				String deptId = null;
				String errMsg = null;

				Set<String> ownerSet = new HashSet<String>();
				List<SyncUser> appendList = new ArrayList<SyncUser>();

				SyncUser sUser = null;
				while (rs.next()) {
					userId = rs.getString("userid");
					password = rs.getString("password");
					fullName = rs.getString("fullname");
					email = rs.getString("email");
					deptId = rs.getString("dept_id");

					sUser = new SyncUser();
					sUser.attributes = new HashMap<String, String>();

					// When updateExisting is off the map is empty, so no source user carries an
					// existing iuid.
					if (userIdMap.containsKey(userId)) {
						sUser.iuid = userIdMap.get(userId);
					}

					// Stopping at the first reserved id and throwing after the loop lets the
					// result set close first, and no user from this run is submitted.
					if (uidSet.contains(userId.toLowerCase())) {
						errMsg = userId + " is not allowed in sync lists";
						break;
					}

					sUser.userId = userId;
					sUser.name = fullName;
					sUser.email = email;
					sUser.duties = new ArrayList<DutyRecord>();
					sUser.groupId = deptIdMap.get(deptId);
					sUser.password = password;

					String customCol = null;
					String customVal = null;

					int len = customMapCols.size();
					for (int i = 0; i < len; i++) {
						customCol = customMapCols.get(i);
						customVal = rs.getString(customCol);
						sUser.attributes.put(customCol, customVal);
					}

					// A dept_id with no matching igcdepts row leaves groupId null, so the user is
					// skipped; a repeated userid keeps its first row.
					if (!sUser.userId.isEmpty() && sUser.groupId != null && !sUser.groupId.isEmpty()) {
						if (!ownerSet.contains(sUser.userId)) {
							appendList.add(sUser);
							ownerSet.add(sUser.userId);
						}
					}
				}
				rs.close();
				rs = null;

				if (errMsg != null) {
					throw new GenericException(errMsg);
				}
				
				if (!appendList.isEmpty()) {
					AuthorizationAdminService uas = null;
					Map<String, String> requestInfo = null;
					ActionRequest acReq = new ActionRequest("", null);
					// One admin service and one request object are reused for every user, with
					// params and payload replaced for each.
					acReq.command = requestContext.command;
					uas = new AuthorizationAdminService(server, userSession, requestKey, acReq, this.scheduled, httpSession, flag);
					
					int len = appendList.size();
					SyncUser info = null;
					for (int i = 0; i < len; i++) {
						info = appendList.get(i);
						// The hash comes from CommonUtil.saltedSha2 over the password and iuid,
						// and the plain password is cleared from the payload so only the hash is
						// sent.
						String pwd = info.password != null ? CommonUtil.saltedSha2(info.password, info.iuid) : null;
						requestInfo = new HashMap<String, String>();
						acReq.params = requestInfo;
						requestInfo.put("address", "/user/" + info.userId);
						requestInfo.put("updatemode", "change");
						
						// the password goes in as the stored hash
						info.passwordHash = pwd;
						info.password = null;
						
						acReq.payload = info;
						uas.requestContext = acReq;
						ActionResult userRes = uas.updateUserList(igcConn, requestInfo, false, null, session);
						// The first user that fails stops the loop with a GenericException naming
						// that user.
						if (userRes.error != null) {
							throw new GenericException(info.name + " failed to append on system : " + userRes.error);
						}
					}
					
					uas = null;
					requestInfo = null;
					info = null;
					
				}
			}
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		}
		
		return res;
	}

	/**
	 * Reads userid and role_name pairs from the source and makes sure a type C duty exists for
	 * each distinct role name. It then inserts igcuserduty links for each user known in igcusers
	 * that lacks them. Users missing from igcusers and role names without a duty are skipped. Each
	 * SQLException is wrapped in a GenericException.
	 */
	private ActionResult syncRoles(Connection igcConn, Connection ctxConn, UserSession session, SyncConfig cfg) throws GenericException {
		ActionResult res = new ActionResult();
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		Map<String, String> usrMap = new HashMap<String, String>();
		String qry = "SELECT mts, iuid, userid FROM igcusers WHERE mts=?";
		try {
			pstmt = igcConn.prepareStatement(qry);
			pstmt.setString(1, session.getMtsCode());
			rs = pstmt.executeQuery();
			String id = null;
			while (rs.next()) {
				id = rs.getString("iuid");
				usrMap.put(rs.getString("userid"), id);
			}
			rs.close();
			rs = null;
		}
		catch (SQLException e) {
			throw new GenericException(e);
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				pstmt = null;
			}
		}

		Set<String> roleSet = new HashSet<String>();
		List<String> roleList = new ArrayList<String>();
		Map<String, List<String>> userRoleMap = new HashMap<String, List<String>>();

		try {
			pstmt = ctxConn.prepareStatement(cfg.roleSync.query);
			rs = pstmt.executeQuery();
			String userId = null, roleName = null;

			List<String> roles = null;
			while (rs.next()) {
				userId = rs.getString("userid");
				roleName = rs.getString("role_name");
				// roleList keeps distinct role names in first-seen order. userRoleMap groups every
				// row's role under its userid, duplicates included.
				if (!roleSet.contains(roleName)) {
					roleSet.add(roleName);
					roleList.add(roleName);
				}

				roles = null;
				if (userRoleMap.containsKey(userId)) {
					roles = userRoleMap.get(userId);
				} else {
					roles = new ArrayList<String>();
					userRoleMap.put(userId, roles);
				}
				roles.add(roleName);
			}

			rs.close();
			rs = null;
		}
		catch (SQLException e) {
			throw new GenericException(e);
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				pstmt = null;
			}
		}

		int len = roleList.size();
		for (int i = 0; i < len; i++) {
			// This runs before the duty lookup so that duties created here already appear in
			// roleMap.
			ensureDuty(igcConn, roleList.get(i), null);
		}

		Map<String, String> roleMap = new HashMap<String, String>();
		qry = "SELECT sid, dname FROM igcduty WHERE dutytype=? AND mts=?";
		try {
			pstmt = igcConn.prepareStatement(qry);
			pstmt.setString(1, "C");
			pstmt.setString(2, session.getMtsCode());
			rs = pstmt.executeQuery();
			String sid = null;
			while (rs.next()) {
				sid = rs.getString("sid");
				roleMap.put(rs.getString("dname"), sid);
			}
			rs.close();
			rs = null;
		}
		catch (SQLException e) {
			throw new GenericException(e);
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				pstmt = null;
			}
		}
		
		PreparedStatement pstmt1 = null;
		// Existing links are queried per user, so a role already assigned is not inserted again.
		// sidSet also blocks duplicates within the same user's role list.
		qry = "SELECT iuid, sid FROM igcuserduty WHERE mts=? AND iuid=?";
		try {
			pstmt = igcConn.prepareStatement(qry);
			pstmt.setString(1, session.getMtsCode());

			String sql = "INSERT INTO igcuserduty(mts, iuid, sid) VALUES (?, ?, ?)";
			
			Set<String> sidSet = new HashSet<String>();

			try {
				pstmt1 = igcConn.prepareStatement(sql);
				pstmt1.setString(1, session.getMtsCode());

				Iterator<String> iter = userRoleMap.keySet().iterator();
				String userId = null;
				String uid = null;
				List<String> roleNames = null;
				String sid = null;
				int batchCount = 0;
				while (iter.hasNext()) {
					userId = iter.next();
					uid = usrMap.get(userId);
					if (uid != null) {
						pstmt.setString(2, uid);
						roleNames = userRoleMap.get(userId);

						sidSet.clear();
						rs = pstmt.executeQuery();
						while (rs.next()) {
							sidSet.add(rs.getString("sid"));
						}
						rs.close();
						rs = null;

						len = roleNames.size();
						for (int i = 0; i < len; i++) {
							sid = roleMap.get(roleNames.get(i));
							if (sid != null && !sidSet.contains(sid)) {
								sidSet.add(sid);
								pstmt1.setString(2, uid);
								pstmt1.setString(3, roleMap.get(roleNames.get(i)));
								pstmt1.addBatch();

								// The check runs after addBatch using the count from before this
								// row. The first flush therefore happens when the 101st row is
								// queued, and later flushes come every 100 rows.
								if (batchCount > 0 && batchCount % 100 == 0) {
									pstmt1.executeBatch();
									batchCount = 0;
								}

								batchCount++;
							}
						}
					}
				}

				// Any remaining rows are flushed here, and releaseMode becomes 2 only when
				// batchCount is positive at this point.
				if (batchCount > 0) {
					pstmt1.executeBatch();
					this.releaseMode = 2;
				}
			}
			catch (SQLException e) {
				throw e;
			}
			finally {
				if (pstmt1 != null) {
					pstmt1.close();
					pstmt1 = null;
				}
			}
		}
		catch (SQLException e) {
			throw new GenericException(e);
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				pstmt = null;
			}
		}

		return res;
	}

	/**
	 * Ensures the existence of a security duty by its name (dname).
	 * 
	 * @return - Whether the specified duty has been created or not.
	 * @param dname
	 * @throws GenericException
	 */
	private boolean ensureDuty(Connection igcConn, String dname, String desc) throws GenericException {
		log.info("creating auth information");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Uses the handler's own session, not one passed by the caller.
		UserSession session = userSession;

		boolean dutyCreated = true;
		// A matching name, type C and tenant means the duty exists, so nothing is inserted and
		// false is returned.
		String qry = "SELECT sid FROM igcduty WHERE dname=? AND dutytype=? AND mts=?";
		try {
			pstmt = igcConn.prepareStatement(qry);
			pstmt.setString(1, dname);
			pstmt.setString(2, "C");
			pstmt.setString(3, session.getMtsCode());

			rs = pstmt.executeQuery();
			if (rs.next()) {
				dutyCreated = false;
			}
			rs.close();
			rs = null;
		}
		catch (SQLException e) {
			throw new GenericException(e);
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				pstmt = null;
			}
		}

		if (dutyCreated) {
			String sql = "INSERT INTO igcduty (sid, dname, pstatus, dutytype, mdate, description, node, mts) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
			String sid = null;

			try {
				pstmt = igcConn.prepareStatement(sql);
				// The new duty gets a fresh uuid as sid, pstatus 1, the current milliseconds as
				// mdate and a null node.
				sid = CommonUtil.newUuidText();
				pstmt.setString(1, sid);
				pstmt.setString(2, dname);
				pstmt.setInt(3, 1);
				pstmt.setString(4, "C");
				pstmt.setLong(5, CommonUtil.currentMillis());
				pstmt.setString(6, desc);
				pstmt.setString(7, null);
				pstmt.setString(8, session.getMtsCode());
				pstmt.executeUpdate();
			}
			catch (SQLException e) {
				throw new GenericException(e);
			}
			finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						throw new GenericException(e);
					}
					pstmt = null;
				}
			}
			
			// releaseMode is set to 2 only when a duty was inserted.
			this.releaseMode = 2;
		}

		return dutyCreated;
	}

	/**
	 * Holds one source department and its children. The children list starts empty, so nodes can
	 * be attached in any order after all rows are read.
	 */
	public class DeptNode {
		public String deptId = null;
		public String deptName = null;
		public String parentId = null;
		public List<DeptNode> children = null;

		public DeptNode(String id, String name, String pid) {
			deptId = id;
			deptName = name;
			parentId = pid;
			children = new ArrayList<DeptNode>();
		}
	}
}
