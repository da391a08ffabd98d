package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.exceptions.PasswordSecurityException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.GroupDetail;
import com.quatalor.model.SyncUser;
import com.quatalor.utility.CommonUtil;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationAdminService  extends ServiceBase {

	private static final Logger log = LoggerFactory.getLogger(AuthorizationAdminService.class);
	
	private UserSession session;
	private static List<String> extraColumns2 = null;

	private ActionResult users(Connection c, SyncUser user, boolean loginAfterCreate, PrivateKey privateKey, UserSession us) throws PasswordSecurityException, Exception {
		String pid;
		String sql;
		ActionResult wr;
		Map<String, String> mailParams;
		log.info("adding user information");
		wr = new ActionResult();
		String email = null;
		String uid = null;
		String encPass = null;
		String plainPassword = null;
		boolean createMode = false;
		int rowCount = 0;
		String tmpUid = "";
		if ((user.id == null) || (user.id.isEmpty())) {
			createMode = true;
			uid = CommonUtil.newUuidText();
			sql = "SELECT 1 FROM igcusers WHERE userid=?";
			try (PreparedStatement s = c.prepareStatement(sql)) {
				s.setString(1, user.userId);
				ResultSet r = s.executeQuery();
				if (r.next()) {
					createMode = false;
				}
				r.close();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			if (!createMode)
				throw new GenericException("AMPERR_260");
		} else {
			uid = user.id;
		}
		final String pr = AppConfig.settings.getValue("security", "password_rule");
		if ((user.password != null) && (!user.password.isEmpty())) {
			encPass = user.password;
			String tmpPass = encPass;
			if (privateKey != null) {
				tmpPass = CommonUtil.decryptRsa(privateKey, encPass);
			}
			if (UserSession.validatePassword(pr, tmpPass) == false) {
				throw new GenericException("AMPERR_143");
			}
			encPass = CommonUtil.saltedSha2(tmpPass, uid);
			plainPassword = tmpPass;
		} else {
			encPass = user.passwordHash;
		}
		String groupId = user.groupId;
		int allowedUser = 0;
		String emailValue = "";
		sql = "SELECT node, cacc FROM igcdepts WHERE gid=? AND mts=?";
		try (PreparedStatement s = c.prepareStatement(sql)) {
			s.setString(1, groupId);
			s.setString(2, userContext.getMts());
			ResultSet r = s.executeQuery();
			if (r.next()) {
				emailValue = r.getString("node");
				allowedUser = r.getInt("CACC");
			}
			r.close();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		if ((allowedUser > 0) && (createMode == true)) {
			sql = "SELECT COUNT(userid) FROM igcusers WHERE gid=? AND mts=?";
			int rowCount1 = 0;
			try (PreparedStatement s = c.prepareStatement(sql)) {
				s.setString(1, groupId);
				s.setString(2, userContext.getMts());
				ResultSet r = s.executeQuery();
				if (r.next()) {
					rowCount1 = r.getInt(1);
				}
				r.close();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			if (rowCount1 >= allowedUser) {
				throw new GenericException("AMPERR_261");
			}
		}
		final int mUserLimit = CommonUtil.parseIntOrMinusOne(AppConfig.properties.getProperty("CLIENT-USER-LIMIT"));
		if (mUserLimit > 0) {
			sql = "SELECT count(1) - 1 AS cnt FROM igcusers";
			int userCount = 0;
			try (PreparedStatement s = c.prepareStatement(sql)) {
				ResultSet r = s.executeQuery();
				if (r.next()) {
					userCount = r.getInt("cnt");
				}
				r.close();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			if (userCount > mUserLimit) {
				throw new GenericException("AMPERR_262");
			}
		}
		if ((user.pid != null) && (!user.pid.isEmpty())) {
			pid = user.pid;
		} else {
			pid = uid;
		}
		if (!CommonUtil.isValidEmail(user.email)) {
			throw new GenericException("AMPERR_263");
		}
		if (user.userId.equalsIgnoreCase("ADMIN") && (user.ssoMod != null) && (!user.ssoMod.isEmpty())) {
			throw new GenericException("AMPERR_264");
		}
		sql = "INSERT INTO igcusers (iuid, active, userid, pid, uname, "
				+ "upasswd, mdate, email, gid, node, mts, a1, ssomod, description)  "
				+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
		groupId = user.groupId;
		try (PreparedStatement s = c.prepareStatement(sql)) {
			int active = user.active;
			if (active == -1) {
				active = 1;
			}
			s.setString(1, uid);
			s.setInt(2, active);
			s.setString(3, user.userId);
			s.setString(4, pid);
			s.setString(5, user.name);
			s.setString(6, encPass);
			s.setLong(7, CommonUtil.currentMillis());
			s.setString(8, user.email);
			s.setString(9, groupId);
			s.setString(10, emailValue + "@" + uid);
			s.setString(11, userContext.getMts());
			s.setString(12, user.a1);
			s.setString(13, user.ssoMod);
			s.setString(14, user.description);
			s.executeUpdate();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		changeState = 2;
		if (loginAfterCreate && (session != null)) {
			session.internalId = uid;
			session.token = token;
			session.loginDate = new Date();
			if (session.httpSession != null) {
				tmpUid = session.getMts();
				if ((tmpUid == null) || ((tmpUid != null) && tmpUid.isEmpty())) {
					throw new GenericException("AMPERR_210");
				}
				session.httpSession.setAttribute("__token_" + tmpUid, token);
				session.httpSession.setAttribute("__token_uid_" + tmpUid, session.ssoUser);
			}
			session.isAllowedLogin(session.loginId, session.remoteAddr);
			session.recordLoginInfo(false);
		}
		if ((extraColumns2 != null) && (!extraColumns2.isEmpty())) {
			sql = "UPDATE igcusers SET";
			final List<String> aobj = new ArrayList<String>();
			final int len = extraColumns2.size();
			for (int ix = 0; ix < len; ++ix) {
				String value = user.extraFields.get(extraColumns2.get(ix));
				if (value == null) {
					value = "";
				}
				if (ix == 0) {
					sql += " " + extraColumns2.get(ix) + "=?";
				} else {
					sql += ", " + extraColumns2.get(ix) + "=?";
				}
				aobj.add(value);
			}
			sql += " WHERE iuid=? AND mts=?";
			int param_cnt = 0;
			try (PreparedStatement s = c.prepareStatement(sql)) {
				final int acnt = aobj.size();
				for (int i = 0; i < acnt; ++i) {
					s.setString(++param_cnt, (String) aobj.get(i));
				}
				s.setString(++param_cnt, uid);
				s.setString(++param_cnt, userContext.getMts());
				s.executeUpdate();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			changeState = 2;
		}
		emailValue = getLocalAdminEmail(c, groupId);
		final String userName = user.name;
		final String userId = user.userId;
		email = user.email;
		mailParams = new HashMap<String, String>();
		mailParams.put("USERNAME", userName);
		if (createMode == false) {
			sql = "SELECT sid FROM igcduty WHERE dname=? AND dutytype=? AND mts=?";
			String sid1 = null;
			try (PreparedStatement s = c.prepareStatement(sql)) {
				s.setString(1, "EveryOne");
				s.setString(2, "A");
				s.setString(3, userContext.getMts());
				ResultSet r = s.executeQuery();
				if (r.next()) {
					sid1 = r.getString("sid");
				}
				r.close();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			if ((user.duties != null) && (!user.duties.isEmpty())) {
				sql = "INSERT INTO igcuserduty (iuid, sid, mts) VALUES (?, ?, ?)";
				try (PreparedStatement s = c.prepareStatement(sql)) {
					s.setString(1, uid);
					String sid2;
					boolean containGeneralGroup = false;
					rowCount = user.duties.size();
					final Set<String> set = new HashSet<String>();
					for (int j = 0; j < rowCount; ++j) {
						sid2 = user.duties.get(j).id;
						if (set.contains(sid2)) {
							log.debug("duplicate sid information found! {}", sid2);
						} else {
							s.setString(2, sid2);
							s.setString(3, userContext.getMts());
							s.executeUpdate();
							set.add(sid2);
							changeState = 2;
							if (sid2.equals(sid1) == true) {
								containGeneralGroup = true;
							}
						}
					}
					if ((containGeneralGroup == false) && (!set.contains(sid1))) {
						s.setString(2, sid1);
						s.executeUpdate();
						changeState = 2;
					}
				} catch (SQLException ex) {
					throw new GenericException(ex);
				}
			}
			mailParams.put("USERID", userId);
			mailParams.put("USERNAME", userName);
			mailParams.put("PASSWORD", plainPassword);
			mailParams.put("USERID", userId);
			mailParams.put("USERNAME", userName);
			mailParams.put("PASSWORD", plainPassword);
			
			if (emailValue != null) {
				mailParams.put("ADMIN_EMAIL", emailValue);
			}
			
			if (userContext.isFeatureEnabled(c, this, "ig_mx_upd")) {
				sendMail(c, userContext, "user_update", email, mailParams);
			} else {
				log.info("sendmail notification skipped for user feature control");
			}
		} else {
			final String sid3 = "0122483f-0155fb4d";
			addDutyForUser(c, user, uid, sid3, "EveryOne", "A");
			if (userContext.isFeatureEnabled(c, this, "ig_mx_reg")) {
				sendMail(c, userContext, "user_register", email, mailParams);
			} else {
				log.info("sendmail notification skipped for user feature control");
			}
		}
		replaceUserDuties(c, userContext.getMts(), uid, groupId, user);
		final Map<String, String> ac = new HashMap<String, String>();
		ac.put("uid", uid);
		wr.data = ac;
		return wr;
	}
	
	private void addDutyForUser(Connection c, SyncUser u,
			String iuid, String gdcode, String gdname, String dutyType)
			throws GenericException {
		String sql = null;
		String gdName = gdname;
		Set<String> gobj = new HashSet<String>();
		String gdCode = gdcode;
		if (gdCode == null) {
			// look up the duty by its name and type
			sql = "SELECT sid FROM igcduty WHERE dname=? AND dutytype=? AND mts=?";
			try (PreparedStatement s = c.prepareStatement(sql)) {
				s.setString(1, gdName);
				s.setString(2, dutyType);
				s.setString(3, userContext.getMts());
				ResultSet r = s.executeQuery();
				if (r.next()) {
					gdCode = r.getString("sid");
				}
				r.close();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
		}
		sql = "INSERT INTO igcuserduty (iuid, sid, mts) VALUES (?, ?, ?)";
		try (PreparedStatement s = c.prepareStatement(sql)) {
			if (gdCode != null) {
				s.setString(1, iuid);
				s.setString(2, gdCode);
				s.setString(3, userContext.getMts());
				s.executeUpdate();
				changeState = 2;
				gobj.add(gdCode);// keep track
			}
			if (u.duties != null){
				int cnt = u.duties.size();
				for (int x = 0; x < cnt; x++) {
					String tmpId = u.duties.get(x).id;
					if (tmpId == null || tmpId.isEmpty()) {
						continue;
					}
					if (gobj.contains(tmpId))
						continue;
					s.setString(1, iuid);
					s.setString(2, tmpId);
					s.setString(3, userContext.getMts());
					s.executeUpdate();
					gobj.add(tmpId);
					changeState = 2;
				}
			}
			
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
	}
	
	private void replaceUserDuties(Connection cn, String loginId, String iuid, String gid, SyncUser u) throws GenericException {
		String sql = null;
		List<Map<String, String>> dutyList;
		GroupDetail gInfo;
		sql = "SELECT igcuserduty.mts, igcuserduty.iuid, igcuserduty.sid FROM igcuserduty INNER JOIN igcduty ON igcuserduty.sid=igcduty.sid AND igcduty.dutytype IN ('U', 'G') WHERE igcuserduty.iuid=? AND igcuserduty.mts=?";
		dutyList = new ArrayList<Map<String, String>>();
		try (PreparedStatement s = cn.prepareStatement(sql)) {
			s.setString(1, iuid);
			s.setString(2, loginId);
			Map<String, String> gf;
			ResultSet r = s.executeQuery();
			while (r.next()) {
				gf = new HashMap<String, String>();
				dutyList.add(gf);
				gf.put("mts", r.getString("mts"));
				gf.put("iuid", r.getString("iuid"));
				gf.put("sid", r.getString("sid"));
			}
			r.close();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		sql = "DELETE FROM igcuserduty WHERE mts=? AND iuid=? AND sid=?";
		try (PreparedStatement s = cn.prepareStatement(sql)) {
			Map<String, String> duty;
			int count = dutyList.size();
			for (int i = 0; i < count; i++) {
				duty = dutyList.get(i);
				s.setString(1, duty.get("mts"));
				s.setString(2, duty.get("iuid"));
				s.setString(3, duty.get("sid"));
				s.executeUpdate();
				changeState = 2;
			}
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		// get group information
		gInfo = loadGroup(cn, gid);
		addUserRole(cn, loginId, iuid, iuid, "U", "[USER]" + u.userId);
		addUserRole(cn, loginId, iuid, gid, "G", "[GROUP]" + gInfo.name);
		return;
	}
	
	private void addUserRole(Connection cn, String mtsCode, String uId, String roleId, String roleType, String roleName) throws GenericException {
		try {
			String sql = "SELECT sid, dutytype FROM igcduty WHERE sid=? AND dutytype=? AND mts=?";
			String dutySid = null;
			int cnt = 1;
			try (PreparedStatement s = cn.prepareStatement(sql)) {
				s.setString(cnt++, roleId);
				s.setString(cnt++, roleType);
				s.setString(cnt++, mtsCode);
				ResultSet r = s.executeQuery();
				if (r.next()) {
					dutySid = r.getString("sid");
				}
				r.close();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			// create the duty if it does not exist yet
			if (dutySid == null) {
				sql = "INSERT INTO igcduty (mts, sid, dname, pstatus, dutytype, mdate, description, node, ssomod, ssodsr) values (?, ?, ?, ?, ?,?, ?, ?, ?, ?)";
				int i = 0;
				try (PreparedStatement s = cn.prepareStatement(sql)) {
					s.setString(++i, mtsCode);
					s.setString(++i, roleId);
					s.setString(++i, roleName);
					s.setInt(++i, 1);
					s.setString(++i, roleType);
					s.setLong(++i, CommonUtil.currentMillis());
					s.setString(++i, ""); // description
					s.setString(++i, ""); // node
					s.setString(++i, ""); // ssomod
					s.setString(++i, "");// ssodsr
					s.executeUpdate();
					s.close();
				} catch (SQLException ex) {
					throw new GenericException(ex);
				}
				changeState = 2;
			}
			log.info("appending user role {}", roleType);
			sql = "INSERT INTO igcuserduty (mts, iuid, sid) VALUES (?, ?, ?)";
			int i = 0;
			try (PreparedStatement s = cn.prepareStatement(sql)) {
				s.setString(++i, mtsCode);
				s.setString(++i, uId);
				s.setString(++i, roleId);
				s.executeUpdate();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			changeState = 2;
		} catch (Exception ex) {
			log.error("Error on getAuth", ex);
			throw new GenericException(ex);
		}
	}
}
