/*
 * Serves administrative requests for users, groups, tenants, duties, usage entries, features and
 * external authorization modules, all over one base database connection. execute() reads the
 * request address, picks a branch by prefix and returns an ActionResult; a failure becomes an
 * error result whose status is taken from an AMPERR_ message. Groups form a tree in igcdepts whose
 * node column chains ids with '@', so operations on a subtree match node prefixes with LIKE. Users
 * in igcusers link to duties in igcduty through igcuserduty, and after each user write
 * replaceUserDuties rebuilds the user's own 'U' link and group 'G' link. Write paths set
 * releaseMode to 2, which the finally block hands back with the connection, while static caches
 * hold user names, extra column lists and per-user feature maps built from features.json and
 * stored permission sets.
 */
package com.quatalor.authorization;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.exceptions.GenericException;
import com.quatalor.exceptions.PasswordSecurityException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.LoginInfo;
import com.quatalor.model.SyncUser;
import com.quatalor.model.Privilege;
import com.quatalor.model.GroupDetail;
import com.quatalor.model.DutyRecord;
import com.quatalor.rpc.igcServer;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.meta.PostProcessResult;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.Feature;
import com.quatalor.model.FieldEntry;
import com.quatalor.model.PermissionSet;
import com.quatalor.sso.AuthEntity;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import com.quatalor.model.ParameterHolder;
import com.quatalor.model.ReportStyle;
import com.quatalor.utility.ErrorResponses;
import org.apache.commons.lang.StringUtils;
import java.util.Date;
import com.quatalor.model.AuthResult;
import com.quatalor.model.MtsEntry;
import com.quatalor.model.ScreenTemplate;
import com.quatalor.utility.JsonUtil;
import com.quatalor.utility.OSUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.sql.ResultSetMetaData;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import com.quatalor.model.UsageRecord;
import com.quatalor.utility.NodeUtil;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

// Handles user, tenant, group, duty and feature requests.
public class AuthorizationAdminService extends RequestHandler {
  private static final Logger log = LoggerFactory.getLogger(AuthorizationAdminService.class);

  /**
   * Maps '<mts>_<iuid>' to the user's uname. refreshUserCache fills it, and the /user update
   * branch of execute clears it after every update, so readers find no names until the next
   * refresh.
   */
  public static final Map<String, String> userNames = new HashMap<>();

  /**
   * session and accessLevel are set only through setAccessContext. When session is non-null,
   * execute passes it to updateUserList in place of the request's user, and accessLevel decides
   * whether a user update without an HTTP session may go on.
   */
  private UserSession session;
  private int accessLevel = 0;

  /**
   * Only NONE and BASIC are compared in this class: either of them makes a sessionless user update
   * fail, while any other value, such as 9 or 10, lets that update run as a sync.
   */
  public static final int ACCESS_LEVEL_NONE = 0;
  public static final int ACCESS_LEVEL_BASIC = 1;
  public static final int ACCESS_LEVEL_NINE = 9;
  public static final int ACCESS_LEVEL_TEN = 10;

  private static List<Privilege> privilegeList = null;
  private static long privilegeListTime = -1L;
  public static final Map<String, Map<String, Privilege>> privilegeMap = new HashMap<>();
  private static List<String> cachedNames = null;
  private static List<String> nameList;

  /**
   * Forwards all arguments to RequestHandler, with false fixed as its sixth argument. The access
   * context stays at level 0 with no session until setAccessContext is called.
   */
  public AuthorizationAdminService(igcServer server, UserSession userSession, String requestKey, ActionRequest request, boolean scheduled, HttpSession httpSession, boolean flag) {
    super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
  }

  /**
   * Must be called before execute for a /user update without an HTTP session to pass, because a
   * level of 0 or 1 makes that branch throw AMPERR_249.
   */
  public void setAccessContext(UserSession session, int accessLevel) {
    this.session = session;
    this.accessLevel = accessLevel;
  }

  /**
   * The order of the prefix tests matters. '/userform', '/usergroup' and '/batch_users' are tested
   * before '/user', and '/Authorization' before '/Auth', so the longer addresses are not caught by
   * the shorter prefixes. Any exception is turned into an error result whose status comes from the
   * digits after the first underscore of an AMPERR_ message, for example AMPERR_249 gives 249, and
   * 900 for any other message.
   */
  @Override
  public ActionResult execute() throws GenericException {
    ActionResult result = new ActionResult();
    Connection baseDB = null;
    try {
      // Every branch works on this single base connection. The finally block hands it back
      // together with the releaseMode that the write paths have set.
      baseDB = server.connectionManager.getConnection("IGCBASE");
      log.info("** Processing User Management **");

      UserSession currentUser = userSession;
      Map<String, String> paramInfo = requestContext.params;

      // 'address' must be present. When no prefix matches, the empty ActionResult created above is
      // returned unchanged.
      String uri = (String) paramInfo.get("address");
      if (uri.startsWith("/userform")) {
        result = getUserInputForms();
        log.info(" get user input format");
      } else if (uri.startsWith("/tenants")) {
        result = handleTenants(baseDB, currentUser, uri);
      } else if (uri.startsWith("/Authorization")) {
        paramInfo = requestContext.params;
        String option = (String) paramInfo.get("option");
        // Any other option, or a missing one, leaves result as the empty ActionResult.
        if (option != null && option.equals("get_data")) {
          result = listByTarget(baseDB, currentUser, paramInfo);
        } else if (option != null && option.equals("sync_data")) {
          // For sync_data the payload must be the list of row maps for the chosen target (group,
          // role or user); the module and target come from params.
          result = syncAuthorization(baseDB, currentUser, paramInfo, (List) requestContext.payload);
        }
      } else if (uri.startsWith("/usergroup")) {
        result = handleUserGroups(baseDB, currentUser, uri);
      } else if (uri.startsWith("/batch_users")) {
        String op = (String) paramInfo.get("mode");
        // Only a caller with a duty (hasDuty) may replace the members of a duty. Otherwise
        // AMPERR_249 goes through the catch block and becomes status 249.
        if (!currentUser.hasDuty()) {
          throw new GenericException("AMPERR_249");
        }
        replaceUserRoles(baseDB, currentUser);

      } else if (uri.startsWith("/user")) {
        // cmd is the text after the second slash, for example '/user/edit' gives 'edit'. Here it
        // appears only in log and audit text.
        String cmd = "";
        if (uri.indexOf("/", 1) > -1) {
          cmd = uri.substring(uri.indexOf("/", 1) + 1);
        }

        // Update user
        SyncUser userDetail = requestContext.payload instanceof SyncUser ? (SyncUser) requestContext.payload : null;
        // A SyncUser payload means a create, update or delete. Any other payload falls through to
        // the option-driven profile branches below, which read the query map.
        if (userDetail != null) {
          boolean isAuthBypass = false;
          PrivateKey privateKey = null;
          // Without an HTTP session the call counts as a sync (isAuthBypass). It needs an access
          // level above BASIC, and no private key is loaded, so passwords in the payload are used
          // as sent rather than decrypted.
          if (currentUser == null || (currentUser != null && currentUser.httpSession == null)) {
            if (accessLevel == ACCESS_LEVEL_NONE || accessLevel == ACCESS_LEVEL_BASIC) {
              log.error("error user handler without login privilege information");
              throw new GenericException("AMPERR_249");
            }
            isAuthBypass = true;
          } else {
            // The key comes first from the 'keyvar' parameter and otherwise from the RSA private
            // key kept on the HTTP session under '__rsaPrivateKey__'. It decrypts the passwords in
            // updateUser and users.
            if (paramInfo.containsKey("keyvar") && paramInfo.get("keyvar") != null
                && !((String) paramInfo.get("keyvar")).isEmpty()) {
              privateKey = com.quatalor.utility.CommonUtil.loadPrivateKey((String) paramInfo.get("keyvar"));
            }
            if (privateKey == null) {
              Object keyObj = currentUser.httpSession.getAttribute("__rsaPrivateKey__");
              if (keyObj != null) {
                privateKey = (PrivateKey) keyObj;
              }
            }
          }
          // The handler-level session from setAccessContext, when set, takes the place of the
          // request's user as the acting user for the duty check on delete and for the self-delete
          // guard.
          result = updateUserList(baseDB, paramInfo, isAuthBypass, privateKey,
              session != null ? session : currentUser);
          // Cleared after every user change, whatever its outcome, so the cache never holds a name
          // that is out of date.
          userNames.clear();
          log.info(" update user {} : ", cmd);
          logAudit(baseDB, currentUser, "S", null, "Update User : " + cmd);
        } else {
          // Same key lookup as the branch above, but here the 'keyvar' value (when present),
          // currentUser and its HTTP session are all read, so they must be non-null.
          PrivateKey privateKey = null;
          if (paramInfo.containsKey("keyvar") && !((String) paramInfo.get("keyvar")).isEmpty()) {
            privateKey = com.quatalor.utility.CommonUtil.loadPrivateKey((String) paramInfo.get("keyvar"));
          }
          if (privateKey == null) {
            privateKey = (PrivateKey) currentUser.httpSession.getAttribute("__rsaPrivateKey__");
          }
          String uId = currentUser.internalId;

          // Update user profile
          Map<String, String> queryParam = requestContext.query;
          // Profile options come from the query map, while 'tmpl' and, for some options, 'uid' are
          // read from params.
          String option = (String) queryParam.get("option");
          // Builds a LoginInfo from the caller's session and the license properties. The build
          // fields are fixed strings, and a missing currentUser leaves the result without data.
          if ("logininfo".equals(option)) {
            if (currentUser != null) {
              LoginInfo info = new LoginInfo();
              result.data = info;
              info.mtsCode = currentUser.mtsCode;
              info.userId = uId;
              info.userName = currentUser.userName;
              info.allowAdvancedChart = com.quatalor.utility.CommonUtil.emptyIfNull(server.licenseProps.getProperty("ALLOW_ADVANCED_CHART"));
              info.allowScripting = com.quatalor.utility.CommonUtil.emptyIfNull(server.licenseProps.getProperty("ALLOW_SCRIPTING"));
              info.editionInfo = server.licenseProps.getProperty("EDITION_INFO");
              info.allowBigData = com.quatalor.utility.CommonUtil.emptyIfNull(server.licenseProps.getProperty("A_BIGDATA"));
              info.buildDate = "202407070701";
              info.buildVersion = "3406-ver5.01-280-gab4163b5";
            }
            log.info(" get login info user {} : ", cmd);
          } else if (currentUser != null && "changepassword".equals(option)) {
            // Needs a current user. The old and new passwords in the query are decrypted with the
            // key when one was found.
            result = updatePassword(baseDB, currentUser, queryParam, privateKey);
            log.info(" change user password {} : ", cmd);
            logAudit(baseDB, currentUser, "S", null, "Change Password : " + cmd);
          } else if ("resetpassword".equals(option)) {
            // Runs without a current-user check; the 'sid' query value is the reset code that was
            // mailed out.
            result = resetPassword(baseDB, currentUser, queryParam);
            log.info(" reset user password {} : ", cmd);
            logAudit(baseDB, currentUser, "S", null, "Reset Password : " + cmd);
          } else if ("get".equals(option)) {
            // Filter precedence: a non-empty gid lists the group and its whole subtree, otherwise
            // a non-empty sid lists the members of that duty, otherwise all users of the mts are
            // listed, which needs hasDuty (AMPERR_250).
            String grpId = (String) queryParam.get("gid");
            String dutyId = (String) queryParam.get("sid");
            if (grpId != null && !grpId.isEmpty()) {
              result = getUserList(baseDB, grpId, "group");
              log.info(" get user list based on group id: {}: ", grpId);
            } else if (dutyId != null && !dutyId.isEmpty()) {
              result = getUserList(baseDB, dutyId, "duty");
              log.info(" get user list based on duty id: {} : ", dutyId);
            } else {
              if (!currentUser.hasDuty()) {
                throw new GenericException("AMPERR_250");
              }
              result = getUserList(baseDB, null, "all");
              log.info(" get all user list");
            }
          } else if ("detail".equals(option)) {
            // An empty or missing uid means the caller's own record. loadUserDetail also sets
            // currentUser's date format and time zone from the stored preferences.
            String uid = (String) queryParam.get("uid");
            if (currentUser != null && (uid == null || (uid != null && uid.isEmpty()))) {
              uid = currentUser.internalId;
            }
            SyncUser detail = loadUserDetail(baseDB, uid, currentUser.getMtsName(), (String) paramInfo.get("tmpl"), currentUser);
            if (detail != null) {
              result = new ActionResult();
              result.data = detail;
            }
            log.info(" get user detail {} : {}", cmd, uid);
          } else if ("_gi_".equals(option)) {
            String uid = (String) paramInfo.get("uid");
            String tmpl = (String) paramInfo.get("tmpl");
            if (queryParam.containsKey("tmpl") && !((String) queryParam.get("tmpl")).isEmpty()) {
              tmpl = (String) queryParam.get("tmpl");
            }
            if (currentUser != null && (uid == null || (uid != null && uid.isEmpty()))) {
              uid = currentUser.internalId;
            }
            SyncUser detail = loadUserDetail(baseDB, uid, currentUser.getMtsName(), tmpl, currentUser);
            if (detail != null && (detail == null || detail.active == 1)) {
              Map<String, Object> tmp = new HashMap<String, Object>();
              result.data = tmp;
              tmp.put("userdetail", detail);
            } else {
              result = errorResult(304, "user error", null);
            }
          } else if ("_gu_".equals(option)) {
            // uid is taken from the query as given. changeUserPreferences also copies the new date
            // format and time zone onto currentUser.
            String uid = (String) requestContext.query.get("uid");
            result = changeUserPreferences(baseDB, currentUser, uid);
          } else if ("update".equals(option)) {
            String name = (String) paramInfo.get("value");
            result = errorResult(201, "Parameter name is missing", null);
            log.info(" update user {} : ", cmd);
          } else if ("changestatus".equals(option)) {
            // A user may not change their own status (error 900). The status must parse as an int;
            // otherwise the NumberFormatException reaches the catch block, and since its message
            // lacks AMPERR_ it gives status 900.
            String uid = (String) queryParam.get("uid");
            String value = (String) queryParam.get("status");
            if (uid.equals(currentUser.internalId)) {
              result = errorResult(900, "Not allowed to update!", null);
            } else {
              changeUserStatus(baseDB, uid, value);
            }
            log.info(" change user status {} : {} : {}", cmd, uid, value);
            // The audit entry is written whether or not the change was refused.
            logAudit(baseDB, currentUser, "S", null, "Change User Status : " + cmd);
          } else {
            result = errorResult(201, "One or more command parameter is missing", null);
          }
        }
      } else if (uri.startsWith("/Auth")) {
        // Duty administration: select returns the duties visible to the caller as data, create
        // adds a custom duty from the name and description, and delete removes one by its sid.
        Map<String, String> queryParam = requestContext.query;
        if ("select".equals(queryParam.get("option"))) {
          result = new ActionResult();
          result.data = getDutyList(baseDB, currentUser);
          log.info(" get auth info : ");
        } else if ("create".equals(queryParam.get("option"))) {
          String des = queryParam.get("description") != null ? (String) queryParam.get("description") : "";
          String dutyName = (String) queryParam.get("name");
          // Duties created here carry no ssomod; createDuty reports a name clash as an error
          // result rather than throwing.
          result = createDuty(baseDB, dutyName, des, null);
          log.info(" create auth name {} : ", dutyName);
        } else if ("delete".equals(queryParam.get("option"))) {
          String uid = (String) queryParam.get("sid");
          result = deleteDuty(baseDB, uid);
          log.info(" delete auth {} : ", queryParam.get("sid"));
        } else {
          result = errorResult(201, "One or more command parameter is missing", null);
        }
      } else if (uri.startsWith("/Usage")) {
        // Only 'select' is served; any other option returns the empty result.
        if ("select".equals(requestContext.query.get("option"))) {
          result = getUsageList(baseDB, currentUser);
          log.info(" get auth info : ");
        }
      } else if (uri.startsWith("/Features")) {
        String option = (String) requestContext.query.get("option");
        // An 'option' in params overrides the one in the query. Here the duty sid for 'content' is
        // read from params.
        if (requestContext.params.containsKey("option")) {
          option = requestContext.params.get("option");
        }
        if ("get".equals(option)) {
          result = getFeaturesInfo();
        } else if ("content".equals(option)) {
          String dutyId = (String) paramInfo.get("sid");
          result = getDutyFeatures(baseDB, currentUser, dutyId);
        } else if ("auth_module".equals(option)) {
          result = getAuthorizationModules(baseDB, currentUser);
        } else if ("auth_module_sync".equals(option)) {
          result = setAuthorizationModuleParameters(baseDB, currentUser);
        }
      }
    } catch (Exception e) {
      // Releases the connection without releaseMode and nulls the variable, so the finally block
      // passes null for the second release.
      server.connectionManager.releaseConnection("IGCBASE", baseDB);
      baseDB = null;
      log.error("Error on user service", e);
      String error = e.getMessage();
      int callStatusCode = 900;
      if (error != null && error.startsWith("AMPERR_")) {
        // For example, 'AMPERR_251' gives the substring '251' after the first underscore, so the
        // status is 251.
        callStatusCode = com.quatalor.utility.CommonUtil.parseIntOrMinusOne(error.substring(error.indexOf("_") + 1));
      }
      return errorResult(callStatusCode, null, e);
    } finally {
      // Runs on success and after the catch block; releaseMode tells the connection manager how to
      // finish the connection.
      server.connectionManager.releaseConnection("IGCBASE", baseDB, releaseMode);
      baseDB = null;
    }
    return result;
  }

