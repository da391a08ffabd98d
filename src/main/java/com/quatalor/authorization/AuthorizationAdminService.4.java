package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.exceptions.PasswordSecurityException;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionResult;
import com.quatalor.model.Privilege;
import com.quatalor.model.SyncUser;
import com.quatalor.utility.CommonUtils;
import com.quatalor.utility.ErrorResponses;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationAdminService extends BaseService {

	private static final Logger log = LoggerFactory.getLogger(AuthorizationAdminService.class);
	
	private ActionResult updateTenant(Connection connection, String actionName) throws GenericException {
		log.info("update tenant");
		ActionResult result = new ActionResult();
		if (requestParams.paramMap != null) {
			String mts = (String) requestParams.paramMap.get("mts");
			String a1 = (String) requestParams.paramMap.get("a1");
			String a2 = (String) requestParams.paramMap.get("a2");
			String qualification = (String) requestParams.paramMap.get("mts");
			String sql = "SELECT mtu, mtname FROM igcmts WHERE mtu=?";
			boolean exists = false;
			String mtname= null;
			String newMtname= null;

			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				pstmt.setString(1, mts);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					exists = true;
					mtname = rs.getString("mtname");
				}
				rs.close();
			} catch (SQLException e) {
				throw new GenericException(e);
			}
			
			newMtname = ((String) requestParams.paramMap.get("name")).toLowerCase();
			
			if (exists && actionName.equals("rename")) {
				if (mtname != null && mtname.equalsIgnoreCase("ROOT")) {
					newMtname = "ROOT";
				}
				
				sql = "SELECT mtu, mtname FROM igcmts WHERE mtname=? AND mtu <> ?";
				boolean ajax_blisterDuty = false;
				try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
					pstmt.setString(1, newMtname);
					pstmt.setString(2, qualification);
					ResultSet rs = pstmt.executeQuery();
					if (rs.next()) {
						ajax_blisterDuty = true;
					}
					rs.close();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				if (ajax_blisterDuty) {
					// MT name is not available.
					throw new GenericException(String.format("Tenant name %s is not available.", requestParams.paramMap.get("name")));
				}
			}

			if (exists) {
				sql = null;
				List<Object> params = new ArrayList<Object>();
				if (actionName.equals("activate")) {
					sql = "UPDATE igcmts SET pstatus=?, mdate=? WHERE mtu=?";
					params.add("1");
					params.add(CommonUtils.currentTimeMillis());
					params.add(mts);
				} else if (actionName.equals("delete")) {
					sql = "UPDATE igcmts SET pstatus=?, mdate=? WHERE mtu=?";
					params.add("0");
					params.add(CommonUtils.currentTimeMillis());
					params.add(mts);
				} else if (actionName.equals("erase")) {
					sql = "UPDATE igcmts SET pstatus=?, mdate=? WHERE mtu=?";
					params.add("2");
					params.add(CommonUtils.currentTimeMillis());
					params.add(mts);
				} else if (actionName.equals("rename")) {
					if (newMtname == null || newMtname.isEmpty() || !isValidName(newMtname)) {
						throw new GenericException("TENANT_NAME_NOT_ALLOWED");
					}
					log.debug("Tenant name changes : {} -> {}", mtname, newMtname);
					sql = "UPDATE igcmts SET mtname=?, mdate=?, a1=?, a2=? WHERE mtu=?";
					params.add(newMtname);
					params.add(CommonUtils.currentTimeMillis());
					params.add(a1);
					params.add(a2);
					params.add(mts);
				}
				
				try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
					SqlUtil.bindParameters(pstmt, params, 0);
					pstmt.executeUpdate();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				status = 2;
				
				// post processor onTenantDropped
				if (actionName.equals("erase")) {
					runPostProcessor(connection, "onTenantDropped", qualification, mtname);
				}
				
			}
		}
		return result;
	}

	// rejected only when the name is neither alphanumeric nor starts with a letter
	private static boolean isValidName(String text) {
		boolean isValid = true;
		if (text == null || text.isEmpty()) {
			isValid = false;
		} else {
			if (!StringUtils.isAlphanumeric(text) && !StringUtils.isAlpha(text.substring(0, 1))) {
				isValid = false;
			}
		}
		return isValid;
	}

	private ActionResult addGroup(Connection connection, String dname, String pid, String deptId, String description, UserSession session, String ssomod) throws GenericException {
		log.info("adding new group");
		ActionResult result = new ActionResult();
		String uid = CommonUtils.newUid();
		String sql = null;
		boolean foundDup = false;
		List<Object> params = new ArrayList<Object>();
				
		if (pid != null) {
			sql = "SELECT gid FROM igcdepts WHERE dname=? AND pid=? AND mts=?";
			params.add(dname);
			params.add(pid);
			params.add(tenantContext.getTenantId());
		} else {
			sql = "SELECT gid FROM igcdepts WHERE dname=? AND pid is null AND mts=?";
			params.add(dname);
			params.add(tenantContext.getTenantId());
		}
		
		try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
			SqlUtil.bindParameters(pstmt, params, 0);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				foundDup = true;
			}
			rs.close();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		
		if (foundDup) {
			throw new GenericException("AMPERR_259");
		}
		
		if (!foundDup) {
			String node = "";
			if (pid != null) {
				sql = "SELECT node FROM igcdepts WHERE gid=? AND mts=?";
				try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
					pstmt.setString(1, pid);
					pstmt.setString(2, tenantContext.getTenantId());
					ResultSet rs = pstmt.executeQuery();
					if (rs.next()) {
						node = rs.getString(1);
					}
					rs.close();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				node += "@" + uid;
			} else {
				node = "NODE@" + uid;
			}
			
			sql = "INSERT INTO igcdepts (gid, dname, active, mdate, pid, node, description, dtype, mts, dept_id, ssomod) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				pstmt.setString(1, uid);
				pstmt.setString(2, dname);
				pstmt.setInt(3, 1);
				pstmt.setLong(4, CommonUtils.currentTimeMillis());
				pstmt.setString(5, pid);
				pstmt.setString(6, node);
				pstmt.setString(7, description);
				pstmt.setString(8, "C");
				pstmt.setString(9, tenantContext.getTenantId());
				pstmt.setString(10, deptId);
				pstmt.setString(11, ssomod);
				pstmt.executeUpdate();
			} catch (SQLException e) {
				throw new GenericException(e);
			}
			status = 2;
			
			Map<String, String> addInfo = new HashMap<String, String>();
			addInfo.put("uid", uid);
			result.success = true;
			result.data = (Object) addInfo;
		}
		
		return result;
	}

	private ActionResult updatePassword(Connection connection, UserSession session, Map<String, String> params, PrivateKey privateKey) throws GenericException, PasswordSecurityException {
		log.info("update password");
		SyncUser userSync = new SyncUser();
		ActionResult result = new ActionResult();
		if (isUserRegistered(connection, session.loginId, userSync, false, true)) {
			String sql = "SELECT upasswd FROM igcusers WHERE iuid=? AND mts=?";
			String dbOldPasswd = null;
			String encOldPassword = params.get("oldpassword");
			
			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				if (privateKey != null) {
					encOldPassword = CommonUtils.decrypt(privateKey, encOldPassword);
				}
				pstmt.setString(1, session.iuid);
				pstmt.setString(2, tenantContext.getTenantId());
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					dbOldPasswd = rs.getString("upasswd").toUpperCase();
				} else {
					result = buildResult(900, "User not found", null);
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				throw new GenericException(e);
			}
			
			if (result.error == null) {			
				String varc = null;
				if (dbOldPasswd.startsWith("{SHA2}")) {
					varc = CommonUtils.hashPassword(encOldPassword, session.iuid);
				} else {
					varc = CommonUtils.digest(encOldPassword);
					varc = CommonUtils.toHex(varc);
					if (dbOldPasswd.indexOf(":") > -1) {
						String x = session.iuid.substring(0, session.iuid.indexOf("-"));
						String y = session.iuid.substring(session.iuid.indexOf("-") + 1);
						x = CommonUtils.digest(x);
						x = CommonUtils.toHex(x).toUpperCase().substring(0, 10);
						y = CommonUtils.digest(y);
						y = CommonUtils.toHex(y).toUpperCase().substring(0, 10);
						varc = x + ":" + varc + ":" + y;
					}
				}
				if (!dbOldPasswd.equals(varc)) {
					result = buildResult(900, "Old password is not same with your password", null);
				}
			}
			
			if (result.error == null) {
				String j = params.get("password");
				if (privateKey != null) {
					j = CommonUtils.decrypt(privateKey, j);
				}
				if (!UserSession.validatePassword(AppConfig.settings.getValue("security", "password_rule"), j)) {
					throw new GenericException("AMPERR_143");
				}
				j = CommonUtils.hashPassword(j, session.iuid);
				sql = "UPDATE igcusers SET upasswd=? WHERE iuid=? AND mts=?";
				try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
					pstmt.setString(1, j);
					pstmt.setString(2, session.iuid);
					pstmt.setString(3, tenantContext.getTenantId());
					pstmt.executeUpdate();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				status = 2;
			}
		} else {
			result = buildResult(900, "User not found in service module!", null);
		}
		return result;
	}
	
	private ActionResult resetPassword(Connection connection, UserSession session, Map<String, String> params) throws GenericException {
		log.info("reset password");
		int errorCode = -1;
		ActionResult result = new ActionResult();
		String sid = params.get("sid");
		String sql = "SELECT uname, email, gid FROM igcusers WHERE sid=? AND mts=?";
		try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
			pstmt.setString(1, sid);
			pstmt.setString(2, tenantContext.getTenantId());
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				String mailTo = rs.getString(2);
				if (mailTo != null && !mailTo.isEmpty() && CommonUtils.isValidEmail(mailTo)) {
					rs.getString("gid");
					long[] keys = MetadataObject.toLongPair(CommonUtils.newUid());
					String newPassword = MetadataObject.encode(keys[0], keys[1]);
					Map<String, String> mapping = new HashMap<String, String>();
					mapping.put("PASSWORD", newPassword);
					if (tenantContext.isFeatureEnabled(connection, this, "ig_mx_prs")) {
						sendMail(connection, tenantContext, "reset_password", mailTo, mapping);
					} else {
						log.info("sendmail notification skipped for user feature control");
					}
				} else {
					result = buildResult(900, "User email is not valid!", null);
				}
			} else {
				result = buildResult(900, "Not valid user!", null);
			}
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		if (errorCode > -1) {
			result = buildResult(errorCode, null, null);
		}
		return result;
	}

	private ActionResult getPrivilege(Connection connection, String gid, boolean getCutdown) throws GenericException {
		log.info("getting privilege contents");
		ActionResult result = new ActionResult();
		String sql = "SELECT privilege, lacc, cacc FROM igcdepts WHERE gid=? AND mts=?";
		try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
			pstmt.setString(1, gid);
			pstmt.setString(2, tenantContext.getTenantId());
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				String payload = rs.getString("privilege") == null ? "" : rs.getString("privilege");
				Privilege privilege = new Privilege();
				result.data = (Object) privilege;
				privilege.content = payload;
				privilege.gid = gid;
				privilege.lacc = rs.getInt("lacc");
				privilege.cacc = rs.getInt("cacc");
			}
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		return result;
	}

	public ActionResult updateUserList(Connection connection, Map<String, String> payload, boolean fromSync, PrivateKey privateKey, UserSession session) throws PasswordSecurityException, Exception {
		log.info("update user list");
		String resource = payload.get("address");
		String iuid = resource.substring(resource.lastIndexOf('/') + 1);
		boolean existingUser = false;
		ActionResult result = new ActionResult();
		if ("delete".equals(payload.get("updatemode"))) {
			if (!session.hasDuty()) {
				log.error("error cannot delete user (no admin roles)");
				return null;
			}
			SyncUser syncUser = (SyncUser) requestParams.payload;
			SyncUser storedUser = loadUserDetail(connection, syncUser.iuid, session.getTenantId(), (String) null, (UserSession) null);
			if (storedUser == null) {
				log.error("error cannot delete user (not found!)");
				return null;
			}
			if (storedUser.iuid.equals(session.iuid)) {
				log.error("error cannot delete self user");
				return null;
			}
			if (deleteUser(connection, syncUser) == null) {
				return null;
			}
		} else {
			SyncUser syncUser = (SyncUser) requestParams.payload;
			if (syncUser.iuid == null || (syncUser.iuid != null && syncUser.iuid.isEmpty())) {
				if (isUserRegistered(connection, iuid, syncUser, false, true)) {
					result = buildResult(305, null, null);
					return result;
				}
			} else {
				existingUser = true;
				if (syncUser.password != null && !syncUser.password.isEmpty()) {
					if (!isUserRegistered(connection, iuid, syncUser, false, false)) {
						return null;
					}
				} else {
					if (!isUserRegistered(connection, iuid, syncUser, true, false)) {
						return null;
					}
				}
			}
			if (syncUser.iuid != null) {
				AuthorizationAdminService.clearFeatureCache();
			}
			if (existingUser) {
				result = updateUser(connection, syncUser, fromSync, privateKey, session);
			} else {
				boolean ajax_blisterDutyDuty = true;

				// check edition info
				String edition = AppConfig.properties.getProperty("EDITION_INFO");
				int limit = Integer.parseInt(AppConfig.properties.getProperty("CLIENT-USER-LIMIT"));
				if (edition.equals("L1") || edition.equals("L2") || limit > 0) {
					int countUser = countUsers(connection);
					if (limit > 0 && countUser > limit) {
						String msg_O = "Only allowed to create " + limit + " user";
						result = ErrorResponses.create(800, errorSource, msg_O, errorContext, null);
						ajax_blisterDutyDuty = false;
					} else if (countUser > 5 && (edition.equals("L1") || edition.equals("L2"))) {
						String msg_O = "Only allowed to create 5 user";
						result = ErrorResponses.create(800, errorSource, msg_O, errorContext, null);
						ajax_blisterDutyDuty = false;
					}
				}
				if (ajax_blisterDutyDuty) {
					if (!fromSync) {
						syncUser.active = 1;
					}
					result = createUser(connection, syncUser, fromSync, privateKey, session);
				}
			}
		}
		return result;
	}

}
