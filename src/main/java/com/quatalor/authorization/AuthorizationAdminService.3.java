package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.PostProcessResult;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.ParameterHolder;
import com.quatalor.model.ReportStyle;
import com.quatalor.utility.Utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root-admin operations on the group hierarchy and on tenants: permanent group deletion, group
 * update, group removal and activation, and tenant creation.
 */
public class AuthorizationAdminService extends AuthorizationBase {

	private static final Logger log = LoggerFactory.getLogger(AuthorizationAdminService.class);

	private ActionResult deleteGroupPermanently(Connection con) throws GenericException {
		log.info("permanant group deletion");
		ActionResult result = new ActionResult();
		String gid = RequestParams.params.get("gid");
		if (gid == null || gid != null && gid.isEmpty())
			throw new GenericException("AMPERR_256");

		String node = "", dname = "", dtype = "";
		String query = "SELECT node, dname, pid, dtype FROM igcdepts WHERE gid=? AND mts=?";
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, gid);
			stmt.setString(2, TenantContext.getMtsCode());
			var rs1 = stmt.executeQuery();
			if (rs1.next()) {
				node = rs1.getString("node");
				dname = rs1.getString("dname");
				rs1.getString("pid");
				dtype = rs1.getString("dtype");
				if (dtype == null)
					dtype = "";
			}
			rs1.close();
			rs1 = null;
		} catch (SQLException e) {
			throw new GenericException(e);
		}

		if (dtype.equals("A")) {
			result = errorResult(900, dname + " could not be removed", null);
			return result;
		}

		query = "SELECT userid, uname FROM igcusers WHERE mts=? AND node LIKE ?";
		boolean haveSubUsers = false;
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, TenantContext.getMtsCode());
			stmt.setString(2, node + "%");
			var rs1 = stmt.executeQuery();
			if (rs1.next()) {
				String erglr = "erase failed for have sub users";
				log.error(erglr);
				result = errorResult(305, "", null);
				haveSubUsers = true;
			}
			rs1.close();
			rs1 = null;
		} catch (SQLException e) {
			throw new GenericException(e);
		}

		if (!haveSubUsers) {
			query = "SELECT gid, dname, pid, dtype FROM igcdepts WHERE mts=? AND node LIKE ?";
			List<String> gids = new ArrayList<>();
			try (var stmt = con.prepareStatement(query)) {
				stmt.setString(1, TenantContext.getMtsCode());
				stmt.setString(2, node + "%");
				var rs2 = stmt.executeQuery();
				while (rs2.next()) {
					String gid1 = rs2.getString("gid");
					rs2.getString("pid");
					var dtype1 = rs2.getString("dtype");
					var dname1 = rs2.getString("dname");
					if (dtype1 != null && dtype1.equals("A")) {
						log.error(">> Error : {} remove attemption", dname1);
						continue;
					}
					gids.add(gid1);
				}
				rs2.close();
				rs2 = null;
			} catch (SQLException e) {
				throw new GenericException(e);
			}

			if (gids != null && !gids.isEmpty()) {
				List<String> task = gids;
				var size = task.size();
				for (int i = 0; i < size; i++) {
					String tmp = task.get(i);
					log.info("delete deps {}", tmp);
					query = "DELETE FROM igcdepts WHERE gid=? AND mts=?";
					try (var pstmt = con.prepareStatement(query)) {
						pstmt.setString(1, tmp);
						pstmt.setString(2, TenantContext.getMtsCode());
						pstmt.executeUpdate();
					} catch (SQLException e) {
						throw new GenericException(e);
					}
					refreshFlag = 2;

					log.info("delete duty {}", tmp);
					query = "DELETE FROM igcduty WHERE sid=? AND dutytype=? AND mts=?";
					try (var pstmt = con.prepareStatement(query)) {
						pstmt.setString(1, tmp);
						pstmt.setString(2, "G");
						pstmt.setString(3, TenantContext.getMtsCode());
						pstmt.executeUpdate();
					} catch (SQLException e) {
						throw new GenericException(e);
					}
					refreshFlag = 2;

					log.info("delete group folder contents {}", tmp);
					query = "DELETE FROM igcms WHERE iuid=? AND mts=?";
					try (var pstmt = con.prepareStatement(query)) {
						pstmt.setString(1, tmp);
						pstmt.setString(2, TenantContext.getMtsCode());
						pstmt.executeUpdate();
					} catch (SQLException e) {
						throw new GenericException(e);
					}
					refreshFlag = 2;

					log.info("delete object auth {}", tmp);
					query = "DELETE FROM igcobjectauth WHERE sid=? AND mts=?";
					try (var pstmt = con.prepareStatement(query)) {
						pstmt.setString(1, tmp);
						pstmt.setString(2, TenantContext.getMtsCode());
						pstmt.executeUpdate();
					} catch (SQLException e) {
						throw new GenericException(e);
					}
					refreshFlag = 2;
				}
			}
		}
		return result;
	}

	private ActionResult updateGroupInfo(Connection con, String gid, String fname, String det, String doid) throws GenericException {
		log.info("update group information");
		ActionResult result = new ActionResult();
		String node = "";
		String query = "SELECT node, dname, pid, dtype FROM igcdepts WHERE gid=? AND mts=?";
		boolean isDone = false;
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, gid);
			stmt.setString(2, TenantContext.getMtsCode());
			var rs1 = stmt.executeQuery();
			if (rs1.next()) {
				node = rs1.getString("node");
				String dname = rs1.getString("dname");
				var dtype = rs1.getString("dtype");
				if (dtype != null && dtype.equals("A")) {
					result = errorResult(900, dname + " name change is not allowed", null);
					isDone = true;
				}
			}
			rs1.close();
			rs1 = null;
		} catch (SQLException e) {
			throw new GenericException(e);
		}

		if (!isDone) {
			String parentPrefix = node.substring(0, node.lastIndexOf("@"));
			// siblings share the parent prefix and the same depth
			query = "SELECT node, dname FROM igcdepts WHERE mts=? AND node LIKE ? AND gid != ?";
			try (var stmt = con.prepareStatement(query)) {
				stmt.setString(1, TenantContext.getMtsCode());
				stmt.setString(2, parentPrefix + "@" + "%");
				stmt.setString(3, gid);
				var rs = stmt.executeQuery();
				while (rs.next()) {
					var node1 = rs.getString("node");
					var dname1 = rs.getString("dname");
					if (node1.lastIndexOf("@") == node.lastIndexOf("@") && dname1.equals(fname)) {
						result = errorResult(900, "Group name already exists", null);
						isDone = true;
						break;
					}
				}
				if (rs != null)
					rs.close();
				rs = null;
			} catch (SQLException e) {
				throw new GenericException(e);
			}

			if (!isDone) {
				query = "UPDATE igcdepts SET dname=?, description=?, dept_id=? WHERE gid=? AND mts=?";
				try (PreparedStatement stmt = con.prepareStatement(query)) {
					stmt.setString(1, fname);
					stmt.setString(2, det);
					stmt.setString(3, doid);
					stmt.setString(4, gid);
					stmt.setString(5, TenantContext.getMtsCode());
					stmt.executeUpdate();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				refreshFlag = 2;
			}
		}
		return result;
	}

	private ActionResult removeGroup(Connection con) throws GenericException {
		log.info("remove group");
		ActionResult result = new ActionResult();
		String gid = RequestParams.params.get("gid");
		if (gid == null || gid != null && gid.isEmpty())
			return result;

		String node = "", dname = "";
		String query = "SELECT node, dname, dtype FROM igcdepts WHERE gid=? AND mts=?";
		String dtype = "";
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, gid);
			stmt.setString(2, TenantContext.getMtsCode());
			var rs1 = stmt.executeQuery();
			if (rs1.next()) {
				node = rs1.getString("node");
				dname = rs1.getString("dname");
				dtype = rs1.getString("dtype");
			}
			rs1.close();
			rs1 = null;
		} catch (SQLException e) {
			throw new GenericException(e);
		}

		if (dtype != null && dtype.equals("A")) {
			result = errorResult(900, dname + " remove is not allowed", null);
			return result;
		}

		query = "UPDATE igcdepts SET active=2 WHERE node LIKE ? AND mts=?";
		try (PreparedStatement stmt = con.prepareStatement(query)) {
			stmt.setString(1, node + "%");
			stmt.setString(2, TenantContext.getMtsCode());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		refreshFlag = 2;

		query = "UPDATE igcusers SET active=2 WHERE node LIKE ? AND mts=?";
		try (PreparedStatement stmt = con.prepareStatement(query)) {
			stmt.setString(1, node + "%");
			stmt.setString(2, TenantContext.getMtsCode());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		refreshFlag = 2;

		return result;
	}

	private ActionResult activateGroup(Connection con) throws GenericException {
		log.info("activate groups");
		ActionResult result = null;
		String gid = RequestParams.params.get("gid");
		if (gid == null)
			throw new GenericException("AMPERR_257");
		String node = "";

		String query = "SELECT node FROM igcdepts WHERE gid=? AND mts=?";
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, gid);
			stmt.setString(2, TenantContext.getMtsCode());
			var rs1 = stmt.executeQuery();
			if (rs1.next())
				node = rs1.getString(1);
			rs1.close();
			rs1 = null;
		} catch (SQLException e) {
			throw new GenericException(e);
		}

		query = "UPDATE igcdepts SET active=1 WHERE node LIKE ? AND mts=?";
		try (PreparedStatement stmt = con.prepareStatement(query)) {
			stmt.setString(1, node + "%");
			stmt.setString(2, TenantContext.getMtsCode());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}

		query = "UPDATE igcusers SET active=1 WHERE node LIKE ? AND mts=?";
		try (PreparedStatement stmt = con.prepareStatement(query)) {
			stmt.setString(1, node + "%");
			stmt.setString(2, TenantContext.getMtsCode());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		refreshFlag = 2;
		result = new ActionResult();
		return result;
	}

	public ActionResult createTenant(Connection con, Map<String, String> map, UserSession ak) throws GenericException {
		log.info("create tenant");
		ActionResult result = new ActionResult();
		String tid = Utils.generateId();
		var isDuplicate = false;
		String name = map.get("name");

		String query = "SELECT mtu FROM igcmts WHERE mtname=?";
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, name);
			var rst = stmt.executeQuery();
			if (rst.next())
				isDuplicate = true;
			rst.close();
			rst = null;
		} catch (SQLException e) {
			throw new GenericException(e);
		}

		if (isDuplicate)
			throw new GenericException("AMPERR_258");

		query = "INSERT INTO igcmts (mtu, mtname, mdate, pstatus, a1, a2) VALUES (?, ?, ?, ?, ?, ?)";
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, tid);
			stmt.setString(2, name);
			stmt.setLong(3, Utils.currentTime());
			stmt.setString(4, "1");
			stmt.setString(5, map.get("a1"));
			stmt.setString(6, map.get("a2"));
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		refreshFlag = 2;

		String sampleTenantId = "0122483f-0155fb4d";
		String oid;
		String uid = null;

		oid = Utils.generateId();
		uid = oid;

		ReportStyle style = null;
		ActionResult r1 = AuthorizationBase.loadRecord(con, AppConfig, "ReportStyle", ak.getMtsCode());
		style = (ReportStyle) r1.data;

		ParameterHolder sysConfig = null;
		if (findConfigRecord(con, ak.getMtsCode(), "systemconfig", 104) == null) {
			String dsname = "systemconfig";

			sysConfig = (ParameterHolder) loadParameterHolder(con, ak.getMtsCode(), "/SYS_Config/" + dsname, true, false);
			sysConfig.configKey = Utils.generateId();
			sysConfig.configValue = Utils.generateId();
			sysConfig.ownerKey = ak.getMtsCode();

			sysConfig.setScope(1, ak.getMtsCode());
			if (ak != null) {
				saveRecord(con, ak, sysConfig.configKey, sysConfig.configKey, 104, dsname, null, sysConfig,
						null, 7, true, ak.internalId, ak.internalId, false, 0);
				findConfigRecord(con, ak.getMtsCode(), "systemconfig", 102);
			}
		}
		TenantContext.activeMts = tid; // enter tenant

		/*** [Step-1] create the connections record ***/
		ConnectionSettings cs = new ConnectionSettings();
		saveRecord(con, ak, uid, uid, 1, "Connections", "", cs, "", 2, true, TenantContext.internalId,
				TenantContext.internalId, false, 0);

		/*** [Step-2] clone template tenant ***/
		if (sampleTenantId != null)
			applyTenantDefaults(con, ak, uid, sampleTenantId, true, true);

		/*** [Step-3] creating root group ***/
		Utils.generateId();
		addRootGroup(con, "RootGroup", null, "", "", TenantContext, null);

		/*** [Step-4] storing report style and system configuration ***/
		storeReportStyle(con, "ReportStyle", style);
		storeSystemConfig(con, "systemconfig", sysConfig);

		/*** [Step-5] leave the tenant ***/
		TenantContext.activeMts = null;

		runPostProcessor(con, "onTenantCreated", tid, name);
		final Map<String, String> data = new HashMap<>();
		data.put("mtu", tid);
		data.put("mtname", name);
		result.data = data;
		return result;
	}

	private PostProcessResult runPostProcessor(Connection con, String hookName, String tid, String name) throws GenericException {
		PostProcessResult result = null;
		String postProc = AppConfig.properties.getValue("tenant_post_proc", "post_class");
		if (postProc != null && !postProc.isEmpty()) {
			ModuleInvoker loader = new ModuleInvoker();
			Object[] args = new Object[4];
			args[0] = con;
			args[1] = this;
			args[2] = new String(tid);
			args[3] = new String(name);
			result = loader.invoke(con, null, TenantContext, AppConfig, postProc, hookName, args, null);
		}
		return result;
	}

}