  /**
   * Loads every igcusers row of all mts values into userNames, keyed mts plus '_' plus iuid; for
   * example mts 'm1' and iuid 'u7' give 'm1_u7'. Entries are added or overwritten but never
   * removed, and a failure is only logged, which may leave the map partly filled.
   */
  public static void refreshUserCache(Connection baseDB) {
    String sql = "SELECT mts, iuid, userid, uname FROM igcusers";
    try {
      try (PreparedStatement stmt = baseDB.prepareStatement(sql)) {
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            String key = rs.getString("mts") + "_" + rs.getString("iuid");
            String userName = rs.getString("uname");
            userNames.put(key, userName);
          }
        }
      }
    } catch (Exception e) {
      log.error("error while refreshing user cache information", e);
    }
  }

  /**
   * Replaces the member list of one duty. Every igcuserduty row whose mts and sid match
   * 'target_id' is deleted, and then one row is batch-inserted for each payload map. Each map's
   * 'sid' value goes into the iuid column and target_id into the sid column. Only mode 'role' does
   * anything, and 'mode' must be present.
   */
  private void replaceUserRoles(Connection baseDB, UserSession currentUser) throws GenericException {
    String op = requestContext.params.get("mode");
    String id = requestContext.params.get("target_id");
    String mtsCode = currentUser.getMtsCode();
    if (op.equals("role")) {
      List recordList = (List) requestContext.payload;
      String sql = "DELETE FROM igcuserduty WHERE mts=? AND sid=?";
      try (PreparedStatement ps = baseDB.prepareStatement(sql)) {
        ps.setString(1, mtsCode);
        ps.setString(2, id);
        ps.executeUpdate();
      } catch (SQLException ex) {
        throw new GenericException(ex);
      }

      // Set right after the delete, so the connection is released in write mode even when the
      // payload list is empty.
      releaseMode = 2;

      if (!recordList.isEmpty()) {
        sql = "INSERT INTO igcuserduty (mts, iuid, sid) VALUES (?, ?, ?)";
        try (PreparedStatement ps = baseDB.prepareStatement(sql)) {
          ps.setString(1, mtsCode);
          for (int n = 0, i = recordList.size(); n < i; n++) {
            // Each payload entry must be a Map with a non-null 'sid'; all rows go to the database
            // in one executeBatch.
            ps.setString(2, ((Map) recordList.get(n)).get("sid").toString());
            ps.setString(3, id);
            ps.addBatch();
          }
          ps.executeBatch();
        } catch (SQLException ex) {
          throw new GenericException(ex);
        }
      }
    }
  }

  /**
   * The path tail after the second slash is stored as the 'name' parameter, which createTenant
   * uses as the new tenant name. 'action' must be present. get needs no duty, while create and the
   * four state changes need hasDuty (AMPERR_251). An unknown action returns null.
   */
  private ActionResult handleTenants(Connection baseDB, UserSession currentUser, String uri) throws GenericException {
    ActionResult result = null;
    String cmd = "";
    if (uri.indexOf("/", 1) > -1) {
      cmd = uri.substring(uri.indexOf("/", 1) + 1);
    }
    Map<String, String> paramInfo = requestContext.params;
    String opt = (String) paramInfo.get("action");
    paramInfo.put("name", cmd);
    if (opt.equals("get")) {
      result = getTenantList(baseDB, (String) paramInfo.get("keyword"));
    } else if (opt.equals("create")) {
      if (!currentUser.hasDuty()) {
        throw new GenericException("AMPERR_251");
      }
      result = createTenant(baseDB, paramInfo, currentUser);
    } else if (opt.equals("activate") || opt.equals("delete") || opt.equals("erase") || opt.equals("rename")) {
      if (!currentUser.hasDuty()) {
        throw new GenericException("AMPERR_251");
      }
      // updateTenant reads its tenant id, name and a1/a2 values from requestContext.paramMap, not
      // from the params map modified above.
      result = updateTenant(baseDB, opt);
      log.info(" change tenant option : ({}) ", opt);
    }

    return result;
  }

  /**
   * Group actions are keyed by 'action', which must be present; the path tail is the group name
   * for create and update and appears in log and audit text. An unknown action raises AMPERR_252.
   * No duty check is made here.
   */
  private ActionResult handleUserGroups(Connection baseDB, UserSession currentUser, String uri) throws GenericException {
    ActionResult result = null;
    String cmd = "";
    if (uri.indexOf("/", 1) > -1) {
      cmd = uri.substring(uri.indexOf("/", 1) + 1);
    }
    Map<String, String> paramInfo = requestContext.params;
    String opt = (String) paramInfo.get("action");
    if (opt.equals("get")) {
      result = getGroupList(baseDB, (String) paramInfo.get("pid"));
    } else if (opt.equals("create")) {
      String pid = (String) paramInfo.get("pid");
      String des = paramInfo.get("description") != null ? (String) paramInfo.get("description") : "";
      String groupId = (String) paramInfo.get("groupid");
      // A missing groupid is stored as an empty dept_id. A missing pid makes the new group a
      // top-level one.
      result = addGroup(baseDB, cmd, pid, groupId == null ? "" : groupId, des, currentUser, null);
      log.info(" create user group {} : ", cmd);
      logAudit(baseDB, currentUser, "S", null, "Create User Group : " + cmd);
    } else if (opt.equals("update")) {
      String gid = (String) paramInfo.get("gid");
      String description = paramInfo.get("description") != null ? (String) paramInfo.get("description") : "";
      String groupId = (String) paramInfo.get("groupid");
      result = updateGroupInfo(baseDB, gid, cmd, description, groupId == null ? "" : groupId);
      log.info(" update user group {} : {} : ", cmd, gid);
      logAudit(baseDB, currentUser, "S", null, "Update User Group : " + cmd);
    } else if (opt.equals("delete")) {
      result = removeGroup(baseDB);
      log.info(" delete user group {} : ", cmd);
      logAudit(baseDB, currentUser, "S", null, "Delete User Group : " + cmd);
    } else if (opt.equals("erase")) {
      result = deleteGroupPermanently(baseDB);
      log.info(" erase user group {} : ", cmd);
      logAudit(baseDB, currentUser, "S", null, "Erase User Group : " + cmd);
    } else if (opt.equals("activate")) {
      result = activateGroup(baseDB);
      log.info(" activate user group {} : ", cmd);
      logAudit(baseDB, currentUser, "S", null, "Activate User Group : " + cmd);
    } else if (opt.equals("privilege")) {
      String gid = (String) paramInfo.get("gid");
      // Only reads the group's privilege data; the true argument is passed through to
      // getPrivilege.
      result = getPrivilege(baseDB, gid, true);
      log.info(" set user group privilege {} : {}", cmd, gid);
      logAudit(baseDB, currentUser, "S", null, "Update User Group : " + cmd);
    } else if (opt.equals("updatePrivilege")) {
      String gid = (String) paramInfo.get("gid");
      result = updatePrivilegeContent(baseDB, gid);
      log.info(" update user group privilege {} : {}", cmd, gid);
    } else {
      throw new GenericException("AMPERR_252"); // unknown command
    }
    return result;
  }

  /**
   * Pushes rows from an external authorization module into the local tables. The module code
   * doubles as the name of a top-level group that roots the module's groups and users. 'group'
   * creates missing direct children of that root, 'role' creates or updates duties and their extra
   * columns, and 'user' adds users under matching groups with the named duties. An unknown target
   * throws.
   */
  private ActionResult syncAuthorization(Connection baseDB, UserSession currentUser, Map<String, String> paramInfo, List<Map<String, Object>> data)
      throws PasswordSecurityException, Exception {
    ActionResult result = new ActionResult();
    log.info("synchronize authorization data");
    String module = paramInfo.get("module");
    String target = paramInfo.get("target");
    String groupName = module;

    // as preparation, get group list with module name as root
    if (target.equals("group")) {
      // The whole tree is loaded, but only top-level groups are searched for the root, and only
      // the root's direct children count as existing names.
      GroupDetail groupList = new GroupDetail();
      groupList.children = new ArrayList<GroupDetail>();
      appendGroupList(null, baseDB, groupList);
      GroupDetail parent = null;

      String parentId = null;
      int n = 0, i = groupList.children.size();
      for (; n < i; n++) {
        if (groupList.children.get(n).name.equals(groupName)) {
          parent = groupList.children.get(n);
          parentId = groupList.children.get(n).gid;
          break;
        }
      }
      Set<String> existingGroups = new HashSet<String>();
      if (parent != null) {
        n = 0;
        i = parent.children.size();
        while (n < i) {
          existingGroups.add(parent.children.get(n).name);
          n++;
        }
      }
      // no parent group for the module, it should create first
      if (parentId == null) {
        // With no root found, it is created as a top-level group tagged with the module. addGroup
        // returns the new gid under the data key 'uid'.
        result = addGroup(baseDB, groupName, parentId, null, null, currentUser, module);
        if (!result.success) {
          throw new GenericException("AMPERR_253");
        }
        Map<String, Object> res = (Map<String, Object>) result.data;
        parentId = (String) res.get("uid");
      }
      if (parentId == null) {
        throw new GenericException("AMPERR_254");
      }
      n = 0;
      i = data.size();
      while (n < i) {
        String groupname = (String) ((Map<String, Object>) data.get(n)).get("name");
        // Names already present under the root are skipped. addGroup throws AMPERR_259 on a
        // duplicate, so two payload rows with the same new name stop the sync at the second one.
        if (!existingGroups.contains(groupname)) {
          result = addGroup(baseDB, groupname, parentId, null,
              ((Map<String, Object>) data.get(n)).containsKey("description")
                  ? ((Map<String, Object>) data.get(n)).get("description").toString() : null,
              currentUser, module);
          if (!result.success) {
            throw new GenericException("Error on adding group : " + groupname);
          }
        }
        n++;
      }
    } else if (target.equals("role")) {
      // get all existing duties
      List<DutyRecord> duties = getDutyList(baseDB, currentUser);
      // Existing duties are indexed by name; when names repeat, the last duty in list order wins.
      Map<String, DutyRecord> existingDuties = new HashMap<String, DutyRecord>();
      for (int n = 0, i = duties.size(); n < i; n++) {
        existingDuties.put(duties.get(n).name, duties.get(n));
      }
      List<DutyRecord> sendList = new ArrayList<DutyRecord>();

      for (int n = 0, i = data.size(); n < i; n++) {
        String name = (String) ((Map<String, Object>) data.get(n)).get("name");
        // A payload row naming a predefined ('A') duty stops the whole sync before anything is
        // saved.
        if (existingDuties.containsKey(name) && existingDuties.get(name).dutyType.equals("A")) {
          throw new GenericException(name + " is default role on system. Cannot be altered!");
        }
        DutyRecord blob = null;
        if (existingDuties.containsKey(name)) {
          blob = existingDuties.get(name);
        }
        if (blob == null) {
          blob = new DutyRecord();
          blob.name = name;
          blob.attributes = new HashMap<String, String>();
          sendList.add(blob);
        } else {
          blob.attributes = new HashMap<String, String>();
          sendList.add(blob);
        }

        // Every String value except 'name' becomes an attribute, replacing any attributes loaded
        // before. Values of other types are dropped, so updateDutyAttributes writes null for them.
        Map<String, Object> attributes = (Map<String, Object>) data.get(n);

        Iterator iterator = attributes.keySet().iterator();
        while (iterator.hasNext()) {
          String key = (String) iterator.next();
          if (!key.equals("name") && (data.get(n) instanceof Map)) {
            if (attributes.get(key) instanceof String)
              blob.attributes.put(key, (String) attributes.get(key));
          }
        }
      }
      // Each duty is tagged with the module code before saving; saveDuty creates duties without a
      // sid and then writes their extra columns.
      for (int n = 0, i = sendList.size(); n < i; n++) {
        sendList.get(n).ssoMod = module;
        saveDuty(baseDB, sendList.get(n));
      }
    } else if (target.equals("user")) {
      // Users are placed in the group whose name matches 'groupname' anywhere under the root,
      // otherwise in the root itself. 'dutyname' must be a list, and names without a local duty
      // are dropped.
      GroupDetail groupList = new GroupDetail();
      groupList.children = new ArrayList<GroupDetail>();
      appendGroupList(null, baseDB, groupList);
      GroupDetail parent = null;
      int n = 0, i = groupList.children.size();
      for (; n < i; n++) {
        if (groupList.children.get(n).name.equals(groupName)) {
          parent = groupList.children.get(n);
          break;
        }
      }
      if (parent == null) {
        // A root created here is reread by loadGroup, which gives a GroupDetail without children.
        // flattenGroups then finds nothing, so every user of this call goes into the root.
        ActionResult created = addGroup(baseDB, groupName, null, null, null, currentUser, module);
        parent = loadGroup(baseDB, (String) ((Map<String, Object>) created.data).get("uid"));
      }
      Map<String, GroupDetail> flattenGroupList = new HashMap<String, GroupDetail>();
      flattenGroups(flattenGroupList, parent);

      List<DutyRecord> duties = getDutyList(baseDB, currentUser);
      Map<String, DutyRecord> allDuties = new HashMap<String, DutyRecord>();
      for (n = 0, i = duties.size(); n < i; n++) {
        allDuties.put(duties.get(n).name, duties.get(n));
      }
      for (n = 0, i = data.size(); n < i; n++) {
        Map<String, Object> userDetail = (Map<String, Object>) data.get(n);
        SyncUser user = new SyncUser();
        user.email = (String) userDetail.get("email");
        user.userId = (String) userDetail.get("uname");
        user.password = (String) userDetail.get("upasswd");
        user.name = (String) userDetail.get("name");
        user.ssoMod = groupName;
        user.active = 1;
        String groupname = (String) userDetail.get("groupname");
        // A null or unknown groupname falls back to the root group's gid.
        if (flattenGroupList.containsKey(groupname)) {
          user.groupId = flattenGroupList.get(groupname).gid;
        } else {
          user.groupId = parent.gid;
        }
        List<String> duty = (List<String>) userDetail.get("dutyname");
        user.duties = new ArrayList<DutyRecord>();
        for (int j = 0, k = duty.size(); j < k; j++) {
          if (allDuties.containsKey(duty.get(j))) {
            ((List<DutyRecord>) user.duties).add(allDuties.get(duty.get(j)));
          }
        }
        // Each user is created through users() with active 1, ssoMod set to the module code and no
        // key. users() throws AMPERR_260 when the userid already exists in any mts, which stops
        // the loop at that row.
        users(baseDB, user, false, null, currentUser);
      }
    } else {
      throw new GenericException(target + " does not have option!");
    }
    return result;
  }

  /**
   * Walks the subtree depth first and maps each descendant's name to its GroupDetail; the starting
   * group itself is not added. With repeated names the one visited last wins, for example two
   * 'Sales' groups under different parents leave the later one.
   */
  private void flattenGroups(Map<String, GroupDetail> gids, GroupDetail detail) {
    if (detail.children != null) {
      for (int n = 0, i = detail.children.size(); n < i; n++) {
        gids.put(detail.children.get(n).name, detail.children.get(n));
        flattenGroups(gids, detail.children.get(n));
      }
    }
  }

  /**
   * Maps target group, user or role to the module operation getGroupList, getUserList or
   * getRoleList. Any other target passes a null operation name.
   */
  private ActionResult listByTarget(Connection baseDB, UserSession currentUser, Map<String, String> paramInfo)
      throws GenericException {
    String package_name = null;
    String target = paramInfo.get("target");
    if (target.equals("group")) {
      package_name = "getGroupList";
    } else if (target.equals("user")) {
      package_name = "getUserList";
    } else if (target.equals("role")) {
      package_name = "getRoleList";
    }
    ActionResult result = runAuthorizationModule(baseDB, currentUser, paramInfo, package_name);
    return result;
  }


	/**
	 * Calls an operation on the authorization class of a registered SSO module. The module's
	 * option fields are refreshed from the database first. The 'datasource' entry names a metadata
	 * object whose connection pool supplies a connection, and every other entry becomes a
	 * name-to-first-value invocation parameter. The operation receives the keyword, empty when
	 * absent, together with that map, and its result becomes the payload.
	 */
	private ActionResult runAuthorizationModule(
			java.sql.Connection con, UserSession userSession, Map<String, String> attr,String operation) throws GenericException {

		ActionResult result = new ActionResult();
		log.info("execute authorization module ({})",operation);
		/*
		 * Initialize input parameters
		 */
		String moduleCode = attr.get("module");
		String keyword = attr.get("keyword");
		if (keyword == null) {
			keyword = "";
		}

		SsoModule ssoModule = null;
		Connection cms1 = null;
		ConnectionPool cmsPool = null;
		try {

			// An unknown module code fails with AMPERR_255, which the catch block below wraps
			// again in a new GenericException.
			if (server.environment.getSsoModules().containsKey(moduleCode) == false) {
				throw new GenericException("AMPERR_255");
			}

			/*
			 * Get SSO (authorization) module
			 */
			ssoModule = server.environment.getSsoModules().get(moduleCode);

			/*
			 * Load field set, if not already loaded
			 */
			loadAuthorizationOptions(con, this, userSession, ssoModule);


			/*
			 * Get data source definition from parameters If no data source is provided
			 * the module execution will relay only on his implementation
			 */
			String dta = null;
			ModuleInvoker inv = new ModuleInvoker();
			HashMap<String, Object> invocationParam = new HashMap<>();

			// Only the first value of each entry is used, and entries without values are passed as
			// null.
			for (int i = 0, l = ssoModule.authorization.entries.size(); i < l; i++) {
				if (ssoModule.authorization.entries.get(i).name.equals("datasource")) {
					if (ssoModule.authorization.entries.get(i).values != null
							&& ssoModule.authorization.entries.get(i).values.isEmpty() == false) {
						dta = ssoModule.authorization.entries.get(i).values.get(0).getValue();
					}
				} else {

					String name = ssoModule.authorization.entries.get(i).name;
					String value = null;

					if (ssoModule.authorization.entries.get(i).values != null
							&& ssoModule.authorization.entries.get(i).values.isEmpty() == false) {
						value = ssoModule.authorization.entries.get(i).values.get(0).getValue();
					}
					invocationParam.put(name, value);
				}
			}

			/*
			 * Set data source for module
			 */
			MetadataObject mdo;

			// Without a datasource entry no connection is taken, and 'datasource' maps to null in
			// the parameters.
			if (dta != null && dta.isEmpty() == false) {

				mdo = findMetadata(con, userSession, dta, false);
				if (mdo != null) {
					ConfigSource csig = (ConfigSource) loadObject(con, userSession, mdo,
									3);
					mdo.fillContent(con, userSession, this, csig);
					cmsPool = csig.getConnectionPool(con, this, userSession, server);
				}

				cms1 = server.connectionManager.getConnection(cmsPool, null);
			}

			/*
			 * Set connection for data source
			 */
			invocationParam.put("datasource", cms1);

			/*
			 * Invoke authentication module
			 */
			Object[] args = { new String(keyword), invocationParam };

			// The class name comes from the module's 'class' property. A failed invocation becomes
			// an error carrying the module's message.
			PostProcessResult ppr = inv.invoke(con, null, userSession, server,
					ssoModule.authorization.properties.get("class"), operation, args, null);

			if (ppr.success == false) {
				throw new GenericException("error on execution service (" + ppr.message + ")");
			} else {
				result.payload = ppr.result;
			}

		} catch (Exception ex) {
			// Releases the module connection early and nulls it; the finally block then runs again
			// with the null connection.
			server.connectionManager.releaseConnection(cmsPool, cms1, releaseMode);
			cms1 = null;
			throw new GenericException(ex);
		} finally {

			server.connectionManager.releaseConnection(cmsPool, cms1, releaseMode);
		}

		return result;
	}

	/**
	 * Returns {authorization: {moduleCode: definition}} for each SSO module that has an
	 * authorization part. The map holds the definitions themselves, so the refresh below is
	 * reflected in the payload.
	 */
	private ActionResult getAuthorizationModules(Connection con, UserSession userSession) {
		ActionResult result = new ActionResult();

		log.info("get authorization modules");
		Map<String, Object> root = new HashMap<>();
		Map<String, Object> authField = new HashMap<>();

		root.put("authorization", authField);
		/*
		 * Add only module specified for authentication
		 */
		Map<String, SsoModule> moduleList = server.environment.getSsoModules();
		Iterator<String> iterator = moduleList.keySet().iterator();
		String key;
		SsoModule item;
		while (iterator.hasNext()) {
			key = iterator.next();
			item = moduleList.get(key);
			// Modules without an authorization part are left out and are not refreshed.
			if (item.authorization != null) {
				authField.put(key, item.authorization);
				/*
				 * Load or reload authorization options
				 */
				loadAuthorizationOptions(con, this, userSession, item);
			}
		}

		result.payload = root;

		return result;
	}

	/**
	 * Replaces the stored parameters of one module for the session's mts. The module id comes from
	 * the 'ssomod' request attribute. Old igcsso rows are deleted, then each entry with a
	 * non-empty request parameter of the same name is encoded and stored in chunks of 250
	 * characters numbered by seq from 0. Entries without a value are not stored, so they read back
	 * empty.
	 */
	private ActionResult setAuthorizationModuleParameters(Connection con, UserSession userSession) throws GenericException {

		log.info("set authorization module parameter");

		/*
		 * Get SSO module
		 */
		String modUid = requestContext.attributes.get("ssomod");
		// An unknown 'ssomod' gives a null module; the delete below then reads module.id.
		SsoModule module = server.environment.getSsoModules().get(modUid);
		Map<String, String> data = requestContext.params;

		/*
		 * Delete current module parameters
		 */
		String qs1 = "DELETE FROM igcsso WHERE mtu=? AND ssomod=?";
		try (PreparedStatement ps1 = con.prepareStatement(qs1)) {
			ps1.setString(1, userSession.getMtsCode());
			ps1.setString(2, module.id);
			ps1.executeUpdate();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		/*
		 * Update SQL Parameters
		 */
		releaseMode = 2;
		// releaseMode is already 2 here, because the delete above counts as a write even when the
		// inserts fail.
		String qs2 = "INSERT INTO igcsso (mtu, muid, ssomod, fname, seq, svalue, mdate, cdate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

		try (PreparedStatement ps2 = con.prepareStatement(qs2)) {

			FieldEntry<Object> attrItem;
			String value;
			String stringValue;
			for (int i = 0, l = module.authorization.entries.size(); i < l; i++) {

				attrItem = module.authorization.entries.get(i);

				/*
				 * Get from user provided value (if exists)
				 */
				value = null;
				if (data.containsKey(attrItem.name)) {
					value = data.get(attrItem.name);
				}

				/*
				 * Update instance
				 */
				if (value != null && value.isEmpty() == false) {

					// The value is encoded from its UTF-8 bytes before chunking;
					// loadAuthorizationOptions joins the chunks in seq order and then decodes
					// them.
					stringValue = CommonUtil.encode(value.getBytes(StandardCharsets.UTF_8));
					String spart = null;
					int index = 0;
					int chunkSize = 250;
					int rest = stringValue.length();
					// One muid is generated per value and shared by all of its chunks.
					String uid = CommonUtil.newUid();

					ps2.setString(1, userSession.getMtsCode());
					ps2.setString(2, uid);
					ps2.setString(3, module.id);

					// Example: an encoded length of 600 gives characters 0 to 249 as seq 0, 250 to
					// 499 as seq 1 and 500 to 599 as seq 2. rest goes 600, 350, 100 and then -150,
					// which ends the loop.
					while (rest > 0) {
						/*
						 * Split parameter in chunk
						 */
						if (rest > chunkSize) {
							// Each chunk is 250 characters, except the last, which runs to the end
							// of the string.
							spart = stringValue.substring(0 + index * chunkSize, chunkSize + index * chunkSize);
						} else {
							spart = stringValue.substring(0 + index * chunkSize, stringValue.length());
						}

						ps2.setString(4, attrItem.name);
						ps2.setInt(5, index);
						ps2.setString(6, spart);
						ps2.setLong(7, CommonUtil.now());
						ps2.setLong(8, CommonUtil.now());

						ps2.addBatch();

						rest -= chunkSize;
						index++;
					}
				}
			}
			// All chunks of all entries are sent in one batch after the loop.
			ps2.executeBatch();
			ps2.close();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		releaseMode = 2;
		ActionResult rh = new ActionResult();
		return rh;
	}

	/**
	 * Load and refresh additional options for authorization module.
	 */
	public static void loadAuthorizationOptions(java.sql.Connection con, RequestHandler moduleInstance, UserSession session,
			SsoModule module) {
		// Asks the module class for its option fields through getOptionFields and rebuilds the
		// entries from them: label, type and description as strings, and required as a Boolean
		// that defaults to false. It then fills each entry's first value from the igcsso rows for
		// this module and mts and decodes the values last. Any failure is only logged, which may
		// leave the entries cleared or partly filled.
		try {
			/*
			 * Instantiate service module
			 */
			ModuleInvoker inv = new ModuleInvoker();

			/*
			 * Invoke authentication module
			 */
			Object[] args = {};
			PostProcessResult ppr = inv.invoke(con, null, session, moduleInstance.server,
					module.authorization.properties.get("class"), "getOptionFields", args, null);

			if (ppr.success && ppr.result != null) {

				ArrayList<AuthEntity> providedOptionFields = (ArrayList) ppr.result;
				/*
				 * Add field info from service execution
				 */
				Map<String, FieldEntry<Object>> defOptionFieldsMap = new HashMap<>();
				// Clearing first means a module that returns an empty list ends up with no
				// entries, and stored rows for names it no longer reports are ignored.
				module.authorization.entries.clear();
				int l = providedOptionFields.size();
				for (int i = 0; i < l; i++) {
					FieldEntry<Object> item = new FieldEntry<>();
					item.name = providedOptionFields.get(i).name;
					item.label = providedOptionFields.get(i).getInfo("label") != null
							? providedOptionFields.get(i).getInfo("label").toString() : null;
					item.type = providedOptionFields.get(i).getInfo("type") != null
							? providedOptionFields.get(i).getInfo("type").toString() : null;
					item.description = providedOptionFields.get(i).getInfo("description") != null
							? providedOptionFields.get(i).getInfo("description").toString() : null;
					// A 'required' info value must be a Boolean; any other type fails the cast,
					// and the exception is caught and logged below.
					item.required = providedOptionFields.get(i).getInfo("required") != null
							? ((Boolean) providedOptionFields.get(i).getInfo("required"))
							: false;
					module.authorization.entries.add(item);
					defOptionFieldsMap.put(item.name, item);
				}

				/*
				 * Load data from SQL
				 */
				String qst = "SELECT ssomod, fname, seq, svalue FROM igcsso WHERE ssomod=? AND mtu=? ORDER BY fname, seq";

				// Rows come ordered by fname and seq, so for each field the seq 0 chunk arrives
				// before its continuations.
				try (PreparedStatement ps = con.prepareStatement(qst)) {
					ps.setString(1, module.id);
					ps.setString(2, session.getMtsCode());
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						String name = rs.getString("fname");
						int seq = rs.getInt("seq");
						String value = rs.getString("svalue");

						if (defOptionFieldsMap.containsKey(name)) {
							// seq 0 creates the value, and later seqs append to it; for example
							// chunks 'ab' with seq 0 and 'cd' with seq 1 give 'abcd' before
							// decoding.
							if (seq == 0) {
								(defOptionFieldsMap.get(name)).addValue(value, null);
							} else {
								(defOptionFieldsMap.get(name)).values.get(0)
										.setValue((defOptionFieldsMap.get(name)).values.get(0).getValue() + value);
							}

						}
					}
					rs.close();
				} catch (SQLException ex) {
					throw new GenericException(ex);
				}

				/*
				 * Decode values
				 */
				for (int i = 0, k = module.authorization.entries.size(); i < k; i++) {
					// Only the first value of each entry is decoded; entries without stored rows
					// keep no values.
					if (module.authorization.entries.get(i).values != null
							&& module.authorization.entries.get(i).values.isEmpty() == false) {
						module.authorization.entries.get(i)
								.values.get(0).setValue(CommonUtil.decode(module.authorization.entries.get(i)
										.values.get(0).getValue()));
					}
				}
			}
		} catch (Exception ex) {
			log.error("error on authorization module {}",module.id,ex);
		}
	}

	/**
	 * Returns the PermissionSet stored for a duty as a type-108 child named by the sid under a
	 * type-1 'features' folder. The folder is created when missing, and so is the child. A new
	 * child is seeded from the static definition at /SYS_Config/feature/<sid>, or left empty when
	 * there is none.
	 */
	private ActionResult getDutyFeatures(Connection con, UserSession userSession, String sid) throws GenericException {
		log.info("get duty features");
		ActionResult rq = new ActionResult();

		String typ = null;
		String mts = null;
		// For a predefined ('A') duty, the duty's own mts is put on the session as mtsOverride
		// during the lookups below and reset to null before returning.
		String qs = "SELECT sid, pstatus, mts, dname, dutytype FROM igcduty WHERE sid=?";
		try (PreparedStatement ps = con.prepareStatement(qs)) {
			ps.setString(1, sid);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				typ = rs.getString("dutytype");
				mts = rs.getString("mts");
			}
			rs.close();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		/*
		 * Overrid MTS in user session only for duty owner
		 */
		if (typ != null && typ.equals("A")) {
			/*
			 * Set MTS for user in case it is duty owner
			 */
			userSession.mtsOverride = mts;
		}

		/*
		 * Get feature path from object store
		 */
		String fspt = "/SYS_Config/feature/" + sid;

		/*
		 * Get feature folder
		 */
		MetadataObject mt = null;

		// The folder is looked up under the session's mts code by the name 'features' and type 1.
		mt = findContent(con, userSession.getMtsCode(), "features",
				1);

		if (mt == null) {
			// Create node

			ConnectionSettings c = new ConnectionSettings();
			c.uid = CommonUtil.newUid();
			c.projectId = CommonUtil.newUid();
			c.type = 1;

			// Saves the folder under a new uid and looks it up again, so mt refers to the stored
			// object and its itemUid.
			saveContent(
					con, userSession, c.uid, c.uid, 1, "features", null,
					c, null, 7,
							true, userSession.internalId, userSession.internalId, false, c.sortSeq);

			mt = findContent(con, userSession.getMtsCode(), "features",
					1);
		}

		/*
		 * Get or create definition for specified SID
		 */
		MetadataObject mt1 = null;

		// The duty's set is the child of type 108 whose name is the sid.
		mt1 = findChildObject(con, userSession, mt, sid, 108);

		PermissionSet m1 = null;

		if (mt1 == null) {

			/*
			 * If node do not exists get or create node for copy default static
			 * definition
			 */
			m1 = (PermissionSet) loadContent(con, userSession.getMtsCode(),
					fspt, true, false);
			// A missing static definition gives an empty set with an empty entries list, so
			// callers can iterate it.
			if (m1 == null) {
				m1 = new PermissionSet();
				m1.entries = new ArrayList<>();
			}

			/*
			 * Assign element to specific definitions
			 */

			m1.uid = CommonUtil.newUid();
			// Links the new set to the features folder, so findChildObject finds it on later
			// calls.
			m1.projectId = mt.itemUid;

			/*
			 * Update to SQL storage
			 */

			saveContent(con, userSession, m1.uid, m1.projectId, 108, sid,
					null, m1, null, 7,
					true, userSession.internalId, userSession.internalId, false,
					0);

		} else {
			/*
			 * Get static object from content stream
			 */

			m1 = (PermissionSet) loadObject(con, userSession, mt1,
					3);

		}

		rq.payload = m1;
		// Reset here only on a normal return; a thrown GenericException leaves the override as set
		// above.
		userSession.mtsOverride = null;
		return rq;
	}

	/**
	 * Reads features.json from the config folder into a Feature tree and returns its top-level
	 * list. A missing or unreadable file gives an empty result.
	 */
	private ActionResult getFeaturesInfo() throws IOException {

		log.info("get features info");
		ActionResult rs = new ActionResult();

		String fileName = server.paths.getConfigFolder() + "features.json";
		File f = new File(fileName);

		if (!f.exists() || !f.canRead()) {
			return rs;
		}

		JsonNode root = igcServer.objectMapper.readTree(f);
		Feature item = igcServer.objectMapper.treeToValue(root, Feature.class);

		// The payload is set before assignFeaturePaths runs, but it refers to the same list that
		// gets modified, so the returned items carry their paths.
		rs.payload = item.features;
		assignFeaturePaths(item, null);
		return rs;
	}

	/**
	 * Sets each node's path to its ancestors' ids joined with '-'. For example, ids ig_mngr,
	 * ig_sys and ig_ft nested in that order give 'ig_mngr-ig_sys-ig_ft', the same form of key that
	 * buildFeatureMap grants.
	 */
	private void assignFeaturePaths(Feature root, String parent) {
		if (root.features == null) {
			return;
		}
		String key;
		for (int i = 0, l = root.features.size(); i < l; i++) {
			if (parent == null) {
				key = root.features.get(i).id;
			} else {
				key = parent + "-" + root.features.get(i).id;
			}
			root.features.get(i).path = key;
			assignFeaturePaths(root.features.get(i), key);
		}
	}

	/**
	 * Finds the email of a user who holds the LocalAdmin or AdminGroup duty in the given group or
	 * any of its ancestors. The group's node is split on '@', and each part is bound as an
	 * alternative gid. Returns null when the group is unknown or no such user exists.
	 */
	private String getLocalAdminEmail(Connection con, String gid) throws GenericException {

		log.info("get local admin email for notification");

		String qsb;
		String email = null;

		qsb = "SELECT node, mid FROM igcdepts WHERE gid=? AND mts=?";

		try (PreparedStatement ps1 = con.prepareStatement(qsb)) {
			ps1.setString(1, gid);
			ps1.setString(2, userSession.getMtsCode());
			ResultSet rs = ps1.executeQuery();
			String node = null;
			String[] nodes;

			if (rs.next()) {
				node = rs.getString("node");

				ArrayList<Object> userParams = new ArrayList<>();

				// For example, 'NODE@p@g' gives the parts NODE, p and g, so members of the group
				// and of every ancestor qualify.
				nodes = node.split("@");

				qsb = "SELECT igcdepts.gid AS gid, igcdepts.dname AS name, igcdepts.node AS node, igcusers.email AS email "
						+ "FROM igcdepts INNER JOIN igcusers ON igcdepts.gid=igcusers.gid "
						+ "INNER JOIN igcuserduty ON igcusers.iuid=igcuserduty.iuid "
						+ "INNER JOIN igcduty ON igcuserduty.sid=igcduty.sid "
						+ "WHERE igcduty.mts=? AND (igcduty.dname=? OR igcduty.dname=?) AND (";

				/*
				 * Always add first search params to list for binding
				 */
				userParams.add(userSession.getMtsCode());
				// These two duty names are bound as literal parameters beside the mts code, in the
				// order of the placeholders in the query.
				userParams.add("LocalAdmin");
				userParams.add("AdminGroup");

				String where1 = null;
				for (int i = 0; i < nodes.length; i++) {
					if (nodes[i].equals("node")) {
						continue;
					}
					gid = nodes[i];
					if (where1 == null) {
						where1 = "(igcdepts.gid=?)";
						userParams.add(gid);
					} else {
						where1 = where1 + " OR (igcdepts.gid=?)";
						userParams.add(gid);
					}
				}
				// Sorting node descending puts longer nodes with the same prefix first; for
				// example 'NODE@p@g' comes before 'NODE@p', so an admin in the group itself is
				// preferred over one in its parent.
				qsb = qsb + where1 + ") ORDER BY igcdepts.node DESC";

				try (PreparedStatement ps = con.prepareStatement(qsb)) {
					SqlUtil.bindParams(ps,
							userParams, 0);
					rs = ps.executeQuery();

					// Only the first row is used; with no match, email stays null.
					if (rs.next()) {
						email = rs.getString("email");
					}
				} catch (SQLException ex) {
					throw new GenericException(ex);
				}

			}
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		return email;
	}

	/**
	 * Writes the 'privilege' parameter into the group's igcdepts row in the session's mts. lacc
	 * and cacc are added to the SET only when those parameters are present, so absent ones keep
	 * their stored values. Returns null.
	 */
	private ActionResult updatePrivilegeContent(Connection con, String gid) throws GenericException {
		log.info("updating privilege content");

		ActionResult rslt = null;

		/*
		 * Read parameters
		 */
		Map<String, String> req = requestContext.params;
		String privilege = requestContext.params.get("privilege");

		/*
		 * Prepare statement
		 */

		String qsb = "UPDATE igcdepts SET privilege=?";
		ArrayList<Object> userParams = new ArrayList<>();

		userParams.add(privilege);
		if (req.get("lacc") != null) {
			qsb = qsb + ", lacc=?";
			userParams.add(req.get("lacc"));
		}
		if (req.get("cacc") != null) {
			qsb = qsb + ", cacc=?";
			userParams.add(req.get("cacc"));
		}

		// Parameter order follows the SQL as built: privilege, then lacc and cacc when added, then
		// gid and mts.
		qsb = qsb + " WHERE gid=? AND mts=?";
		userParams.add(gid);
		userParams.add(userSession.getMtsCode());

		try (PreparedStatement ps = con.prepareStatement(qsb)) {
			SqlUtil.bindParams(ps,
					userParams, 0);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		releaseMode = 2;

		return rslt;
	}

	/**
	 * Stores the dtz, dfrm and a1 parameters for user iuid in the handler's mts; missing
	 * parameters are written as null. It then copies the date format and time zone onto the given
	 * session.
	 */
	private ActionResult changeUserPreferences(Connection con, UserSession userSession, String iuid) throws GenericException {
		log.info("change user preferences");
		ActionResult rs = new ActionResult();

		/*
		 * Get parameters
		 */
		String tze = null;
		String dfrm = null;
		String a1 = null;

		tze = requestContext.params.get("dtz");
		dfrm = requestContext.params.get("dfrm");
		a1 = requestContext.params.get("a1");

		/*
		 * Assign preferences
		 */
		String qs = "UPDATE igcusers SET dtz=?, dfrm=?, a1=? WHERE iuid=? AND mts=?";
		try (PreparedStatement ps = con.prepareStatement(qs)) {
			ps.setString(1, tze);
			ps.setString(2, dfrm);
			ps.setString(3, a1);
			ps.setString(4, iuid);
			ps.setString(5, this.userSession.getMtsCode());
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		releaseMode = 2;

		// dfrm is copied even when null, while a null or empty dtz leaves the session's zone as it
		// was.
		userSession.dateFormat = dfrm;
		// An unknown zone id gives GMT, as TimeZone.getTimeZone does.
		if (tze != null && tze.isEmpty() == false) {
			userSession.timeZone = TimeZone.getTimeZone(tze);
		}
		return rs;
	}

	/**
	 * Sets igcusers.active to the parsed status for the user in the handler's mts. Elsewhere in
	 * this class 1 is set by activateGroup and 2 by removeGroup. Returns null.
	 */
	private ActionResult changeUserStatus(Connection con, String uid, String status) throws GenericException {
		log.info("change user status");

		ActionResult rh = null;

		// A non-numeric status throws NumberFormatException before any SQL runs.
		int active = Integer.parseInt(status);

		String qsb = "UPDATE igcusers SET active=? WHERE iuid=? AND mts=?";

		try (PreparedStatement ps = con.prepareStatement(qsb)) {
			ps.setInt(1, active);
			ps.setString(2, uid);
			ps.setString(3, userSession.getMtsCode());
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		this.releaseMode = 2;

		return rh;
	}



	/**
	 * Erases a group subtree. Predefined ('A') groups are refused, and while any user's node
	 * starts with the group's node the erase is refused with error 305. Otherwise every non-'A'
	 * group in the subtree loses its igcdepts row, its 'G' duty, its igcms contents and its
	 * igcobjectauth rows.
	 */
	private ActionResult deleteGroupPermanently(Connection con) throws GenericException {
		log.info("permanant group deletion");
		ActionResult result = new ActionResult();
		String gid = requestContext.params.get("gid");
		// A missing or empty gid throws AMPERR_256.
		if (gid == null || gid != null && gid.isEmpty())
			throw new GenericException("AMPERR_256");

		String node = "", dname = "", dtype = "";
		String query = "SELECT node, dname, pid, dtype FROM igcdepts WHERE gid=? AND mts=?";
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, gid);
			stmt.setString(2, userSession.getMtsCode());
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

		// Users anywhere below the group block the erase; they have to be moved or deleted first.
		query = "SELECT userid, uname FROM igcusers WHERE mts=? AND node LIKE ?";
		boolean haveSubUsers = false;
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, userSession.getMtsCode());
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
			// The same prefix match collects the group and all its descendants, for example
			// 'NODE@g%' matches 'NODE@g' and 'NODE@g@c'.
			query = "SELECT gid, dname, pid, dtype FROM igcdepts WHERE mts=? AND node LIKE ?";
			List<String> gids = new ArrayList<>();
			try (var stmt = con.prepareStatement(query)) {
				stmt.setString(1, userSession.getMtsCode());
				stmt.setString(2, node + "%");
				var rs2 = stmt.executeQuery();
				while (rs2.next()) {
					String gid1 = rs2.getString("gid");
					rs2.getString("pid");
					var dtype1 = rs2.getString("dtype");
					var dname1 = rs2.getString("dname");
					// Predefined groups inside the subtree are logged and kept while the rest are
					// deleted.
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
				// Each gid also keys the group's 'G' duty (whose sid equals the gid, as
				// replaceUserDuties creates it) and the igcms and igcobjectauth rows, so the same
				// value is bound in all four deletes.
				for (int i = 0; i < size; i++) {
					String tmp = task.get(i);
					log.info("delete deps {}", tmp);
					query = "DELETE FROM igcdepts WHERE gid=? AND mts=?";
					try (var pstmt = con.prepareStatement(query)) {
						pstmt.setString(1, tmp);
						pstmt.setString(2, userSession.getMtsCode());
						pstmt.executeUpdate();
					} catch (SQLException e) {
						throw new GenericException(e);
					}
					releaseMode = 2;

					log.info("delete duty {}", tmp);
					query = "DELETE FROM igcduty WHERE sid=? AND dutytype=? AND mts=?";
					try (var pstmt = con.prepareStatement(query)) {
						pstmt.setString(1, tmp);
						pstmt.setString(2, "G");
						pstmt.setString(3, userSession.getMtsCode());
						pstmt.executeUpdate();
					} catch (SQLException e) {
						throw new GenericException(e);
					}
					releaseMode = 2;

					log.info("delete group folder contents {}", tmp);
					query = "DELETE FROM igcms WHERE iuid=? AND mts=?";
					try (var pstmt = con.prepareStatement(query)) {
						pstmt.setString(1, tmp);
						pstmt.setString(2, userSession.getMtsCode());
						pstmt.executeUpdate();
					} catch (SQLException e) {
						throw new GenericException(e);
					}
					releaseMode = 2;

					log.info("delete object auth {}", tmp);
					query = "DELETE FROM igcobjectauth WHERE sid=? AND mts=?";
					try (var pstmt = con.prepareStatement(query)) {
						pstmt.setString(1, tmp);
						pstmt.setString(2, userSession.getMtsCode());
						pstmt.executeUpdate();
					} catch (SQLException e) {
						throw new GenericException(e);
					}
					releaseMode = 2;
				}
			}
		}
		return result;
	}

	/**
	 * Renames a group and sets its description and dept_id, unless the group is predefined ('A')
	 * or a sibling already has the new name. The gid must exist in the session's mts, since the
	 * parent prefix is cut from its node.
	 */
	private ActionResult updateGroupInfo(Connection con, String gid, String fname, String det, String doid) throws GenericException {
		log.info("update group information");
		ActionResult result = new ActionResult();
		String node = "";
		String query = "SELECT node, dname, pid, dtype FROM igcdepts WHERE gid=? AND mts=?";
		boolean isDone = false;
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, gid);
			stmt.setString(2, userSession.getMtsCode());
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
			// For example, for node 'NODE@p@g1' the parent prefix is 'NODE@p'.
			String parentPrefix = node.substring(0, node.lastIndexOf("@"));
			// siblings share the parent prefix and the same depth
			query = "SELECT node, dname FROM igcdepts WHERE mts=? AND node LIKE ? AND gid != ?";
			try (var stmt = con.prepareStatement(query)) {
				stmt.setString(1, userSession.getMtsCode());
				stmt.setString(2, parentPrefix + "@" + "%");
				stmt.setString(3, gid);
				var rs = stmt.executeQuery();
				while (rs.next()) {
					var node1 = rs.getString("node");
					var dname1 = rs.getString("dname");
					// Siblings share the prefix and have their last '@' at the same index; for
					// example 'NODE@p@g2' counts, while the deeper 'NODE@p@g1@c' does not. The
					// group itself is excluded by gid, so keeping its current name passes.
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
				// Runs only when neither check refused, so a refused request changes nothing.
				query = "UPDATE igcdepts SET dname=?, description=?, dept_id=? WHERE gid=? AND mts=?";
				try (PreparedStatement stmt = con.prepareStatement(query)) {
					stmt.setString(1, fname);
					stmt.setString(2, det);
					stmt.setString(3, doid);
					stmt.setString(4, gid);
					stmt.setString(5, userSession.getMtsCode());
					stmt.executeUpdate();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				releaseMode = 2;
			}
		}
		return result;
	}

	/**
	 * Soft-removes a group subtree by setting active=2 on every group and user whose node starts
	 * with the group's node. A missing gid or an unknown group returns an empty result, and
	 * predefined groups are refused.
	 */
	private ActionResult removeGroup(Connection con) throws GenericException {
		log.info("remove group");
		ActionResult result = new ActionResult();
		String gid = requestContext.params.get("gid");
		if (gid == null || gid != null && gid.isEmpty())
			return result;

		String node = "", dname = "";
		String query = "SELECT node, dname, dtype FROM igcdepts WHERE gid=? AND mts=?";
		String dtype = "";
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, gid);
			stmt.setString(2, userSession.getMtsCode());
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

		// Without a node the LIKE patterns below would not be limited to a subtree, so the method
		// returns early.
		if (node == null || node.isEmpty()) {
			return result;
		}

		if (dtype != null && dtype.equals("A")) {
			result = errorResult(900, dname + " remove is not allowed", null);
			return result;
		}

		// Groups are deactivated first and users second, both matched by the node prefix in the
		// session's mts.
		query = "UPDATE igcdepts SET active=2 WHERE node LIKE ? AND mts=?";
		try (PreparedStatement stmt = con.prepareStatement(query)) {
			stmt.setString(1, node + "%");
			stmt.setString(2, userSession.getMtsCode());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		releaseMode = 2;

		query = "UPDATE igcusers SET active=2 WHERE node LIKE ? AND mts=?";
		try (PreparedStatement stmt = con.prepareStatement(query)) {
			stmt.setString(1, node + "%");
			stmt.setString(2, userSession.getMtsCode());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		releaseMode = 2;

		return result;
	}

	/**
	 * Reverses removeGroup by setting active=1 on the groups and users of the subtree. A null gid
	 * throws AMPERR_257, while an empty or unknown gid returns an empty result because no node is
	 * found.
	 */
	private ActionResult activateGroup(Connection con) throws GenericException {
		log.info("activate groups");
		ActionResult result = null;
		String gid = requestContext.params.get("gid");
		if (gid == null)
			throw new GenericException("AMPERR_257");
		String node = "";

		String query = "SELECT node FROM igcdepts WHERE gid=? AND mts=?";
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, gid);
			stmt.setString(2, userSession.getMtsCode());
			var rs1 = stmt.executeQuery();
			if (rs1.next())
				node = rs1.getString(1);
			rs1.close();
			rs1 = null;
		} catch (SQLException e) {
			throw new GenericException(e);
		}

		if (node == null || node.isEmpty()) {
			return new ActionResult();
		}

		// releaseMode is set only after both updates have run.
		query = "UPDATE igcdepts SET active=1 WHERE node LIKE ? AND mts=?";
		try (PreparedStatement stmt = con.prepareStatement(query)) {
			stmt.setString(1, node + "%");
			stmt.setString(2, userSession.getMtsCode());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}

		query = "UPDATE igcusers SET active=1 WHERE node LIKE ? AND mts=?";
		try (PreparedStatement stmt = con.prepareStatement(query)) {
			stmt.setString(1, node + "%");
			stmt.setString(2, userSession.getMtsCode());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		releaseMode = 2;
		result = new ActionResult();
		return result;
	}

	/**
	 * Creates an igcmts row named by the 'name' entry, refusing a name already in use
	 * (AMPERR_258), and then seeds the new tenant. The caller's ReportStyle and, when the caller's
	 * mts lacks one, a systemconfig item are prepared before switching the session over to the new
	 * tenant.
	 */
	public ActionResult createTenant(Connection con, Map<String, String> map, UserSession ak) throws GenericException {
		log.info("create tenant");
		ActionResult result = new ActionResult();
		String tid = CommonUtil.generateId();
		var isDuplicate = false;
		String name = map.get("name");

		// The name check covers all tenants, matching the stored name exactly.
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

		// A new tenant starts with pstatus '1', the same value updateTenant sets on activate.
		query = "INSERT INTO igcmts (mtu, mtname, mdate, pstatus, a1, a2) VALUES (?, ?, ?, ?, ?, ?)";
		try (var stmt = con.prepareStatement(query)) {
			stmt.setString(1, tid);
			stmt.setString(2, name);
			stmt.setLong(3, CommonUtil.currentTime());
			stmt.setString(4, "1");
			stmt.setString(5, map.get("a1"));
			stmt.setString(6, map.get("a2"));
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		releaseMode = 2;

		// The fixed id passed to grantAccess in Step-2 as the template tenant.
		String sampleTenantId = "0122483f-0155fb4d";
		String oid;
		String uid = null;

		oid = CommonUtil.generateId();
		uid = oid;

		ReportStyle style = null;
		// The style is read from the caller's own mts before the switch.
		ActionResult r1 = RequestHandler.loadRecord(con, server, "ReportStyle", ak.getMtsCode());
		style = (ReportStyle) r1.data;

		ParameterHolder sysConfig = null;
		// A configuration is prepared only when the caller's mts has no type-104 systemconfig
		// item; otherwise sysConfig stays null, and storeSystemConfig writes nothing for the new
		// tenant.
		if (findContent(con, ak.getMtsCode(), "systemconfig", 104) == null) {
			String dsname = "systemconfig";

			sysConfig = (ParameterHolder) loadContent(con, ak.getMtsCode(), "/SYS_Config/" + dsname, true, false);
			sysConfig.contentId = CommonUtil.generateId();
			sysConfig.revisionId = CommonUtil.generateId();
			sysConfig.database = ak.getMtsCode();

			sysConfig.setAttribute(1, ak.getMtsCode());
			if (ak != null) {
				saveContent(con, ak, sysConfig.contentId, sysConfig.contentId, 104, dsname, null, sysConfig,
						null, 7, true, ak.internalId, ak.internalId, false, 0);
				findContent(con, ak.getMtsCode(), "systemconfig", 102);
			}
		}
		// The finally block resets the override even when a seeding step throws, so the session
		// does not stay on the new tenant.
		userSession.mtsOverride = tid; // enter tenant
		try {

		/*** [Step-1] create the connections record ***/
		ConnectionSettings cs = new ConnectionSettings();
		// The same generated id serves as both the uid and the project id of the Connections
		// record.
		saveContent(con, ak, uid, uid, 1, "Connections", "", cs, "", 2, true, userSession.internalId,
				userSession.internalId, false, 0);

		/*** [Step-2] clone template tenant ***/
		if (sampleTenantId != null)
			grantAccess(con, ak, uid, sampleTenantId, true, true);

		/*** [Step-3] creating root group ***/
		CommonUtil.generateId();
		// RootGroup has no parent, so addGroup gives it the node 'NODE@' followed by its new gid.
		addGroup(con, "RootGroup", null, "", "", userSession, null);

		/*** [Step-4] storing report style and system configuration ***/
		storeReportStyle(con, "ReportStyle", style);
		storeSystemConfig(con, "systemconfig", sysConfig);

		} finally {
			/*** [Step-5] leave the tenant ***/
			userSession.mtsOverride = null;
		}

		// Runs after the override is reset. With no post class configured it does nothing, and its
		// result is not read.
		runPostProcessor(con, "onTenantCreated", tid, name);
		final Map<String, String> data = new HashMap<>();
		data.put("mtu", tid);
		data.put("mtname", name);
		result.data = data;
		return result;
	}

	/**
	 * Writes the report style as the current option record of its type of the tenant the session
	 * works on. Nothing is written when there is no style.
	 */
	private void storeReportStyle(Connection con, String optionType, ReportStyle style) throws GenericException {
		if (style != null) {
			updateContent(con, optionType, style);
		}
	}

	/**
	 * Writes the system configuration as the system configuration item (type 104) of the tenant
	 * the session works on, under a new uid. Nothing is written when there is no configuration.
	 */
	private void storeSystemConfig(Connection con, String name, ParameterHolder sysConfig) throws GenericException {
		// Fresh content and revision ids are generated again, so the new tenant's copy does not
		// reuse the ids it was saved under for the caller.
		if (sysConfig == null) {
			return;
		}
		String mts = userSession.getMtsCode();
		sysConfig.contentId = CommonUtil.generateId();
		sysConfig.revisionId = CommonUtil.generateId();
		sysConfig.database = mts;
		sysConfig.setAttribute(1, mts);
		saveContent(con, userSession, sysConfig.contentId, sysConfig.contentId, 104, name, null, sysConfig, null, 7, true,
				userSession.internalId, userSession.internalId, false, 0);
	}

	/**
	 * Invokes the named hook on the class configured as post_class under tenant_post_proc, passing
	 * the connection, this handler, the tenant id and the name. Returns null when no class is
	 * configured. tid and name must be non-null, since they are copied with new String.
	 */
	private PostProcessResult runPostProcessor(Connection con, String hookName, String tid, String name) throws GenericException {
		PostProcessResult result = null;
		String postProc = server.environment.getValue("tenant_post_proc", "post_class");
		if (postProc != null && !postProc.isEmpty()) {
			ModuleInvoker loader = new ModuleInvoker();
			Object[] args = new Object[4];
			args[0] = con;
			args[1] = this;
			args[2] = new String(tid);
			args[3] = new String(name);
			result = loader.invoke(con, null, userSession, server, postProc, hookName, args, null);
		}
		return result;
	}



	
	/**
	 * Changes the tenant row picked by paramMap 'mts': activate sets pstatus 1, delete 0 and erase
	 * 2, and rename sets the lowercased name together with a1 and a2. An unknown mts or a null
	 * paramMap changes nothing. erase then calls the onTenantDropped hook with the old name.
	 */
	private ActionResult updateTenant(Connection connection, String actionName) throws GenericException {
		log.info("update tenant");
		ActionResult result = new ActionResult();
		if (requestContext.paramMap != null) {
			String mts = requestContext.paramMap.get("mts");
			String a1 = requestContext.paramMap.get("a1");
			String a2 = requestContext.paramMap.get("a2");
			String qualification = requestContext.paramMap.get("mts");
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
			
			// The name is lowercased for every action, so the 'name' entry must be present even
			// for activate, delete and erase.
			newMtname = requestContext.paramMap.get("name").toLowerCase();
			
			// A tenant currently called ROOT, in any case, keeps the name 'ROOT' on rename. A name
			// used by another tenant is refused.
			if (exists && actionName.equals("rename")) {
				if (mtname != null && mtname.equalsIgnoreCase("ROOT")) {
					newMtname = "ROOT";
				}
				
				// 'mtu <> ?' leaves out the tenant itself, so renaming to its current name passes.
				sql = "SELECT mtu, mtname FROM igcmts WHERE mtname=? AND mtu <> ?";
				boolean nameTaken = false;
				try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
					pstmt.setString(1, newMtname);
					pstmt.setString(2, qualification);
					ResultSet rs = pstmt.executeQuery();
					if (rs.next()) {
						nameTaken = true;
					}
					rs.close();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				if (nameTaken) {
					// MT name is not available.
					throw new GenericException(String.format("Tenant name %s is not available.", requestContext.paramMap.get("name")));
				}
			}

			if (exists) {
				sql = null;
				List<Object> params = new ArrayList<Object>();
				if (actionName.equals("activate")) {
					sql = "UPDATE igcmts SET pstatus=?, mdate=? WHERE mtu=?";
					params.add("1");
					params.add(CommonUtil.currentTimeMillis());
					params.add(mts);
				} else if (actionName.equals("delete")) {
					sql = "UPDATE igcmts SET pstatus=?, mdate=? WHERE mtu=?";
					params.add("0");
					params.add(CommonUtil.currentTimeMillis());
					params.add(mts);
				} else if (actionName.equals("erase")) {
					sql = "UPDATE igcmts SET pstatus=?, mdate=? WHERE mtu=?";
					params.add("2");
					params.add(CommonUtil.currentTimeMillis());
					params.add(mts);
				} else if (actionName.equals("rename")) {
					// Renaming also requires isValidName; for example 'team1' and 'a-b' pass,
					// while '1-b' fails.
					if (newMtname == null || newMtname.isEmpty() || !isValidName(newMtname)) {
						throw new GenericException("TENANT_NAME_NOT_ALLOWED");
					}
					log.debug("Tenant name changes : {} -> {}", mtname, newMtname);
					sql = "UPDATE igcmts SET mtname=?, mdate=?, a1=?, a2=? WHERE mtu=?";
					params.add(newMtname);
					params.add(CommonUtil.currentTimeMillis());
					params.add(a1);
					params.add(a2);
					params.add(mts);
				}
				
				// handleTenants passes only these four actions, so sql is always set here.
				try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
					SqlUtil.bindParams(pstmt, params, 0);
					pstmt.executeUpdate();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				releaseMode = 2;
				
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
		// An empty or null name is rejected. Otherwise a name fails only when it is not
		// alphanumeric and its first character is not a letter; for example '1-b' fails, while
		// 'a-b' passes.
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

	/**
	 * Adds a group under pid, or at the top level when pid is null, after checking that no sibling
	 * in the session's mts has the same dname (AMPERR_259). The row is active, of type 'C', and
	 * tagged with deptId and ssomod. The new gid is returned under the data key 'uid' with success
	 * set.
	 */
	private ActionResult addGroup(Connection connection, String dname, String pid, String deptId, String description, UserSession session, String ssomod) throws GenericException {
		log.info("adding new group");
		ActionResult result = new ActionResult();
		String uid = CommonUtil.newUid();
		String sql = null;
		boolean foundDup = false;
		List<Object> params = new ArrayList<Object>();
				
		// Siblings are found by pid, or by a null pid for top-level groups, so the same name may
		// appear under different parents.
		if (pid != null) {
			sql = "SELECT gid FROM igcdepts WHERE dname=? AND pid=? AND mts=?";
			params.add(dname);
			params.add(pid);
			params.add(userSession.getMtsCode());
		} else {
			sql = "SELECT gid FROM igcdepts WHERE dname=? AND pid is null AND mts=?";
			params.add(dname);
			params.add(userSession.getMtsCode());
		}
		
		try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
			SqlUtil.bindParams(pstmt, params, 0);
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
					pstmt.setString(2, userSession.getMtsCode());
					ResultSet rs = pstmt.executeQuery();
					if (rs.next()) {
						node = rs.getString(1);
					}
					rs.close();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				// The node is the parent's node plus '@' and the new uid; for example parent
				// 'NODE@p1' gives 'NODE@p1@u9'. An unknown pid leaves the parent node empty, which
				// gives '@u9'.
				node += "@" + uid;
			} else {
				node = "NODE@" + uid;
			}
			
			sql = "INSERT INTO igcdepts (gid, dname, active, mdate, pid, node, description, dtype, mts, dept_id, ssomod) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				pstmt.setString(1, uid);
				pstmt.setString(2, dname);
				pstmt.setInt(3, 1);
				pstmt.setLong(4, CommonUtil.currentTimeMillis());
				pstmt.setString(5, pid);
				pstmt.setString(6, node);
				pstmt.setString(7, description);
				pstmt.setString(8, "C");
				pstmt.setString(9, userSession.getMtsCode());
				pstmt.setString(10, deptId);
				pstmt.setString(11, ssomod);
				pstmt.executeUpdate();
			} catch (SQLException e) {
				throw new GenericException(e);
			}
			releaseMode = 2;
			
			// Callers such as syncAuthorization read the new gid from this map under 'uid'.
			Map<String, String> addInfo = new HashMap<String, String>();
			addInfo.put("uid", uid);
			result.success = true;
			result.data = addInfo;
		}
		
		return result;
	}

	/**
	 * Changes the caller's own password after checking the old one. The caller must exist by
	 * userid in the mts, and the stored hash must match one recomputed from the old password; a
	 * mismatch gives error 900. The new password must satisfy the security password_rule
	 * (AMPERR_143) and is stored with hashPassword, salted with the iuid.
	 */
	private ActionResult updatePassword(Connection connection, UserSession session, Map<String, String> params, PrivateKey privateKey) throws GenericException, PasswordSecurityException {
		log.info("update password");
		SyncUser userSync = new SyncUser();
		ActionResult result = new ActionResult();
		if (isUserRegistered(connection, session.userId, userSync, false, true)) {
			String sql = "SELECT upasswd FROM igcusers WHERE iuid=? AND mts=?";
			String dbOldPasswd = null;
			String encOldPassword = params.get("oldpassword");
			
			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				// The old password is decrypted with the key when there is one; without a key, it
				// is compared as sent.
				if (privateKey != null) {
					encOldPassword = CommonUtil.decrypt(privateKey, encOldPassword);
				}
				pstmt.setString(1, session.internalId);
				pstmt.setString(2, userSession.getMtsCode());
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					// The stored hash is uppercased for the comparison; a NULL upasswd would fail
					// here.
					dbOldPasswd = rs.getString("upasswd").toUpperCase();
				} else {
					result = errorResult(900, "User not found", null);
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				throw new GenericException(e);
			}
			
			if (result.error == null) {			
				String varc = null;
				// Stored values beginning '{SHA2}' are compared with hashPassword salted with the
				// iuid; any other stored value is compared with a hex digest of the old password.
				if (dbOldPasswd.startsWith("{SHA2}")) {
					varc = CommonUtil.hashPassword(encOldPassword, session.internalId);
				} else {
					varc = CommonUtil.digest(encOldPassword);
					varc = CommonUtil.toHex(varc);
					if (dbOldPasswd.indexOf(":") > -1) {
						// The iuid is split at its first '-'; for each half, the first 10
						// characters of its digest in uppercase hex are kept. For example, iuid
						// 'aaa-bbb' gives X from 'aaa' and Y from 'bbb', and the value compared is
						// X:digest:Y.
						String x = session.internalId.substring(0, session.internalId.indexOf("-"));
						String y = session.internalId.substring(session.internalId.indexOf("-") + 1);
						x = CommonUtil.digest(x);
						x = CommonUtil.toHex(x).toUpperCase().substring(0, 10);
						y = CommonUtil.digest(y);
						y = CommonUtil.toHex(y).toUpperCase().substring(0, 10);
						varc = x + ":" + varc + ":" + y;
					}
				}
				if (!dbOldPasswd.equals(varc)) {
					result = errorResult(900, "Old password is not same with your password", null);
				}
			}
			
			if (result.error == null) {
				String j = params.get("password");
				if (privateKey != null) {
					j = CommonUtil.decrypt(privateKey, j);
				}
				// Checked after decryption, so the rule applies to the plain new password.
				if (!UserSession.validatePassword(server.environment.getValue("security", "password_rule"), j)) {
					throw new GenericException("AMPERR_143");
				}
				j = CommonUtil.hashPassword(j, session.internalId);
				sql = "UPDATE igcusers SET upasswd=? WHERE iuid=? AND mts=?";
				try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
					pstmt.setString(1, j);
					pstmt.setString(2, session.internalId);
					pstmt.setString(3, userSession.getMtsCode());
					pstmt.executeUpdate();
				} catch (SQLException e) {
					throw new GenericException(e);
				}
				releaseMode = 2;
			}
		} else {
			result = errorResult(900, "User not found in service module!", null);
		}
		return result;
	}
	
	/**
	 * Completes a reset by code. The user marked by markResetUser is looked up by that sid in the
	 * mts and gets a new random password and a cleared sid. When feature ig_mx_prs is enabled, a
	 * reset_password mail carries the password. A user without a valid email gets error 900, and
	 * an unknown code gets 'Not valid user!'.
	 */
	private ActionResult resetPassword(Connection connection, UserSession session, Map<String, String> params) throws GenericException {
		log.info("reset password");
		int errorCode = -1;
		ActionResult result = new ActionResult();
		String sid = params.get("sid");
		String sql = "SELECT uname, email, gid FROM igcusers WHERE sid=? AND mts=?";
		try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
			// Must run before the select, because the select finds the user by the sid that
			// markResetUser writes.
			String resetUid = markResetUser(connection, sid);
			pstmt.setString(1, sid);
			pstmt.setString(2, userSession.getMtsCode());
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				String mailTo = rs.getString(2);
				if (mailTo != null && !mailTo.isEmpty() && CommonUtil.isValidEmail(mailTo)) {
					rs.getString("gid");
					// The new password is derived from a fresh uid through parseUid and formatUid
					// and sent as the PASSWORD mapping value.
					long[] keys = MetadataObject.parseUid(CommonUtil.newUid());
					String newPassword = MetadataObject.formatUid(keys[0], keys[1]);
					Map<String, String> mapping = new HashMap<String, String>();
					mapping.put("PASSWORD", newPassword);
					// Clearing sid makes the code unusable for a second reset.
					try (PreparedStatement ps = connection.prepareStatement("UPDATE igcusers SET upasswd=?, sid=NULL WHERE iuid=?")) {
						ps.setString(1, CommonUtil.hashPassword(newPassword, resetUid));
						ps.setString(2, resetUid);
						ps.executeUpdate();
					}
					releaseMode = 2;
					if (isFeatureEnabled(connection, userSession, "ig_mx_prs")) {
						sendMail(connection, userSession, "reset_password", mailTo, mapping);
					} else {
						log.info("sendmail notification skipped for user feature control");
					}
				} else {
					result = errorResult(900, "User email is not valid!", null);
				}
			} else {
				result = errorResult(900, "Not valid user!", null);
			}
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		if (errorCode > -1) {
			result = errorResult(errorCode, null, null);
		}
		return result;
	}

	/**
	 * The user a reset code was mailed to (UserSession.resetCodes: code -> user id) is found by the code
	 * as its sid until the password is reset: marks the user, gives its uid.
	 */
	private String markResetUser(Connection connection, String code) throws SQLException {
		// remove makes each code usable only once. A null code or map gives a null user id, so no
		// row matches, and the update below, with a null iuid, changes nothing.
		String userId = code != null && UserSession.resetCodes != null ? UserSession.resetCodes.remove(code) : null;
		String uid = null;
		try (PreparedStatement ps = connection.prepareStatement("SELECT iuid FROM igcusers WHERE userid=? AND mts=?")) {
			ps.setString(1, userId);
			ps.setString(2, userSession.getMtsCode());
			ResultSet rs = ps.executeQuery();
			uid = rs.next() ? rs.getString(1) : null;
		}
		try (PreparedStatement ps = connection.prepareStatement("UPDATE igcusers SET sid=? WHERE iuid=?")) {
			ps.setString(1, code);
			ps.setString(2, uid);
			ps.executeUpdate();
		}
		return uid;
	}

	/**
	 * Reads the access of each duty to the items (igcobjectauth) into its privileges.
	 */
	public static void loadDutyPrivileges(Connection connection, List<DutyRecord> duties) throws GenericException {
		try (PreparedStatement pstmt = connection.prepareStatement("SELECT iuid, writable, c_manage FROM igcobjectauth WHERE sid=?")) {
			for (DutyRecord duty : duties) {
				duty.privileges = new HashMap<String, String>();
				pstmt.setString(1, duty.sid);
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next()) {
						// Each value is writable followed by c_manage as text, for example '1' and
						// '0' give '10'; a NULL column contributes the text 'null'.
						duty.privileges.put(rs.getString("iuid"), rs.getString("writable") + rs.getString("c_manage"));
					}
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Reads a group's privilege text, empty when NULL, plus lacc and cacc into a Privilege. An
	 * unknown gid gives a result without data.
	 */
	private ActionResult getPrivilege(Connection connection, String gid, boolean getCutdown) throws GenericException {
		log.info("getting privilege contents");
		ActionResult result = new ActionResult();
		String sql = "SELECT privilege, lacc, cacc FROM igcdepts WHERE gid=? AND mts=?";
		try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
			pstmt.setString(1, gid);
			pstmt.setString(2, userSession.getMtsCode());
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				String payload = rs.getString("privilege") == null ? "" : rs.getString("privilege");
				Privilege privilege = new Privilege();
				result.data = privilege;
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

	/**
	 * Routes a SyncUser payload. updatemode 'delete' removes a user after checking that the acting
	 * session has a duty, that the user exists and that it is not the actor; each failed check
	 * returns null. Otherwise an empty iuid means create and a set iuid means update.
	 */
	public ActionResult updateUserList(Connection connection, Map<String, String> payload, boolean fromSync, PrivateKey privateKey, UserSession session) throws PasswordSecurityException, Exception {
		log.info("update user list");
		String resource = payload.get("address");
		// The last segment of the address is taken as the userid for the registration checks
		// below.
		String iuid = resource.substring(resource.lastIndexOf('/') + 1);
		boolean existingUser = false;
		ActionResult result = new ActionResult();
		if ("delete".equals(payload.get("updatemode"))) {
			if (!session.hasDuty()) {
				log.error("error cannot delete user (no admin roles)");
				return null;
			}
			SyncUser syncUser = (SyncUser) requestContext.payload;
			SyncUser storedUser = loadUserDetail(connection, syncUser.iuid, session.getMtsCode(), (String) null, (UserSession) null);
			if (storedUser == null) {
				log.error("error cannot delete user (not found!)");
				return null;
			}
			if (storedUser.iuid.equals(session.internalId)) {
				log.error("error cannot delete self user");
				return null;
			}
			if (deleteUser(connection, syncUser) == null) {
				return null;
			}
		} else {
			SyncUser syncUser = (SyncUser) requestContext.payload;
			// A create is refused with 305 when that userid is already registered in the mts.
			if (syncUser.iuid == null || (syncUser.iuid != null && syncUser.iuid.isEmpty())) {
				if (isUserRegistered(connection, iuid, syncUser, false, true)) {
					result = errorResult(305, null, null);
					return result;
				}
			} else {
				existingUser = true;
				// When no new password or hash is sent, the stored hash is read into the payload,
				// so updateUser writes the old hash back.
				if (syncUser.password != null && !syncUser.password.isEmpty() || syncUser.passwordHash != null) {
					if (!isUserRegistered(connection, iuid, syncUser, false, false)) {
						return null;
					}
				} else {
					if (!isUserRegistered(connection, iuid, syncUser, true, false)) {
						return null;
					}
				}
			}
			// Drops every cached feature map, so buildFeatureMap recomputes them with the changed
			// duties.
			if (syncUser.iuid != null) {
				AuthorizationAdminService.clearFeatureCache();
			}
			if (existingUser) {
				result = updateUser(connection, syncUser, fromSync, privateKey, session);
			} else {
				boolean ajax_blisterDutyDuty = true;

				// check edition info
				String edition = server.licenseProps.getProperty("EDITION_INFO");
				// CLIENT-USER-LIMIT must parse as an int here, and EDITION_INFO must be present.
				// For example, with limit 10 and 11 counted users the create gets error 800; with
				// limit 0 and edition L1, a count of 6 is refused while 5 passes.
				int limit = Integer.parseInt(server.licenseProps.getProperty("CLIENT-USER-LIMIT"));
				if (edition.equals("L1") || edition.equals("L2") || limit > 0) {
					int countUser = countUsers(connection);
					if (limit > 0 && countUser > limit) {
						String msg_O = "Only allowed to create " + limit + " user";
						result = ErrorResponses.create(800, server, msg_O, requestKey, null);
						ajax_blisterDutyDuty = false;
					} else if (countUser > 5 && (edition.equals("L1") || edition.equals("L2"))) {
						String msg_O = "Only allowed to create 5 user";
						result = ErrorResponses.create(800, server, msg_O, requestKey, null);
						ajax_blisterDutyDuty = false;
					}
				}
				if (ajax_blisterDutyDuty) {
					// A sync keeps the payload's active value; any other create forces active to
					// 1.
					if (!fromSync) {
						syncUser.active = 1;
					}
					result = users(connection, syncUser, fromSync, privateKey, session);
				}
			}
		}
		return result;
	}



    // the number of users of the server besides the administrator (as the user limit counts them)
    private int countUsers(Connection connection) throws GenericException {
        // Counts every igcusers row across all mts values minus one, so an empty table gives -1.
        int count = 0;
        try (PreparedStatement pstmt = connection.prepareStatement("SELECT count(1) - 1 AS cnt FROM igcusers")) {
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                count = rs.getInt("cnt");
            }
            rs.close();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        return count;
    }

    /**
     * Names of the igcusers columns outside the fixed set. loadUserDetail finds them once from
     * result set metadata, and updateUser and users reuse them to write SyncUser.attributes. null
     * until a user detail has been loaded.
     */
    private static List<String> extraColumns2 = null;

    /**
     * Overwrites an existing igcusers row keyed by iuid. After the limit and field checks it
     * writes the row and extra columns, rebuilds the duty links keeping EveryOne, mails
     * user_update when feature ig_mx_upd is on, and finally resets the 'U' and 'G' duties.
     */
    private ActionResult updateUser(Connection connection, SyncUser syncUser, boolean selfUpdate, PrivateKey privateKey,
            UserSession userSession) throws PasswordSecurityException, Exception {
        log.info("updating user information");
        ActionResult actionResult = new ActionResult();
        String actionXml = null;
        String userPassword = null;
        String internalId = syncUser.iuid;

        if (syncUser.iuid == null || syncUser.iuid.isEmpty()) {
            throw new GenericException("AMPERR_260");
        }

        String passwordRegex = server.environment.getValue("security", "password_rule");
        String encryptedPassword = null;

        // A sent password is decrypted when a key exists, checked against password_rule
        // (AMPERR_143) and salted with the iuid; otherwise the hash carried in the payload is
        // stored as is.
        if (syncUser.password != null && !syncUser.password.isEmpty()) {
            userPassword = syncUser.password;

            if (privateKey != null) {
                userPassword = CommonUtil.decryptRsa(privateKey, userPassword);
            }

            if (!UserSession.validatePassword(passwordRegex, userPassword)) {
                throw new GenericException("AMPERR_143");
            }

            encryptedPassword = CommonUtil.saltedSha2(userPassword, internalId);
        } else {
            encryptedPassword = syncUser.passwordHash;
        }

        String groupId = syncUser.groupId;
        String deptNo = "";
        int cacc = 0;
        // The group's node and its cacc limit come from igcdepts; an unknown group leaves the node
        // empty and the limit at 0.
        final String cSelSQL = "SELECT node, cacc FROM igcdepts WHERE gid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(cSelSQL)) {
            pstmt.setString(1, groupId);
            pstmt.setString(2, this.userSession.getMtsCode());

            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                deptNo = rs.getString("node");
                cacc = rs.getInt("CACC");
            }
            rs.close();

        } catch (SQLException e) {
            throw new GenericException(e);
        }

        // A positive cacc caps the number of members in the group. The count includes the user
        // being updated when already in that group, so cacc 3 with 3 members refuses even a
        // member's own update.
        if (cacc > 0) {
            int activeUserCount = 0;
            final String uselSQL = "SELECT COUNT(userid) FROM igcusers WHERE gid=? AND mts=?";
            try (PreparedStatement pstmt = connection.prepareStatement(uselSQL)) {
                pstmt.setString(1, groupId);
                pstmt.setString(2, this.userSession.getMtsCode());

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

        // A missing or unparsable limit counts as no limit here; otherwise the count of all users
        // minus one must not exceed it (AMPERR_262).
        int userLimit = CommonUtil.parseIntOrMinusOne(server.licenseProps.getProperty("CLIENT-USER-LIMIT"));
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

        // pid defaults to the user's own iuid.
        if (syncUser.pid != null && !syncUser.pid.isEmpty()) {
            pid = syncUser.pid;
        } else {
            pid = internalId;
        }

        if (!CommonUtil.isValidEmail(syncUser.email)) {
            throw new GenericException("AMPERR_263");
        }

        // A user named ADMIN, in any case, may not be tied to an SSO module (AMPERR_264).
        if (syncUser.userId.equalsIgnoreCase("ADMIN")
                && (syncUser.ssoMod != null && !syncUser.ssoMod.isEmpty())) {
            throw new GenericException("AMPERR_264");
        }

        final String cUpdSQL = "UPDATE igcusers SET active=?, userid=?, pid=?, uname=?, upasswd=?, mdate=?, email=?, gid=?, node=?, mts=?, a1=?, ssomod=?, description=?  WHERE iuid=?";

        String deptId = groupId;
        try (PreparedStatement pstmt = connection.prepareStatement(cUpdSQL)) {
            // An active value of -1 means unset and is stored as 1.
            int active = syncUser.active == -1 ? 1 : syncUser.active;

            pstmt.setInt(1, active);
            pstmt.setString(2, syncUser.userId);
            pstmt.setString(3, pid);
            pstmt.setString(4, syncUser.name);
            pstmt.setString(5, encryptedPassword);
            pstmt.setLong(6, CommonUtil.currentMillis());
            pstmt.setString(7, syncUser.email);
            pstmt.setString(8, deptId);
            // The user's node is the group's node plus '@' plus the iuid, for example
            // 'NODE@p@g@u1', which lets group subtree queries match users by prefix.
            pstmt.setString(9, deptNo + "@" + internalId);
            pstmt.setString(10, this.userSession.getMtsCode());
            pstmt.setString(11, syncUser.templateName);
            pstmt.setString(12, syncUser.ssoMod);
            pstmt.setString(13, syncUser.description);

            pstmt.setString(14, internalId);

            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        releaseMode = 2;

        // When called for a sync, the given session is logged in as this user: its token and login
        // date are set, and so are the HTTP session attributes '__token_<mts>' and
        // '__token_uid_<mts>'. An empty mts code throws AMPERR_210.
        if (selfUpdate) {
            if (session != null) {
                session.internalId = internalId;
                session.token = requestKey;
                session.loginDate = new Date();

                if (session.httpSession != null) {
                    final String uniqueKey = session.getMtsCode();
                    if (uniqueKey == null || (uniqueKey != null && uniqueKey.isEmpty())) {
                        throw new GenericException("AMPERR_210");
                    }
                    session.httpSession.setAttribute("__token_" + uniqueKey, requestKey);
                    session.httpSession.setAttribute("__token_uid_" + uniqueKey, session.internalId);
                }

                session.isAllowedLogin(session.userId, session.remoteAddr);
                session.recordLoginInfo(false);
            }
        }

        // Only columns known from an earlier loadUserDetail are written. Attributes absent from
        // the payload are stored as empty strings, overwriting the stored values.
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

            // Values are bound in column order, followed by the iuid and the mts.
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
                pstmt.setString(index, this.userSession.getMtsCode());
                pstmt.executeUpdate();
            } catch (SQLException e) {
                throw new GenericException(e);
            }
            releaseMode = 2;
        }

        // Looked up before the duty changes, for the ADMIN_EMAIL mail placeholder.
        String adminEmail = getLocalAdminEmail(connection, deptId);

        String email = syncUser.email;
        String uname = syncUser.name;
        String userId = syncUser.userId;

        HashMap<String, String> mailParams = new HashMap<String, String>();
        mailParams.put("USERNAME", uname);
        // EveryOne is the predefined ('A') duty with that name in the handler's mts; when missing,
        // membership stays null.
        actionXml = "SELECT sid FROM igcduty WHERE dname=? AND dutytype=? AND mts=?";
        String membership = null;
        try (PreparedStatement pstmt = connection.prepareStatement(actionXml)) {
            pstmt.setString(1, "EveryOne");
            pstmt.setString(2, "A");
            pstmt.setString(3, this.userSession.getMtsCode());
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
        // All duty links are removed before the payload's are added, so an empty or null duties
        // list leaves the user with none until replaceUserDuties adds the 'U' and 'G' links.
        final String dSQL = "DELETE FROM igcuserduty WHERE iuid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(dSQL)) {
            pstmt.setString(1, internalId);
            pstmt.setString(2, this.userSession.getMtsCode());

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
                // Duplicate sids in the payload are inserted only once.
                for (int i = 0; i < ca; i++) {
                    String targetId = syncUser.duties.get(i).sid;

                    if (refSet.contains(targetId)) {
                        log.debug("duplicate sid information found! {}", targetId);
                    } else {
                        pstmt.setString(2, targetId);
                        pstmt.setString(3, this.userSession.getMtsCode());
                        pstmt.executeUpdate();

                        refSet.add(targetId);
                        releaseMode = 2;

                        if (targetId.equals(membership)) {
                            everyone = true;
                        }
                    }
                }

                // every user keeps the EveryOne duty
                if (!everyone) {
                    // Adds EveryOne when the payload did not list it, reusing the statement with
                    // the iuid already bound.
                    boolean result = refSet.contains(membership);
                    if (!result) {
                        pstmt.setString(2, membership);
                        pstmt.executeUpdate();
                        releaseMode = 2;
                    }
                }
            } catch (SQLException e) {
                throw new GenericException(e);
            }
        }

        // PASSWORD is null when no new password was sent.
        mailParams.put("USERID", userId);
        mailParams.put("USERNAME", uname);
        mailParams.put("PASSWORD", userPassword);

        mailParams.put("USERID", userId);
        mailParams.put("USERNAME", uname);
        mailParams.put("PASSWORD", userPassword);

        if (adminEmail != null) {
            mailParams.put("ADMIN_EMAIL", adminEmail);
        }

        if (isFeatureEnabled(connection, this.userSession, "ig_mx_upd")) {
            sendMail(connection, this.userSession, "user_update", email, mailParams);
        } else {
            log.info("sendmail notification skipped for user feature control");
        }

        // Runs last; it deletes the user's 'U' and 'G' links and then adds the user's own duty and
        // the duty of the new group.
        replaceUserDuties(connection, this.userSession.getMtsCode(), internalId, deptId, syncUser);

        Map<String, Object> retmap = new HashMap<String, Object>();
        retmap.put("uid", internalId);
        actionResult.data = retmap;

        return actionResult;
    }

    /**
     * Deletes a user's duty links, igcfab rows and igcusers row, then the igcobjectauth rows and
     * the 'U' duty keyed by the iuid, all within the handler's mts. The user's own duty has the
     * iuid as its sid, which is why both of the last deletes use it.
     */
    private ActionResult deleteUser(Connection connection, SyncUser syncUser) throws GenericException {
        log.info("**** delete user information");
        ActionResult actionResult = new ActionResult();
        String internalId = syncUser.iuid;

        // remove mappings from table
        log.info("delete user duty information.");
        final String dSQL = "DELETE FROM igcuserduty WHERE iuid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(dSQL)) {
            pstmt.setString(1, internalId);
            pstmt.setString(2, userSession.getMtsCode());

            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        releaseMode = 2;

        // igcfab rows are matched by the same iuid and mts.
        final String eSQL = "DELETE FROM igcfab WHERE iuid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(eSQL)) {
            pstmt.setString(1, internalId);
            pstmt.setString(2, userSession.getMtsCode());

            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        final String dSQL3 = "DELETE FROM igcusers WHERE iuid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(dSQL3)) {
            pstmt.setString(1, internalId);
            pstmt.setString(2, userSession.getMtsCode());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        releaseMode = 2;

        log.info("removing object auth binded to user!");
        final String cDelSQL = "DELETE FROM igcobjectauth WHERE sid=? AND mts=?";
        try (PreparedStatement pstmt = connection.prepareStatement(cDelSQL)) {
            pstmt.setString(1, internalId);
            pstmt.setString(2, userSession.getMtsCode());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        log.info("removing user duty");
        String delDutySql = "DELETE FROM igcduty WHERE mts=? AND sid=? AND dutytype=?";
        try (PreparedStatement pstmt = connection.prepareStatement(delDutySql)) {
            pstmt.setString(1, userSession.getMtsCode());
            pstmt.setString(2, internalId);
            pstmt.setString(3, "U");
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        releaseMode = 2;

        return actionResult;
    }


	

	/**
	 * Creates a user when iuid is empty, or inserts a row under the given iuid. After the insert
	 * it may log the session in, writes the extra columns, links duties, sends a mail gated by a
	 * feature and finally calls replaceUserDuties.
	 */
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
		if ((user.iuid == null) || (user.iuid.isEmpty())) {
			createMode = true;
			uid = CommonUtil.newUuidText();
			// The userid check spans all mts values, unlike the per-mts lookups elsewhere; a clash
			// throws AMPERR_260.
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
			uid = user.iuid;
		}
		// A sent password is decrypted when a key exists and must match password_rule
		// (AMPERR_143); without one, the payload's hash is stored as is.
		final String pr = server.environment.getValue("security", "password_rule");
		if ((user.password != null) && (!user.password.isEmpty())) {
			encPass = user.password;
			String tmpPass = encPass;
			if (privateKey != null) {
				tmpPass = CommonUtil.decryptRsa(privateKey, encPass);
			}
			if (UserSession.validatePassword(pr, tmpPass) == false) {
				throw new GenericException("AMPERR_143");
			}
			// The salt is the new uid, so the hash is tied to the id of the row it is stored in.
			encPass = CommonUtil.saltedSha2(tmpPass, uid);
			plainPassword = tmpPass;
		} else {
			encPass = user.passwordHash;
		}
		String groupId = user.groupId;
		int allowedUser = 0;
		String emailValue = "";
		// The group's node prefixes the user's node, and cacc caps the group's members.
		sql = "SELECT node, cacc FROM igcdepts WHERE gid=? AND mts=?";
		try (PreparedStatement s = c.prepareStatement(sql)) {
			s.setString(1, groupId);
			s.setString(2, userSession.getMtsCode());
			ResultSet r = s.executeQuery();
			if (r.next()) {
				emailValue = r.getString("node");
				allowedUser = r.getInt("CACC");
			}
			r.close();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		// Group capacity is checked only for creates; for example cacc 2 with 2 members refuses a
		// third.
		if ((allowedUser > 0) && (createMode == true)) {
			sql = "SELECT COUNT(userid) FROM igcusers WHERE gid=? AND mts=?";
			int rowCount1 = 0;
			try (PreparedStatement s = c.prepareStatement(sql)) {
				s.setString(1, groupId);
				s.setString(2, userSession.getMtsCode());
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
		// A missing or unparsable limit counts as no limit; otherwise the count of all users minus
		// one must not exceed it.
		final int mUserLimit = CommonUtil.parseIntOrMinusOne(server.licenseProps.getProperty("CLIENT-USER-LIMIT"));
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
			// Like updateUser, the node is the group's node plus '@' plus the user's uid.
			s.setString(10, emailValue + "@" + uid);
			s.setString(11, userSession.getMtsCode());
			s.setString(12, user.templateName);
			s.setString(13, user.ssoMod);
			s.setString(14, user.description);
			s.executeUpdate();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		releaseMode = 2;
		// Uses the handler-level session set by setAccessContext, not the us parameter; when none
		// is set, no login takes place.
		if (loginAfterCreate && (session != null)) {
			session.internalId = uid;
			session.token = requestKey;
			session.loginDate = new Date();
			if (session.httpSession != null) {
				tmpUid = session.getMtsCode();
				if ((tmpUid == null) || ((tmpUid != null) && tmpUid.isEmpty())) {
					throw new GenericException("AMPERR_210");
				}
				session.httpSession.setAttribute("__token_" + tmpUid, requestKey);
				session.httpSession.setAttribute("__token_uid_" + tmpUid, session.internalId);
			}
			session.isAllowedLogin(session.userId, session.remoteAddr);
			session.recordLoginInfo(false);
		}
		// Extra columns are written the same way as in updateUser, with missing attributes stored
		// as empty strings.
		if ((extraColumns2 != null) && (!extraColumns2.isEmpty())) {
			sql = "UPDATE igcusers SET";
			final List<String> aobj = new ArrayList<String>();
			final int len = extraColumns2.size();
			for (int ix = 0; ix < len; ++ix) {
				String value = user.attributes.get(extraColumns2.get(ix));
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
				s.setString(++param_cnt, userSession.getMtsCode());
				s.executeUpdate();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			releaseMode = 2;
		}
		emailValue = getLocalAdminEmail(c, groupId);
		final String userName = user.name;
		final String userId = user.userId;
		email = user.email;
		mailParams = new HashMap<String, String>();
		mailParams.put("USERNAME", userName);
		// With a given iuid, the payload duties are linked with duplicates skipped, EveryOne is
		// added when missing, and a user_update mail goes out when ig_mx_upd is on.
		if (createMode == false) {
			sql = "SELECT sid FROM igcduty WHERE dname=? AND dutytype=? AND mts=?";
			String sid1 = null;
			try (PreparedStatement s = c.prepareStatement(sql)) {
				s.setString(1, "EveryOne");
				s.setString(2, "A");
				s.setString(3, userSession.getMtsCode());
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
						sid2 = user.duties.get(j).sid;
						if (set.contains(sid2)) {
							log.debug("duplicate sid information found! {}", sid2);
						} else {
							s.setString(2, sid2);
							s.setString(3, userSession.getMtsCode());
							s.executeUpdate();
							set.add(sid2);
							releaseMode = 2;
							if (sid2.equals(sid1) == true) {
								containGeneralGroup = true;
							}
						}
					}
					// sid1 is null when no EveryOne duty exists in the mts; the statement is still
					// run with that null sid.
					if ((containGeneralGroup == false) && (!set.contains(sid1))) {
						s.setString(2, sid1);
						s.executeUpdate();
						releaseMode = 2;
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
			
			if (isFeatureEnabled(c, userSession, "ig_mx_upd")) {
				sendMail(c, userSession, "user_update", email, mailParams);
			} else {
				log.info("sendmail notification skipped for user feature control");
			}
		} else {
			// For a create, this fixed sid is passed as the EveryOne duty; because it is non-null,
			// addDutyForUser links it directly without a lookup. The user_register mail receives
			// only USERNAME.
			final String sid3 = "0122483f-0155fb4d";
			addDutyForUser(c, user, uid, sid3, "EveryOne", "A");
			if (isFeatureEnabled(c, userSession, "ig_mx_reg")) {
				sendMail(c, userSession, "user_register", email, mailParams);
			} else {
				log.info("sendmail notification skipped for user feature control");
			}
		}
		replaceUserDuties(c, userSession.getMtsCode(), uid, groupId, user);
		final Map<String, String> ac = new HashMap<String, String>();
		ac.put("uid", uid);
		wr.data = ac;
		return wr;
	}
	
	/**
	 * Links the user to one duty, either gdcode or, when that is null, the sid found by name and
	 * type in the mts, and then to each payload duty with a non-empty sid. Sids already linked in
	 * this call are skipped, and without a found duty only the payload duties are linked.
	 */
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
				s.setString(3, userSession.getMtsCode());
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
				s.setString(3, userSession.getMtsCode());
				s.executeUpdate();
				releaseMode = 2;
				gobj.add(gdCode);// keep track
			}
			if (u.duties != null){
				int cnt = u.duties.size();
				for (int x = 0; x < cnt; x++) {
					String tmpId = u.duties.get(x).sid;
					// Payload duties without a sid, such as unsaved DutyRecords, are skipped.
					if (tmpId == null || tmpId.isEmpty()) {
						continue;
					}
					if (gobj.contains(tmpId))
						continue;
					s.setString(1, iuid);
					s.setString(2, tmpId);
					s.setString(3, userSession.getMtsCode());
					s.executeUpdate();
					gobj.add(tmpId);
					releaseMode = 2;
				}
			}
			
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
	}
	
	/**
	 * Drops the user's links to 'U' and 'G' duties in the mts, first collecting them and then
	 * deleting them one by one, and adds two links back. One is the user's own duty, whose sid is
	 * the iuid and whose name is '[USER]' plus the userid; the other is the group's duty, whose
	 * sid is the gid and whose name is '[GROUP]' plus the group name. gid must name an existing
	 * group, since its name is read.
	 */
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
				releaseMode = 2;
			}
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		// get group information
		gInfo = loadGroup(cn, gid);
		// addUserRole creates either duty when missing before linking it.
		addUserRole(cn, loginId, iuid, iuid, "U", "[USER]" + u.userId);
		addUserRole(cn, loginId, iuid, gid, "G", "[GROUP]" + gInfo.name);
		return;
	}
	
	/**
	 * Makes sure a duty with sid roleId and type roleType exists in mtsCode, inserting it as
	 * active with the given name and empty description, node, ssomod and ssodsr, and then inserts
	 * the membership row. An existing duty keeps its old name; for example a renamed group keeps
	 * '[GROUP]' with the old name. Errors are logged and rethrown wrapped.
	 */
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
				releaseMode = 2;
			}
			log.info("appending user role {}", roleType);
			// The membership row is inserted without a check, after the delete done in
			// replaceUserDuties.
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
			releaseMode = 2;
		} catch (Exception ex) {
			log.error("Error on getAuth", ex);
			throw new GenericException(ex);
		}
	}



    /**
     * Flattened features.json entries loaded by loadFeatures; dutyLastModified keeps the file's
     * modification time so that edits are detected.
     */
    private static List<AuthResult> dutyCache = null;
    private static long dutyLastModified = -1;
    /**
     * Per-user feature maps keyed by iuid, built by buildFeatureMap and emptied by
     * clearFeatureCache.
     */
    public static final Map<String, Map<String, AuthResult>> groupDutyCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Looks a user up by userid (the username parameter) in the handler's mts. When found and user
     * is given, it always copies active, copies the stored hash when readPassword is set and the
     * hash is non-null, and copies gid when readGroup is set.
     */
    private boolean isUserRegistered(Connection cn, String username, SyncUser user,
                                     boolean readPassword,
                                     boolean readGroup) throws GenericException {
        log.info("check user registered on the system");
        boolean isRegistered = false;
        String sql = "SELECT iuid, gid, userid, uname, email, active, upasswd FROM igcusers "
                + "WHERE userid=?  AND mts=?";
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            st.setString(1, username);
            st.setString(2, userSession.getMtsCode());
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                isRegistered = true;
                if (user != null) {
                    if (readPassword) {
                        String s = rs.getString("upasswd");
                        if (s != null) {
                            user.passwordHash = rs.getString("upasswd");
                        }
                    }
                    user.active = rs.getInt("active");
                    if (readGroup) {
                        user.groupId = rs.getString("gid");
                    }
                }
            }
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        return isRegistered;
    }

    /**
     * Reads one group of the handler's mts into a GroupDetail without children. An unknown gid
     * gives null, and NULL description or dept_id become empty strings.
     */
    private GroupDetail loadGroup(Connection cn, String groupId) throws GenericException {
        GroupDetail g = null;
        String sql = "SELECT gid, dname, active, mdate, description, dept_id FROM igcdepts";
        sql += " WHERE gid=? AND mts=?";
        sql += " ORDER BY mdate";
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            st.setString(1, groupId);
            st.setString(2, userSession.getMtsCode());
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                String desc = rs.getString("description");
                if (desc == null) {
                    desc = "";
                }
                String deptId = rs.getString("dept_id");
                if (deptId == null) {
                    deptId = "";
                }
                g = new GroupDetail();
                g.gid = rs.getString("gid");
                g.name = rs.getString("dname");
                g.mdate = rs.getLong("mdate");
                g.description = desc;
                g.deptId = deptId;
                g.active = rs.getInt("active");

            }
            rs.close();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        return g;
    }

    /**
     * Recursively builds the tree below parentId, starting at the top level when it is null or
     * empty, with children ordered by mdate. One query runs per group visited. Children lists are
     * created only for groups that have children, so leaves keep children null.
     */
    private void appendGroupList(String parentId, Connection cn,
                                 GroupDetail parent) throws GenericException {
        log.info("append group list");
        String baseSql = "SELECT gid, dname, active, mdate, description, dept_id FROM igcdepts";
        String sql = "";
        List<Object> params = new ArrayList<>();
        if (parentId == null || parentId.isEmpty()) {
            sql = baseSql + " WHERE pid IS NULL AND mts=?";
            sql += " ORDER BY mdate";
            params.add(userSession.getMtsCode());
        } else {
            sql = baseSql + " WHERE pid=? AND mts=?";
            sql += " ORDER BY mdate";
            params.add(parentId);
            params.add(userSession.getMtsCode());
        }
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            SqlUtil.bindParams(st, params, 0);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                // always retrieve the primary key first
                String key = rs.getString("gid");
                String desc = rs.getString("description");
                if (desc == null) {
                    desc = "";
                }
                String deptId = rs.getString("dept_id");
                if (deptId == null) {
                    deptId = "";
                }
                GroupDetail g = new GroupDetail();
                g.gid = key;
                g.name = rs.getString("dname");
                g.mdate = rs.getLong("mdate");
                g.description = desc;
                g.deptId = deptId;
                g.active = rs.getInt("active");
                if (parent.children == null) {
                    parent.children = new ArrayList<>();
                }
                parent.children.add(g);
                appendGroupList(key, cn, g);
            }
            rs.close();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
    }

    /**
     * Lists all tenants by mdate, or only those whose lowercased name matches the keyword. A
     * keyword without '%' is wrapped as '%kw%', for example 'Dev' becomes '%dev%', while one that
     * contains '%' is used as the pattern as given.
     */
    private ActionResult getTenantList(Connection cn, String tenantName) throws GenericException {
        log.info("get tenant lists");
        ActionResult ar = new ActionResult();
        List<MtsEntry> items = new ArrayList<>();
        ar.items = items;
        String sql = "SELECT mtu, mtname, mdate, pstatus, a1, a2 FROM igcmts ";
        if (tenantName != null && !tenantName.isEmpty()) {
            sql += " WHERE LOWER(mtname) LIKE ?";
        }
        sql += " ORDER BY mdate";
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            if (tenantName != null && !tenantName.isEmpty()) {
                tenantName = tenantName.toLowerCase();
                if (tenantName.indexOf("%") < 0) {
                    tenantName = "%" + tenantName + "%";
                }
                st.setString(1, tenantName);
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                String a1 = rs.getString("a1");
                if (a1 == null) {
                    a1 = "";
                }
                String a2 = rs.getString("a2");
                if (a2 == null) {
                    a2 = "";
                }
                MtsEntry ent = new MtsEntry();
                ent.mtu = rs.getString("mtu");
                ent.mtName = rs.getString("mtname");
                ent.pstatus = rs.getString("pstatus");
                ent.a1 = a1;
                ent.a2 = a2;
                items.add(ent);
            }
            rs.close();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        return ar;
    }

    /**
     * Returns the tree below parentId as items. With no children found, the items list is empty
     * rather than null.
     */
    private ActionResult getGroupList(Connection cn, String parentId) throws GenericException {
        log.info("get group lists");
        ActionResult ar = new ActionResult();
        GroupDetail parent = new GroupDetail();
        parent.children = new ArrayList<>();
        appendGroupList(parentId, cn, parent);
        ar.items = parent.children;
        return ar;
    }

    // load features from the file
    // we reload the features if new features added or the file get modified
    public static List<AuthResult> loadFeatures(String cfgDir) throws GenericException {
        // A missing or unreadable file returns the cache as it is, which is null before the first
        // load.
        String fileName = cfgDir.endsWith("/") ? (cfgDir + "features.json")
                : (cfgDir + "/features.json");
        File f = new File(fileName);
        if (!f.exists() || !f.canRead()) {
            return dutyCache;
        }
        // A changed modification time drops the cache and, through clearFeatureCache, every user's
        // feature map, so both are rebuilt from the new file.
        if (dutyCache != null) {
            long lastModified = f.lastModified();
            if (lastModified != dutyLastModified) {
                // we need to reload the duty list
                clearFeatureCache();
            }
        }
        if (dutyCache == null) {
            JSONObject obj = JsonUtil.readJson(f);
            // A file without a top-level 'children' array returns null and leaves the cache unset.
            if (obj == null || !obj.containsKey("children")) {
                return null;
            }
            log.info("reading features");
            dutyCache = new ArrayList<>();
            parseFeatureTree(obj, "", dutyCache);
            dutyLastModified = f.lastModified();
        }
        return dutyCache;
    }

    // flattens the nested feature tree into the destination list
    private static void parseFeatureTree(JSONObject parent, String parentPath,
                                         List<AuthResult> destList) {
        // Each item's path is the parent path plus '-' plus its cls; for example cls ig_mngr and
        // then ig_sys gives 'ig_mngr-ig_sys'. Parents are added to the list before their children.
        if (parent == null || !parent.containsKey("children")) {
            return;
        }
        JSONArray ar = parent.getJSONArray("children");
        int arSz = ar.size();
        for (int i = 0; i < arSz; i++) {
            JSONObject obj = ar.getJSONObject(i);
            String name = obj.getString("name");
            String nodeKey = obj.getString("cls");
            AuthResult item = new AuthResult(name, nodeKey, parentPath
                    + (parentPath.isEmpty() ? "" : "-") + nodeKey);
            destList.add(item);
            if (obj.containsKey("children")) {
                parseFeatureTree(obj, item.path, destList);
            }
        }
    }

    // used for clearing feature cache
    public static void clearFeatureCache() {
        // Also empties groupDutyCache, so every user's feature map is rebuilt on next use.
        log.debug("clearing feature cache information");
        if (dutyCache != null) {
            dutyCache = null;
        }
        groupDutyCache.clear();
    }

    // pre-caching current group security profile
    public static Map<String, AuthResult> buildFeatureMap(Connection cn, RequestHandler r, String userId,
                                                          String mtu, List<DutyRecord> allDuties) throws GenericException {
        // A cached map is returned as it is, and the allDuties passed in are ignored until
        // clearFeatureCache runs.
        Map<String, AuthResult> cachedFeatures = groupDutyCache.get(userId);
        if (cachedFeatures != null) {
            // we already pre-cache the permissions
            // return cached permissions
            return cachedFeatures;
        }
        // For each duty, the PermissionSet is loaded or created under the features folder, and the
        // paths of its allowed entries are collected. A missing set is seeded from
        // /SYS_Config/feature/<sid>, or left empty.
        List<AuthResult> allFeatures = loadFeatures(r.server.paths.getConfigFolder());
        Set<String> allowedNodes = new HashSet<>();

        boolean ig_ft_allowed = false;

        int sz = allDuties.size();
        for (int i = 0; i < sz; i++) {
            DutyRecord dr = allDuties.get(i);
            String dutyMTU = mtu;
            if (dr.dutyType.equals("A")) {
                dutyMTU = dr.dutyMts;
            }

            String nodePath = "/SYS_Config/feature/" + dr.sid;
            // The folder is looked up under mtu but created and looked up again under the
            // session's mts code.
            MetadataObject groupDutyCtg = r.findContent(cn, mtu, "features", 1);
            if (groupDutyCtg == null) {

                // create the features category
                ConnectionSettings st = new ConnectionSettings();
                st.uid = com.quatalor.utility.CommonUtil.newUuidText();
                st.projectId = com.quatalor.utility.CommonUtil.newUuidText();
                st.type = 1;
                r.saveContent(
                        cn, r.userSession, st.uid, st.uid, 1, "features", null, st,
                        null, 7, true, r.userSession.internalId,
                        r.userSession.internalId, false, 0);
                groupDutyCtg = r.findContent(cn, r.userSession.getMtsCode(), "features", 1);
            }
            MetadataObject groupDuty = r.findChildObject(cn, r.userSession, groupDutyCtg, dr.sid, 108);

            PermissionSet privs = null;
            if (groupDuty == null) {
                // try loading
                privs = (PermissionSet) r.loadContent(cn, r.userSession.getMtsCode(), nodePath, true, false);
                if (privs == null) {
                    privs = new PermissionSet();
                    privs.entries = new ArrayList<>();
                }
                privs.uid = com.quatalor.utility.CommonUtil.newUuidText();
                privs.projectId = groupDutyCtg.itemUid;
                r.saveContent(cn, r.userSession, privs.uid, privs.projectId,
                        108, dr.sid, null, privs, null,
                        7, true, r.userSession.internalId,
                        r.userSession.internalId, false, 0);
            } else {
                // load the stored permissions
                privs = (PermissionSet) r.loadObject(cn, r.userSession, groupDuty, 3);
            }
            if (privs != null) {
                int ssz = privs.entries.size();
                for (int k = 0; k < ssz; k++) {
                    String nodeKey = privs.entries.get(k).path;
                    if (privs.entries.get(k).allowed) {
                        if (!allowedNodes.contains(nodeKey)) {
                            allowedNodes.add(nodeKey);
                        }
                    }
                }
            }
            // One fixed predefined sid also grants the three ig_ft path nodes added below,
            // whatever the stored sets say.
            if (dr.dutyType.equals("A") && dr.sid.equalsIgnoreCase("4fce8d2e-6d5144d0")) {
                ig_ft_allowed = true;
            }
        }
        if (ig_ft_allowed) {
            allowedNodes.add("ig_mngr");
            allowedNodes.add("ig_mngr-ig_sys");
            allowedNodes.add("ig_mngr-ig_sys-ig_ft");
        }
        // cache calculated permissions
        Map<String, AuthResult> groupFeatures = new HashMap<>();
        // features not granted by any duty are restricted
        sz = allFeatures.size();
        // Each feature is cloned, so cached maps share no objects with dutyCache. The map is keyed
        // by cls, and a feature is allowed only on an exact path match, so granting 'ig_mngr' does
        // not grant 'ig_mngr-ig_sys'.
        for (int i = 0; i < sz; i++) {
            AuthResult f = allFeatures.get(i);
            AuthResult clone = new AuthResult(f.name, f.cls, f.path);
            clone.restricted = true;
            if (allowedNodes.contains(clone.path)) {
                clone.restricted = false;
            }
            clone.allowed = !clone.restricted;
            groupFeatures.put(clone.cls, clone);
        }
        groupDutyCache.put(userId, groupFeatures);
        return groupFeatures;
    }


    // whether the duties of the session's user allow the feature (a cls of features.json)
    private boolean isFeatureEnabled(Connection cn, UserSession session, String feature) throws GenericException {
        // Reads the session user's duties, those of its own mts or of type 'A', but
        // buildFeatureMap uses them only when no map is cached for that user. A feature missing
        // from features.json counts as disabled.
        List<DutyRecord> duties = new ArrayList<>();
        String sql = "SELECT igcduty.sid AS sid, igcduty.dutytype AS dutytype, igcduty.mts AS duty_mts FROM igcduty"
                + " INNER JOIN igcuserduty ON igcuserduty.sid=igcduty.sid"
                + " WHERE igcuserduty.iuid=? AND (igcduty.mts=? OR igcduty.dutytype='A')";
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            st.setString(1, session.internalId);
            st.setString(2, session.getMtsCode());
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                DutyRecord dr = new DutyRecord();
                dr.sid = rs.getString("sid");
                dr.dutyType = rs.getString("dutytype");
                dr.dutyMts = rs.getString("duty_mts");
                duties.add(dr);
            }
            rs.close();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        AuthResult item = buildFeatureMap(cn, this, session.internalId, session.getMtsCode(), duties).get(feature);
        return item != null && item.allowed;
    }

    /**
     * Publishes the detected column list for all handlers; it is synchronized on the class.
     */
    private static synchronized void setExtraColumns(List<String> values) {
        extraColumns2 = values;
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the test.
     * Path.startsWith matches whole path components, so 'templates2' does not count as inside
     * 'templates', and 'templates/../x.json' falls outside. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            return file.getCanonicalFile().toPath()
                    .startsWith(dir.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a full SyncUser for an iuid: tenant fields, preferences, license flags, extra
     * columns, duties, the feature map, font names, the screen template and report style names.
     * The user row is found by iuid alone, while userMTU only picks the tenant's a2 value and the
     * report styles. When mtInfo is given, its date format and time zone are set from the user's
     * preferences. Returns null for an unknown iuid.
     */
    private SyncUser loadUserDetail(Connection cn, String userIUID, String userMTU,
                                    String templateName, UserSession mtInfo) throws GenericException {
        log.info("get user detail");
        String mtA2 = null;
        String sql = "SELECT igcmts.a2 FROM igcmts WHERE mtu=?";
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            st.setString(1, userMTU);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                mtA2 = rs.getString("a2");
            }
            rs.close();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        // The LEFT OUTER JOIN keeps users whose gid matches no group, leaving deptname null.
        sql = "SELECT igcusers.iuid AS iuid, igcusers.gid AS gid, "
                + "igcusers.userid AS userid, igcusers.uname AS username, "
                + "igcusers.email AS email, igcusers.active AS active, igcdepts.dname AS deptname, "
                + "igcusers.mdate AS mdate, igcusers.pid AS pid, igcusers.dfrm AS dfrm, igcusers.dtz AS dtz , "
                + "igcmts.mtu AS mtu, igcmts.mtname AS mtname, igcusers.a1, igcusers.ssomod AS u_ssomod, igcusers.description u_description "
                + " FROM igcusers"
                + " INNER JOIN igcmts ON igcmts.mtu=igcusers.mts "
                + " LEFT OUTER JOIN igcdepts ON igcdepts.gid=igcusers.gid "
                + " WHERE igcusers.iuid=? ";
        SyncUser user = null;
        String tpl = "default";
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            st.setString(1, userIUID);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                user = new SyncUser();
                String ui = rs.getString("iuid");
                String pid = rs.getString("pid");
                String mtu = rs.getString("mtu");
                String mtName = rs.getString("mtname");
                // tpl starts from column a1, falls back to 'default' when empty, and is overridden
                // by a non-empty templateName argument.
                tpl = rs.getString("a1");
                if (tpl == null || (tpl != null && tpl.isEmpty())) {
                    tpl = "default";
                }
                if (templateName != null && !templateName.isEmpty()) {
                    tpl = templateName;
                }

                String dateFrm = rs.getString("dfrm");
                if (dateFrm == null) {
                    dateFrm = igcServer.dateFormat;
                }

                // double a lone apostrophe in the date format
                int apoIdx = dateFrm.indexOf("'");
                // Only the first apostrophe is examined, and one at the very end is left alone.
                // For example "HH'h" becomes "HH''h", while "HH''h" stays unchanged.
                if (apoIdx > -1) {
                    if (dateFrm.length() > apoIdx + 1 && dateFrm.charAt(apoIdx + 1) != '\'') {
                        dateFrm = dateFrm.substring(0, apoIdx) + "'" + dateFrm.substring(apoIdx);
                    }
                }
                // adjust the date format
                if (mtInfo != null) {
                    mtInfo.dateFormat = dateFrm;
                }

                // The HTML-escaped copy goes to dateFormatEscaped, while the session keeps the raw
                // format.
                String dateFrmEncoded = com.quatalor.utility.CommonUtil.escapeHtml(dateFrm);
                // NULL preferences fall back to the server-wide date format and time zone id.
                String dtz = rs.getString("dtz");
                if (dtz == null) {
                    dtz = igcServer.timeZoneId;
                }

                // set timezone setting first
                if (mtInfo != null) {
                    mtInfo.timeZone = TimeZone.getTimeZone(dtz);
                }

                user.iuid = ui;
                user.groupId = rs.getString("gid");
                user.userId = rs.getString("userid");
                user.name = rs.getString("username");
                user.mtu = mtu;
                user.mtName = mtName;
                user.templateName = tpl;
                user.mtA2 = mtA2 != null ? mtA2 : "";
                user.mdate = rs.getLong("mdate");
                if (mtInfo != null) {
                    user.mdateFormatted = com.quatalor.utility.CommonUtil.formatWithConfig(mtInfo,
                            rs.getLong("mdate"));
                }
                user.email = rs.getString("email");
                user.active = rs.getInt("active");
                user.deptName = rs.getString("deptname");
                user.pid = pid;
                String allowAdv = com.quatalor.utility.CommonUtil.emptyIfNull(server.licenseProps
                        .getProperty("ALLOW_ADVANCED_CHART"));
                String allowScript = com.quatalor.utility.CommonUtil.emptyIfNull(server.licenseProps
                        .getProperty("ALLOW_SCRIPTING"));
                String editionInfo = server.licenseProps
                        .getProperty("EDITION_INFO");
                String bigData = com.quatalor.utility.CommonUtil.emptyIfNull(server.licenseProps
                        .getProperty("A_BIGDATA"));
                user.allowAdvancedChart = allowAdv;
                user.allowScripting = allowScript;
                user.editionInfo = editionInfo;
                user.allowBigData = bigData;
                user.dateFormatEscaped = dateFrmEncoded;
                user.timeZoneId = dtz;
                user.ssoMod = rs.getString("u_ssomod");
                user.description = rs.getString("u_description");
                // mtsCode is the lowercased code of mtInfo, not of the loaded user, and is null
                // without mtInfo.
                user.mtsCode = mtInfo != null && mtInfo.mtsCode != null ? mtInfo.mtsCode
                        .toLowerCase() : null;
            }
            rs.close();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        if (user == null) {
            return user;
        }

        // use reserved columns
        // reads user additional columns from igcusers
        // column name should not overlap with the existing
        if (extraColumns2 == null || (extraColumns2 != null && !extraColumns2.isEmpty())) {
            // Runs when the extra columns are unknown (null) or known and non-empty. The first run
            // records every igcusers column outside the fixed set below; for example a table with
            // an added 'phone' column yields ['phone']. Only non-null values are put into
            // attributes.
            sql = "SELECT * FROM igcusers WHERE iuid=?";
            try (PreparedStatement st = cn.prepareStatement(sql)) {
                st.setString(1, userIUID);
                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    if (extraColumns2 == null) {
                        List<String> tmpList = new ArrayList<>();
                        // scan extra columns
                        Set<String> retainedColumns = new HashSet<>();
                        // retained columns
                        retainedColumns.add("mts");
                        retainedColumns.add("iuid");
                        retainedColumns.add("userid");
                        retainedColumns.add("uname");
                        retainedColumns.add("upasswd");
                        retainedColumns.add("email");
                        retainedColumns.add("active");
                        retainedColumns.add("mdate");
                        retainedColumns.add("gid");
                        retainedColumns.add("pid");
                        retainedColumns.add("company");
                        retainedColumns.add("position");
                        retainedColumns.add("node");
                        retainedColumns.add("lacc");
                        retainedColumns.add("dfrm");
                        retainedColumns.add("dtz");
                        retainedColumns.add("a1");
                        retainedColumns.add("euser_id");
                        retainedColumns.add("ssomod");
                        retainedColumns.add("ssodsr");
                        retainedColumns.add("description");
                        ResultSetMetaData rsm = rs.getMetaData();
                        for (int ci = 0; ci < rsm.getColumnCount(); ci++) {
                            String columnName = rsm.getColumnName(ci + 1).toLowerCase();
                            if (retainedColumns.contains(columnName)) {
                                continue;
                            }
                            tmpList.add(columnName);
                        }
                        setExtraColumns(tmpList);
                    }
                    // The list is read again after setExtraColumns, so this loop uses the list
                    // just detected.
                    int extras = extraColumns2.size();
                    for (int ci = 0; ci < extras; ci++) {
                        String nodeValue = rs.getString(extraColumns2.get(ci));
                        if (nodeValue == null) {
                            continue;
                        }
                        user.attributes.put(extraColumns2.get(ci), nodeValue);
                    }
                }
                rs.close();

            } catch (SQLException e) {
                throw new GenericException(e);
            }
        }

        // load user's duty
        sql = "SELECT DISTINCT igcduty.sid AS sid, igcduty.dname AS dname,"
                + " igcduty.pstatus AS pstatus, igcduty.dutytype AS dutytype, igcduty.mts AS duty_mts, igcduty.ssomod AS duty_ssomod, igcduty.description as d_desc"
                + " FROM igcduty"
                + " INNER JOIN igcuserduty ON igcuserduty.sid=igcduty.sid"
                + " WHERE igcuserduty.iuid=?"
                + " AND (igcduty.mts=? OR igcduty.dutytype='A')";

        // Duties come from the user's own mts plus every predefined ('A') duty, without
        // duplicates.
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            st.setString(1, userIUID);
            st.setString(2, user.mtu);
            ResultSet rs = st.executeQuery();
            user.duties = new ArrayList<>();
            while (rs.next()) {
                String sid = rs.getString("sid");
                DutyRecord dr = new DutyRecord();
                dr.sid = sid;
                dr.dutyType = rs.getString("dutytype");
                dr.dutyMts = rs.getString("duty_mts");
                dr.name = rs.getString("dname");
                dr.status = rs.getString("pstatus");
                dr.ssoMod = rs.getString("duty_ssomod");
                dr.description = rs.getString("d_desc");
                user.duties.add(dr);
            }
            rs.close();
        } catch (SQLException e) {
            throw new GenericException(e);
        }
        user.featureMap = AuthorizationAdminService.buildFeatureMap(cn, this, user.iuid, user.mtu,
                user.duties);

        // user custom fonts
        List<String> ttfs = OSUtil.getDirectoryList(server.paths.getHomeFolder() + "font", "ttf");
        // Every .ttf file found in the home folder's font directory is offered to the user.
        int tsz = ttfs.size();
        user.fonts = new ArrayList<>();
        for (int i = 0; i < tsz; i++) {
            user.fonts.add(ttfs.get(i));
        }

        // load user template
        String expFileName = tpl + ".json";
        // tpl plus '.json' under config/templates is read only when it exists, can be read and
        // lies inside that directory, so a name such as '../x' is not loaded. A malformed file
        // raises an error.
        String tDir = server.paths.getConfigFolder() + "templates/";
        String tName = tDir + expFileName;
        log.info("reading screen template : {}", tName);
        File f = new File(tName);
        if (f.canRead() && f.exists() && isInsideDirectory(new File(tDir), f)) {
            try {
                ObjectMapper mapper = igcServer.objectMapper;
                JsonNode node = mapper.readTree(f);
                ScreenTemplate tpl2 = mapper.treeToValue(node, ScreenTemplate.class);
                user.screenTemplate = tpl2;
            } catch (Exception ex) {
                throw new GenericException(ex);
            }
        }

        // load user styles
        user.reportStyles = new ArrayList<>();
        // Only the style names are returned, read from the ReportStyle record of userMTU.
        ActionResult ares = RequestHandler.loadRecord(cn, server, "ReportStyle",
                userMTU);
        ReportStyle alles = (ReportStyle) ares.data;
        if (alles != null) {
            int sz = alles.entries.size();
            for (int i = 0; i < sz; i++) {
                String repName = alles.entries.get(i).name;
                user.reportStyles.add(repName);
            }
        }
        return user;
    }


	// igcduty columns beyond the fixed ones, read once from the result set metadata
	private static List<String> extraColumns = null;

	/**
	 * Deletes a custom duty's object authorizations and memberships, in that order, before the
	 * duty row itself. Predefined ('A') duties, LocalAdmin and unknown sids give error 900. The
	 * do/while(false) lets each refusal break out to the single return.
	 */
	private ActionResult deleteDuty(Connection connection, String sid) throws GenericException {
		log.info("remove auth information");
		ActionResult actionResult = null;
		String query = "SELECT dname, dutytype FROM igcduty WHERE sid=? AND mts=?";
		String dutyName = null;
		String status = null;
		int par = 0;

		try (PreparedStatement pStatement = connection.prepareStatement(query)) {
			pStatement.setString(++par, sid);
			pStatement.setString(++par, userSession.getMtsCode());

			ResultSet rs = pStatement.executeQuery();

			if (rs.next()) {
				dutyName = rs.getString("dname");
				status = rs.getString("dutytype");
			}
			rs.close();
			rs = null;
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		do {
			if (dutyName != null) {
				if ("A".equals(status)) {
					actionResult = errorResult(900, dutyName + " cannot be deleted", null);
					break;
				}

				if (dutyName.equals("LocalAdmin")) {
					actionResult = errorResult(900, dutyName + " cannot be deleted", null);
					break;
				}
			} else {
				actionResult = errorResult(900, "The duty name does not exists", null);
				break;
			}

			query = "DELETE FROM igcobjectauth WHERE sid=? AND mts=?";
			par = 0;

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				pStatement.setString(++par, sid);
				pStatement.setString(++par, this.userSession.getMtsCode());
				pStatement.executeUpdate();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			releaseMode = 2;

			query = "DELETE FROM igcuserduty WHERE sid=? AND mts=?";
			par = 0;
			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				pStatement.setString(++par, sid);
				pStatement.setString(++par, this.userSession.getMtsCode());
				pStatement.executeUpdate();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			releaseMode = 2;

			query = "DELETE FROM igcduty WHERE sid=? AND mts=?";
			par = 0;
			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				pStatement.setString(++par, sid);
				pStatement.setString(++par, this.userSession.getMtsCode());
				pStatement.executeUpdate();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			releaseMode = 2;
			actionResult = new ActionResult();
		} while (false);

		return actionResult;
	}

	/**
	 * Inserts a custom ('C') duty with a new uuid sid unless the name is already taken in the mts.
	 * A clash with a predefined duty says the name is not available, any other clash says it
	 * exists; both return an error result rather than throwing.
	 */
	private ActionResult createDuty(Connection connection, String dutyName, String description, String ssoMode) throws GenericException {
		log.info("creating auth information");
		ActionResult actionResult = new ActionResult();
		UserSession userSession = this.userSession;
		
		boolean creatable = true;
		String query = "SELECT sid, dutytype FROM igcduty WHERE dname=? AND mts=?";

		try (PreparedStatement pStatement = connection.prepareStatement(query)) {
			pStatement.setString(1, dutyName);
			pStatement.setString(2, this.userSession.getMtsCode());

			ResultSet rs = pStatement.executeQuery();

			while (rs.next()) {
				String dutyType = rs.getString("dutytype");
				if (dutyType.equals("A"))
					actionResult = errorResult(900, dutyName + " is not available for use", null);
				else
					actionResult = errorResult(900, "The duty name already exists", null);
				creatable = false;
				break;
			}
			rs.close();
			rs = null;
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		if (creatable) {

			query = "INSERT INTO igcduty (sid, dname, pstatus, dutytype, mdate, description, node, mts, ssomod) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
			int par = 0;

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				String sid = com.quatalor.utility.CommonUtil.newUuidText();
				String nodeName = "";

				// Callers without hasDuty have their nodeName stored as the duty's node; for
				// callers with it, the node stays empty.
				if (!userSession.hasDuty())
					nodeName = userSession.nodeName;

				pStatement.setString(++par, sid);
				pStatement.setString(++par, dutyName);
				pStatement.setInt(++par, 1);
				pStatement.setString(++par, "C");
				pStatement.setLong(++par, com.quatalor.utility.CommonUtil.currentMillis());
				pStatement.setString(++par, description);
				pStatement.setString(++par, nodeName);
				pStatement.setString(++par, this.userSession.getMtsCode());
				pStatement.setString(++par, ssoMode);
				pStatement.executeUpdate();

			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			releaseMode = 2;
		}

		return actionResult;
	}

	/**
	 * Creates the duty when it has no sid and reads the new sid back by name, then writes its
	 * extra columns. On a name clash createDuty inserts nothing, so findDutySid returns the sid of
	 * the duty that already has that name.
	 */
	private ActionResult saveDuty(Connection connection, DutyRecord duty) throws GenericException {
		log.info("creating auth information");
		ActionResult actionResult = new ActionResult();

		if (duty.sid == null) {
			createDuty(connection, duty.name, duty.description, duty.ssoMod);
			duty.sid = findDutySid(connection, duty.name);
		}

		actionResult = updateDutyAttributes(connection, duty);
		return actionResult;
	}

	/**
	 * Finds the first sid with that name in the handler's mts, or null.
	 */
	private String findDutySid(Connection connection, String dutyName) throws GenericException {
		String sid = null;
		try (PreparedStatement pStatement = connection.prepareStatement("SELECT sid FROM igcduty WHERE dname=? AND mts=?")) {
			pStatement.setString(1, dutyName);
			pStatement.setString(2, this.userSession.getMtsCode());
			ResultSet rs = pStatement.executeQuery();
			if (rs.next())
				sid = rs.getString("sid");
			rs.close();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		return sid;
	}

	/**
	 * Writes every extra igcduty column, those outside the fixed set, from duty.attributes, with
	 * null where a key is missing. The column list is taken once from the metadata of this duty's
	 * row and kept in the static extraColumns shared with loadDutyAttributes, so the duty row must
	 * exist while the list is still unknown.
	 */
	private ActionResult updateDutyAttributes(Connection connection, DutyRecord duty) throws GenericException {
		String query;
		int par;

		ActionResult actionResult;
		UserSession userSession = this.userSession;
		Set<String> ignoreCols = new HashSet<>();
		ignoreCols.add("sid");
		ignoreCols.add("mts");
		ignoreCols.add("dname");
		ignoreCols.add("pstatus");
		ignoreCols.add("dutytype");
		ignoreCols.add("mdate");
		ignoreCols.add("description");
		ignoreCols.add("node");
		ignoreCols.add("ssomod");
		ignoreCols.add("ssodsr");

		do {
			query = "SELECT * FROM igcduty WHERE sid=?";

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				pStatement.setString(1, duty.sid);
				ResultSet rs = pStatement.executeQuery();
				while (rs.next()) {
					if (extraColumns == null) {
						extraColumns = new ArrayList<>();
						ResultSetMetaData meta = rs.getMetaData();
						int count = meta.getColumnCount();
						for (int i = 0; i < count; i++) {
							String colName = meta.getColumnName(i+1).toLowerCase();
							if (ignoreCols.contains(colName))
								continue;
							extraColumns.add(colName);
						}
					}
					break;
				}
				rs.close();
				rs = null;
			} catch (SQLException e) {
				throw new GenericException(e);
			}

			// With no extra columns there is nothing to write, and the method still reports
			// success.
			if (extraColumns.isEmpty())
				break;

			int count = extraColumns.size();
			query = "UPDATE igcduty SET ";
			// For example, extra columns c1 and c2 give 'UPDATE igcduty SET c1=?,c2=? WHERE
			// sid=?'.
			for (int i = 0; i < count; i++) {
				if (i > 0) query += ",";
				query += extraColumns.get(i) + "=?";
			}
			query += " WHERE sid=?";

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				par = 0;
				for (int i = 0; i < count; i++) {
					String key = extraColumns.get(i);
					String value = null;

					if (duty.attributes != null && duty.attributes.containsKey(key))
						value = duty.attributes.get(key);

					pStatement.setString(++par, value);
				}
				pStatement.setString(++par, duty.sid);
				pStatement.executeUpdate();
			} catch (SQLException e) {
				throw new GenericException(e);
			}
			releaseMode = 2;
		} while (false);

		actionResult = new ActionResult();
		actionResult.success = true;

		return actionResult;
	}

	/**
	 * Lists igcctl entries according to the caller's rights. With hasDuty, all of them are listed.
	 * A holder of the fixed duty id checked below sees the entries whose node starts with its
	 * nodeName, plus those linked to it through igcctlduty outside that subtree. Anyone else sees
	 * only linked entries.
	 */
	private ActionResult getUsageList(Connection connection, UserSession userSession) throws GenericException {
		log.info("get usage lists");
		ActionResult actionResult = new ActionResult();
		List<UsageRecord> usageList = new ArrayList<UsageRecord>();
		actionResult.items = usageList;

		String query = "";
		String selectClause = "igcctl.sid AS sid, igcctl.dname AS dname, igcctl.pstatus AS pstatus, igcctl.usagetype AS usagetype";
		List<Object> paramList = new ArrayList<Object>();

		do {

			if (userSession.hasDuty())
				query = "SELECT " + selectClause + " FROM igcctl ORDER BY igcctl.dname, igcctl.usagetype ASC";
			else if (userSession.hasDutyId("0125a1a8-01d413a0"))
			{
				query = "SELECT sid, dname, pstatus, usagetype FROM (SELECT " + selectClause + " FROM igcctl WHERE node LIKE ? ";
				paramList.add(userSession.nodeName + "%");
				query += "UNION SELECT " + selectClause + " FROM igcctl INNER JOIN igcctlduty ON igcctlduty.sid=igcctl.sid WHERE igcctlduty.iuid=? AND igcctl.node NOT LIKE ?) TB1 ";
				paramList.add(userSession.internalId);
				paramList.add(userSession.nodeName + "%");
				query += "ORDER BY dname, usagetype ASC";
			} else {
				query = "SELECT " + selectClause + " FROM igcctl INNER JOIN igcctlduty ON igcctlduty.sid=igcctl.sid WHERE igcctlduty.iuid=? ";
				paramList.add(userSession.internalId);
				query += "ORDER BY igcctl.dname, igcctl.usagetype ASC";
			}

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				SqlUtil.bindParams(pStatement, paramList, 0);

				ResultSet rs = pStatement.executeQuery();
				while (rs.next()) {
					String usageType = rs.getString("usagetype");
					String usageTypeName = "";
					// usagetype A, G, C and U get the labels PreDefined, Group, Custom and User;
					// any other value gets an empty label.
					if (usageType.equals("A"))
						usageTypeName = "PreDefined";
					else if (usageType.equals("G"))
						usageTypeName = "Group";
					else if (usageType.equals("C"))
						usageTypeName = "Custom";
					else if (usageType.equals("U"))
						usageTypeName = "User";

					UsageRecord record = new UsageRecord();
					usageList.add(record);
					record.sid = rs.getString("sid");
					record.dname = rs.getString("dname");
					record.usageType = usageType;
					record.status = rs.getString("pstatus");
					record.typeLabel = usageTypeName;
				}
				rs.close();
				rs = null;
			} catch (SQLException e) {
				throw new GenericException(e);
			}
		} while (false);

		return actionResult;
	}

	/**
	 * Lists duties at the same three levels. hasDuty sees the mts's duties and all predefined
	 * ones. The holder of the fixed id sees the same minus one predefined sid. Anyone else sees
	 * only their own duties in the mts. Rows are ordered by type and then name, and
	 * loadDutyAttributes fills in the extra columns.
	 */
	private List<DutyRecord> getDutyList(Connection connection, UserSession userSession) throws GenericException {
		log.info("get auth lists");
		List<DutyRecord> dutyList = new ArrayList<>();

		String query = "";
		String selectClause =
				"igcduty.sid AS sid, igcduty.dname AS dname, igcduty.pstatus AS pstatus, igcduty.dutytype AS dutytype, "
				+ "igcduty.ssomod AS dutyssomod, igcduty.description ";
		List<Object> paramList = new ArrayList<Object>();

		do {

			if (userSession.hasDuty())
			{
				query = "SELECT " + selectClause + " FROM igcduty WHERE (igcduty.mts=? OR igcduty.dutytype='A') ORDER BY igcduty.dutytype, igcduty.dname ASC";
				paramList.add(this.userSession.getMtsCode());
			} else if (userSession.hasDutyId("0125a1a8-01d413a0"))
			{
				query += "SELECT DISTINCT sid, dname, pstatus, dutytype, dutyssomod, description FROM (SELECT "
						+ selectClause
						+ " FROM igcduty WHERE (igcduty.mts=?) OR (igcduty.dutytype='A' AND igcduty.sid <> '" 
						+ "4fce8d2e-6d5144d0" 
						+ "')) TB1 ";

				paramList.add(this.userSession.getMtsCode());
				query += "ORDER BY dutytype, dname ASC";
			} else {
				query = "SELECT " + selectClause
						+ " FROM igcduty INNER JOIN igcuserduty ON igcuserduty.sid=igcduty.sid WHERE igcduty.mts=? AND igcuserduty.iuid=? ";
				paramList.add(this.userSession.getMtsCode());
				paramList.add(userSession.internalId);
				query += "ORDER BY igcduty.dutytype, igcduty.dname ASC";
			}

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				SqlUtil.bindParams(pStatement, paramList, 0);

				ResultSet rs = pStatement.executeQuery();
				while (rs.next()) {
					String dutyType = rs.getString("dutytype");
					String dutyTypeName = "";
					// Types map to labels as in getUsageList: A PreDefined, G Group, C Custom, U
					// User.
					if (dutyType.equals("A"))
						dutyTypeName = "PreDefined";
					else if (dutyType.equals("G"))
						dutyTypeName = "Group";
					else if (dutyType.equals("C"))
						dutyTypeName = "Custom";
					else if (dutyType.equals("U"))
						dutyTypeName = "User";

					DutyRecord record = new DutyRecord();
					record.sid = rs.getString("sid");
					dutyList.add(record);

					record.name = rs.getString("dname");
					record.dutyType = dutyType;
					record.status = rs.getString("pstatus");
					record.typeLabel = dutyTypeName;
					record.ssoMod = rs.getString("dutyssomod");
				}
				rs.close();
				rs = null;
			} catch (SQLException e) {
				throw new GenericException(e);
			}
		} while (false);

		loadDutyAttributes(connection, dutyList);

		return dutyList;
	}

	/**
	 * Fills each duty's attributes from its igcduty row, matched by sid and name, using the shared
	 * extraColumns list, which is detected from metadata on first use. A duty whose row is not
	 * found keeps an empty attributes map.
	 */
	public static void loadDutyAttributes(Connection connection, List<DutyRecord> dutyList)
			throws GenericException {
		String query = "SELECT * FROM igcduty WHERE sid=? AND dname=?";

		try (PreparedStatement pStatement = connection.prepareStatement(query)) {
			DutyRecord duty;
			List<String> cols = extraColumns;
			Set<String> ignoreCols = new HashSet<>();
			ignoreCols.add("sid");
			ignoreCols.add("mts");
			ignoreCols.add("dname");
			ignoreCols.add("pstatus");
			ignoreCols.add("dutytype");
			ignoreCols.add("mdate");
			ignoreCols.add("description");
			ignoreCols.add("node");
			ignoreCols.add("ssomod");
			ignoreCols.add("ssodsr");

			int count = dutyList.size();
			int i;
			for (i = 0; i < count; i++) {
				duty = dutyList.get(i);
				duty.attributes = new HashMap<>();

				pStatement.setString(1, duty.sid);
				pStatement.setString(2, duty.name);
				ResultSet rs = pStatement.executeQuery();

				if (rs.next()) {
					if (cols == null) {
						cols = new ArrayList<>();
						ResultSetMetaData meta = rs.getMetaData();
						int colCount = meta.getColumnCount();

						for (int j = 0; j < colCount; j++) {
							String colName = meta.getColumnName(j+1).toLowerCase();
							if (ignoreCols.contains(colName))
								continue;
							cols.add(colName);
						}
						extraColumns = cols;
					}

					// An empty column list means no duty has attributes to read.
					if (cols.isEmpty())
						break;

					int colCount = cols.size();
					for (int j = 0; j < colCount; j++) {
						String colName = cols.get(j);
						duty.attributes.put(colName, rs.getString(colName));
					}
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Lists users ordered by userid. filterType 'duty' joins igcuserduty on the sid; 'group'
	 * matches users whose node starts with the group's node, that is the group and everything
	 * below it; anything else lists every user of the mts.
	 */
	private ActionResult getUserList(Connection connection, String filterValue, String filterType)
			throws GenericException {
		log.info("get user lists");
		ActionResult actionResult = new ActionResult();
		List<SyncUser> userList = new ArrayList<>();
		actionResult.items = userList;

		String query = "";
		List<Object> paramList = new ArrayList<>();

		do {
			query = "SELECT igcusers.iuid AS iuid, igcusers.gid AS gid, igcusers.userid AS userid, "
					+ "igcusers.uname AS username, igcusers.email AS email, "
					+ "igcusers.active AS active, igcdepts.dname AS deptname, "
					+ "igcusers.mdate AS mdate, igcusers.ssomod AS u_ssomod, "
					+ "igcusers.description AS description " + " FROM igcusers LEFT OUTER JOIN igcdepts ON igcdepts.gid=igcusers.gid ";

			if (filterType.equals("duty") && filterValue != null && !filterValue.isEmpty()) {
				query += " INNER JOIN igcuserduty ON igcuserduty.iuid=igcusers.iuid ";
				query += " WHERE igcuserduty.sid = ? AND igcusers.mts=?";
				paramList.add(filterValue);
				paramList.add(this.userSession.getMtsCode());
			} else if (filterValue != null && !filterValue.isEmpty() && filterType.equals("group")) {
				// The group's node is read first, and a '%' is appended to make the prefix
				// pattern.
				query += " WHERE igcusers.node LIKE ? AND igcusers.mts=?";
				String nodeTemp = "";
				String tempQuery = "SELECT node FROM igcdepts WHERE gid=? AND igcdepts.mts=?";

				try (PreparedStatement pStatement = connection.prepareStatement(tempQuery)) {
					int par = 0;
					pStatement.setString(++par, filterValue);
					pStatement.setString(++par, this.userSession.getMtsCode());
					ResultSet rs = pStatement.executeQuery();

					while (rs.next()) {
						nodeTemp = rs.getString(1);
						break;
					}
					rs.close();
					rs = null;
				} catch (SQLException e) {
					throw new GenericException(e);
				}

				paramList.add(nodeTemp + "%");
				paramList.add(this.userSession.getMtsCode());
			} else {
				query += " WHERE igcusers.mts=?";
				paramList.add(this.userSession.getMtsCode());
			}

			query += " ORDER BY igcusers.userid";

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				SqlUtil.bindParams(pStatement, paramList, 0);

				ResultSet rs = pStatement.executeQuery();
				while (rs.next()) {
					String internalID = rs.getString("iuid");
					String groupID = rs.getString("gid");

					SyncUser record = new SyncUser();
					record.iuid = internalID;
					record.groupId = groupID;
					record.userId = rs.getString("userid");
					record.name = rs.getString("username");
					record.mdate = rs.getLong("mdate");
					record.email = rs.getString("email");
					record.active = rs.getInt("active");
					record.deptName = rs.getString("deptname");
					record.ssoMod = rs.getString("u_ssomod");
					record.description = rs.getString("description");
					userList.add(record);
				}
				rs.close();
				rs = null;
			} catch (SQLException e) {
				throw new GenericException(e);
			}

		} while (false);

		return actionResult;
	}

	/**
	 * Parses extra_userform.xml from the data folder after NodeUtil.hardenFactory has configured
	 * the factory, and turns each direct 'item' child of the root into a FormField. A missing file
	 * or any parse error gives null.
	 */
	private List<FormField> readRegistrationForm() {
		log.info("reading user registeration form");
		String relPath = server.paths.getDataFolder() + "extra_userform.xml";
		File filePath = new File(relPath);

		if (!filePath.exists()) {
			return null;
		}

		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			NodeUtil.hardenFactory(factory);
			DocumentBuilder dBuilder = factory.newDocumentBuilder();
			doc = dBuilder.parse(filePath);
			doc.getDocumentElement().normalize();
			Node topNode = doc.getDocumentElement();

			List<FormField> formFields = new ArrayList<FormField>();
			for (int i = 0; i < topNode.getChildNodes().getLength(); i++) {
				Node current = topNode.getChildNodes().item(i);
				if (current.getNodeName().equals("item")) {
					FormField item = new FormField(current);
					formFields.add(item);
				}
			}
			return formFields;
		} catch (Exception e) {
		}

		return null;
	}

	private ActionResult getUserInputForms() {
		log.info("get user input forms");
		ActionResult actionResult = new ActionResult();
		List<FormField> records = readRegistrationForm();

		// items stays unset when the form is missing or has no items.
		if (records != null && !records.isEmpty())
			actionResult.items = records;

		return actionResult;
	}
}
