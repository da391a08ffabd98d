package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.exceptions.PasswordSecurityException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.SyncUser;
import com.quatalor.utility.CommonUtils;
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

public class AuthorizationAdminService extends AdminServiceBase {

    private static final Logger log = LoggerFactory.getLogger(AuthorizationAdminService.class);
    private UserSession session;
    private static List<String> extraColumns2 = null;

    private ActionResult updateUser(Connection connection, SyncUser syncUser, boolean selfUpdate, PrivateKey privateKey,
            UserSession userSession) throws PasswordSecurityException, Exception {
        log.info("updating user information");
        ActionResult actionResult = new ActionResult();
        String actionXml = null;
        String userPassword = null;
        String internalId = syncUser.uid;

        if (syncUser.uid == null || syncUser.uid.isEmpty()) {
            throw new GenericException("AMPERR_260");
        }

        String passwordRegex = AppConfig.securityRules.getValue("security", "password_rule");
        String encryptedPassword = null;

        if (syncUser.plainPassword != null && !syncUser.plainPassword.isEmpty()) {
            userPassword = syncUser.plainPassword;

            if (privateKey != null) {
                userPassword = CommonUtils.decryptRsa(privateKey, userPassword);
            }

            if (!UserSession.validatePassword(passwordRegex, userPassword)) {
                throw new GenericException("AMPERR_143");
            }

            encryptedPassword = CommonUtils.saltedSha2(userPassword, internalId);
        } else {
            encryptedPassword = syncUser.encryptedPassword;
        }

        String groupId = syncUser.groupId;
        String deptNo = "";
        int cacc = 0;
        final String cSelSQL = "SELECT node, cacc FROM igcdepts WHERE gid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(cSelSQL)) {
            pstmt.setString(1, groupId);
            pstmt.setString(2, SessionUtil.currentMts());

            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                deptNo = rs.getString("node");
                cacc = rs.getInt("CACC");
            }
            rs.close();

        } catch (SQLException e) {
            throw new GenericException(e);
        }

        if (cacc > 0) {
            int activeUserCount = 0;
            final String uselSQL = "SELECT COUNT(userid) FROM igcusers WHERE gid=? AND mts=?";
            try (PreparedStatement pstmt = connection.prepareStatement(uselSQL)) {
                pstmt.setString(1, groupId);
                pstmt.setString(2, SessionUtil.currentMts());

                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    activeUserCount = rs.getInt(1);
                }
                rs.close();
            } catch (SQLException e) {
                throw new GenericException(e);
            }

            if (activeUserCount >= cacc) {
                throw new GenericException("AMPERR_261");
            }
        }

        int userLimit = CommonUtils.parseIntOrMinusOne(AppConfig.properties.getProperty("CLIENT-USER-LIMIT"));
        if (userLimit > 0) {
            final String cActiveLast = "SELECT count(1) - 1 AS cnt FROM igcusers";
            try (PreparedStatement pstmt = connection.prepareStatement(cActiveLast)) {
                int userCount = 0;
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    userCount = rs.getInt("cnt");
                }
                rs.close();

                if (userCount > userLimit) {
                    throw new GenericException("AMPERR_262");
                }
            } catch (SQLException e) {
                throw new GenericException(e);
            }
        }

        String pid = null;

        if (syncUser.pid != null && !syncUser.pid.isEmpty()) {
            pid = syncUser.pid;
        } else {
            pid = internalId;
        }

        if (!CommonUtils.isValidEmail(syncUser.email)) {
            throw new GenericException("AMPERR_263");
        }

        if (syncUser.userId.equalsIgnoreCase("ADMIN")
                && (syncUser.ssoModule != null && !syncUser.ssoModule.isEmpty())) {
            throw new GenericException("AMPERR_264");
        }

        final String cUpdSQL = "UPDATE igcusers SET active=?, userid=?, pid=?, uname=?, upasswd=?, mdate=?, email=?, gid=?, node=?, mts=?, a1=?, ssomod=?, description=?  WHERE iuid=?";

        String deptId = groupId;
        try (PreparedStatement pstmt = connection.prepareStatement(cUpdSQL)) {
            int active = syncUser.active == -1 ? 1 : syncUser.active;

            pstmt.setInt(1, active);
            pstmt.setString(2, syncUser.userId);
            pstmt.setString(3, pid);
            pstmt.setString(4, syncUser.uname);
            pstmt.setString(5, encryptedPassword);
            pstmt.setLong(6, CommonUtils.currentMillis());
            pstmt.setString(7, syncUser.email);
            pstmt.setString(8, deptId);
            pstmt.setString(9, deptNo + "@" + internalId);
            pstmt.setString(10, SessionUtil.currentMts());
            pstmt.setString(11, syncUser.a1);
            pstmt.setString(12, syncUser.ssoModule);
            pstmt.setString(13, syncUser.description);

            pstmt.setString(14, internalId);

            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        status = 2;

        if (selfUpdate) {
            if (session != null) {
                session.internalId = internalId;
                session.token = token;
                session.loginDate = new Date();

                if (session.httpSession != null) {
                    final String uniqueKey = session.currentKey();
                    if (uniqueKey == null || (uniqueKey != null && uniqueKey.isEmpty())) {
                        throw new GenericException("AMPERR_210");
                    }
                    session.httpSession.setAttribute("__token_" + uniqueKey, token);
                    session.httpSession.setAttribute("__token_uid_" + uniqueKey, session.ssoUser);
                }

                session.isAllowedLogin(session.loginName, session.remoteAddr);
                session.recordLoginInfo(false);
            }
        }

        if (extraColumns2 != null && !extraColumns2.isEmpty()) {
            actionXml = "UPDATE igcusers SET";

            List<Object> attributes = new ArrayList<Object>();

            int c = extraColumns2.size();
            for (int i = 0; i < c; i++) {
                Object value = syncUser.attributes.get(extraColumns2.get(i));
                String tovalue = null;

                if (value == null) {
                    tovalue = "";
                } else {
                    tovalue = value.toString();
                }

                if (i == 0) {
                    actionXml = actionXml + " " + extraColumns2.get(i) + "=?";
                } else {
                    actionXml = actionXml + ", " + extraColumns2.get(i) + "=?";
                }
                attributes.add(tovalue);
            }

            actionXml = actionXml + " WHERE iuid=? AND mts=?";
            int index = 0;

            try (PreparedStatement pstmt = connection.prepareStatement(actionXml)) {
                int cAtt = attributes.size();
                for (int k = 0; k < cAtt; k++) {
                    index++;
                    pstmt.setString(index, (String) attributes.get(k));
                }
                index++;
                pstmt.setString(index, internalId);
                index++;
                pstmt.setString(index, SessionUtil.currentMts());
                pstmt.executeUpdate();
            } catch (SQLException e) {
                throw new GenericException(e);
            }
            status = 2;
        }

        String adminEmail = getLocalAdminEmail(connection, deptId);

        String email = syncUser.email;
        String uname = syncUser.uname;
        String userId = syncUser.userId;

        HashMap<String, String> mailParams = new HashMap<String, String>();
        mailParams.put("USERNAME", uname);
        actionXml = "SELECT sid FROM igcduty WHERE dname=? AND dutytype=? AND mts=?";
        String membership = null;
        try (PreparedStatement pstmt = connection.prepareStatement(actionXml)) {
            pstmt.setString(1, "EveryOne");
            pstmt.setString(2, "A");
            pstmt.setString(3, SessionUtil.currentMts());
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                membership = rs.getString("sid");
            }
            rs.close();
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        // remove mappings from table
        log.info("delete user duty information.");
        final String dSQL = "DELETE FROM igcuserduty WHERE iuid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(dSQL)) {
            pstmt.setString(1, internalId);
            pstmt.setString(2, SessionUtil.currentMts());

            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        if (syncUser.duties != null && !syncUser.duties.isEmpty()) {
            final String oSQL = "INSERT INTO igcuserduty (iuid, sid, mts) VALUES (?, ?, ?)";
            try (PreparedStatement pstmt = connection.prepareStatement(oSQL)) {
                pstmt.setString(1, internalId);
                boolean everyone = false;
                int ca = syncUser.duties.size();
                Set<String> refSet = new HashSet<String>();
                for (int i = 0; i < ca; i++) {
                    String targetId = syncUser.duties.get(i).sid;

                    if (refSet.contains(targetId)) {
                        log.debug("duplicate sid information found! {}", targetId);
                    } else {
                        pstmt.setString(2, targetId);
                        pstmt.setString(3, SessionUtil.currentMts());
                        pstmt.executeUpdate();

                        refSet.add(targetId);
                        status = 2;

                        if (targetId.equals(membership)) {
                            everyone = true;
                        }
                    }
                }

                // every user keeps the EveryOne duty
                if (!everyone) {
                    boolean result = refSet.contains(membership);
                    if (!result) {
                        pstmt.setString(2, membership);
                        pstmt.executeUpdate();
                        status = 2;
                    }
                }
            } catch (SQLException e) {
                throw new GenericException(e);
            }
        }

        mailParams.put("USERID", userId);
        mailParams.put("USERNAME", uname);
        mailParams.put("PASSWORD", userPassword);

        mailParams.put("USERID", userId);
        mailParams.put("USERNAME", uname);
        mailParams.put("PASSWORD", userPassword);

        if (adminEmail != null) {
            mailParams.put("ADMIN_EMAIL", adminEmail);
        }

        if (SessionUtil.isFeatureEnabled(connection, this, "ig_mx_upd")) {
            sendMail(connection, SessionUtil, "user_update", email, mailParams);
        } else {
            log.info("sendmail notification skipped for user feature control");
        }

        postUserUpdate(connection, SessionUtil.currentMts(), internalId, deptId, syncUser);

        Map<String, Object> retmap = new HashMap<String, Object>();
        retmap.put("uid", internalId);
        actionResult.data = retmap;

        return actionResult;
    }

    private ActionResult deleteUser(Connection connection, SyncUser syncUser) throws GenericException {
        log.info("**** delete user information");
        ActionResult actionResult = new ActionResult();
        String internalId = syncUser.uid;

        // remove mappings from table
        log.info("delete user duty information.");
        final String dSQL = "DELETE FROM igcuserduty WHERE iuid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(dSQL)) {
            pstmt.setString(1, internalId);
            pstmt.setString(2, SessionUtil.currentMts());

            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        status = 2;

        final String eSQL = "DELETE FROM igcfab WHERE iuid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(eSQL)) {
            pstmt.setString(1, internalId);
            pstmt.setString(2, SessionUtil.currentMts());

            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        final String dSQL3 = "DELETE FROM igcusers WHERE iuid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(dSQL3)) {
            pstmt.setString(1, internalId);
            pstmt.setString(2, SessionUtil.currentMts());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        status = 2;

        log.info("removing object auth binded to user!");
        final String cDelSQL = "DELETE FROM igcobjectauth WHERE sid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(cDelSQL)) {
            pstmt.setString(1, internalId);
            pstmt.setString(2, SessionUtil.currentMts());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        log.info("removing user duty");
        String delDutySql = "DELETE FROM igcduty WHERE mts=? AND sid=? AND dutytype=?";
        try (PreparedStatement pstmt = connection.prepareStatement(delDutySql)) {
            pstmt.setString(1, SessionUtil.currentMts());
            pstmt.setString(2, internalId);
            pstmt.setString(3, "U");
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        status = 2;

        return actionResult;
    }
}
