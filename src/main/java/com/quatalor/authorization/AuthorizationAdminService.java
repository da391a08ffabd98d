package com.quatalor.authorization;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Handles user, tenant, group, duty and feature requests.
public class AuthorizationAdminService extends AdminBaseService {
  private static final Logger log = LoggerFactory.getLogger(AuthorizationAdminService.class);

  public static final Map<String, String> userNames = new HashMap<>();

  private UserSession session;
  private int accessLevel = 0;

  public static final int ACCESS_LEVEL_NONE = 0;
  public static final int ACCESS_LEVEL_BASIC = 1;
  public static final int ACCESS_LEVEL_NINE = 9;
  public static final int ACCESS_LEVEL_TEN = 10;

  private static List<Privilege> privilegeList = null;
  private static long privilegeListTime = -1L;
  public static final Map<String, Map<String, Privilege>> privilegeMap = new HashMap<>();
  private static List<String> cachedNames = null;
  private static List<String> nameList;

  public AuthorizationAdminService(igcServer server, UserSession currentUser, String path, ActionRequest req, boolean isHttpAuth, HttpSession httpSession, boolean forInternalUse) {
    super(server, currentUser, path, req, isHttpAuth, false, httpSession, forInternalUse);
  }

  public void setAccessContext(UserSession session, int accessLevel) {
    this.session = session;
    this.accessLevel = accessLevel;
  }

  @Override
  public ActionResult handle() throws GenericException {
    ActionResult result = new ActionResult();
    Connection baseDB = null;
    try {
      baseDB = ServerContext.connectionManager.getConnection("IGCBASE");
      log.info("** Processing User Management **");

      UserSession currentUser = user;
      Map<String, String> paramInfo = requestParams.params;

      String uri = (String) paramInfo.get("address");
      if (uri.startsWith("/userform")) {
        result = getUserInputForms();
        log.info(" get user input format");
      } else if (uri.startsWith("/tenants")) {
        result = handleTenants(baseDB, currentUser, uri);
      } else if (uri.startsWith("/Authorization")) {
        paramInfo = requestParams.params;
        String option = (String) paramInfo.get("option");
        if (option != null && option.equals("get_data")) {
          result = listByTarget(baseDB, currentUser, paramInfo);
        } else if (option != null && option.equals("sync_data")) {
          result = syncAuthorization(baseDB, currentUser, paramInfo, (List) requestParams.payload);
        }
      } else if (uri.startsWith("/usergroup")) {
        result = handleUserGroups(baseDB, currentUser, uri);
      } else if (uri.startsWith("/batch_users")) {
        String op = (String) paramInfo.get("mode");
        if (!currentUser.hasDuty()) {
          throw new GenericException("AMPERR_249");
        }
        replaceUserRoles(baseDB, currentUser);

      } else if (uri.startsWith("/user")) {
        String cmd = "";
        if (uri.indexOf("/", 1) > -1) {
          cmd = uri.substring(uri.indexOf("/", 1) + 1);
        }

        // Update user
        SyncUser userDetail = requestParams.payload instanceof SyncUser ? (SyncUser) requestParams.payload : null;
        if (userDetail != null) {
          boolean isAuthBypass = false;
          PrivateKey privateKey = null;
          if (currentUser == null || (currentUser != null && currentUser.httpSession == null)) {
            if (accessLevel == ACCESS_LEVEL_NONE || accessLevel == ACCESS_LEVEL_BASIC) {
              log.error("error user handler without login privilege information");
              throw new GenericException("AMPERR_249");
            }
            isAuthBypass = true;
          } else {
            if (paramInfo.containsKey("keyvar") && paramInfo.get("keyvar") != null
                && !((String) paramInfo.get("keyvar")).isEmpty()) {
              privateKey = com.quatalor.utility.Utils.loadPrivateKey((String) paramInfo.get("keyvar"));
            }
            if (privateKey == null) {
              Object keyObj = currentUser.httpSession.getAttribute("__rsaPrivateKey__");
              if (keyObj != null) {
                privateKey = (PrivateKey) keyObj;
              }
            }
          }
          result = updateUserList(baseDB, paramInfo, isAuthBypass, privateKey,
              session != null ? session : currentUser);
          userNames.clear();
          log.info(" update user {} : ", cmd);
          logAudit(baseDB, currentUser, "S", null, "Update User : " + cmd);
        } else {
          PrivateKey privateKey = null;
          if (paramInfo.containsKey("keyvar") && !((String) paramInfo.get("keyvar")).isEmpty()) {
            privateKey = com.quatalor.utility.Utils.loadPrivateKey((String) paramInfo.get("keyvar"));
          }
          if (privateKey == null) {
            privateKey = (PrivateKey) currentUser.httpSession.getAttribute("__rsaPrivateKey__");
          }
          String uId = currentUser.internalId;

          // Update user profile
          Map<String, String> queryParam = requestParams.query;
          String option = (String) queryParam.get("option");
          if ("logininfo".equals(option)) {
            if (currentUser != null) {
              LoginInfo info = new LoginInfo();
              result.data = info;
              info.mtsCode = currentUser.mtsCode;
              info.userId = uId;
              info.userName = currentUser.userName;
              info.allowAdvancedChart = com.quatalor.utility.Utils.emptyIfNull(ServerContext.licenseProps.getProperty("ALLOW_ADVANCED_CHART"));
              info.allowScripting = com.quatalor.utility.Utils.emptyIfNull(ServerContext.licenseProps.getProperty("ALLOW_SCRIPTING"));
              info.editionInfo = ServerContext.licenseProps.getProperty("EDITION_INFO");
              info.allowBigData = com.quatalor.utility.Utils.emptyIfNull(ServerContext.licenseProps.getProperty("A_BIGDATA"));
              info.buildDate = "202407070701";
              info.buildVersion = "3406-ver5.01-280-gab4163b5";
            }
            log.info(" get login info user {} : ", cmd);
          } else if (currentUser != null && "changepassword".equals(option)) {
            result = updatePassword(baseDB, currentUser, queryParam, privateKey);
            log.info(" change user password {} : ", cmd);
            logAudit(baseDB, currentUser, "S", null, "Change Password : " + cmd);
          } else if ("resetpassword".equals(option)) {
            result = resetPassword(baseDB, currentUser, queryParam);
            log.info(" reset user password {} : ", cmd);
            logAudit(baseDB, currentUser, "S", null, "Reset Password : " + cmd);
          } else if ("get".equals(option)) {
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
            if (detail != null && (detail == null || detail.status == 1)) {
              Map<String, Object> tmp = new HashMap<String, Object>();
              result.data = tmp;
              tmp.put("userdetail", detail);
            } else {
              result = buildResult(304, "user error", null);
            }
          } else if ("_gu_".equals(option)) {
            String uid = (String) requestParams.query.get("uid");
            result = changeUserPreferences(baseDB, currentUser, uid);
          } else if ("update".equals(option)) {
            String name = (String) paramInfo.get("value");
            result = buildResult(201, "Parameter name is missing", null);
            log.info(" update user {} : ", cmd);
          } else if ("changestatus".equals(option)) {
            String uid = (String) queryParam.get("uid");
            String value = (String) queryParam.get("status");
            if (uid.equals(currentUser.ssoUser)) {
              result = buildResult(900, "Not allowed to update!", null);
            } else {
              changeUserStatus(baseDB, uid, value);
            }
            log.info(" change user status {} : {} : {}", cmd, uid, value);
            logAudit(baseDB, currentUser, "S", null, "Change User Status : " + cmd);
          } else {
            result = buildResult(201, "One or more command parameter is missing", null);
          }
        }
      } else if (uri.startsWith("/Auth")) {
        Map<String, String> queryParam = requestParams.query;
        if ("select".equals(queryParam.get("option"))) {
          result = new ActionResult();
          result.data = getDutyList(baseDB, currentUser);
          log.info(" get auth info : ");
        } else if ("create".equals(queryParam.get("option"))) {
          String des = queryParam.get("description") != null ? (String) queryParam.get("description") : "";
          String dutyName = (String) queryParam.get("name");
          result = createDuty(baseDB, dutyName, des, null);
          log.info(" create auth name {} : ", dutyName);
        } else if ("delete".equals(queryParam.get("option"))) {
          String uid = (String) queryParam.get("sid");
          result = deleteDuty(baseDB, uid);
          log.info(" delete auth {} : ", queryParam.get("sid"));
        } else {
          result = buildResult(201, "One or more command parameter is missing", null);
        }
      } else if (uri.startsWith("/Usage")) {
        if ("select".equals(requestParams.query.get("option"))) {
          result = getUsageList(baseDB, currentUser);
          log.info(" get auth info : ");
        }
      } else if (uri.startsWith("/Features")) {
        String option = (String) requestParams.query.get("option");
        if (requestParams.params.containsKey("option")) {
          option = (String) requestParams.params.get("option");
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
      ServerContext.connectionManager.discardConnection("IGCBASE", baseDB);
      baseDB = null;
      log.error("Error on user service", e);
      String error = e.getMessage();
      int callStatusCode = 900;
      if (error != null && error.startsWith("AMPERR_")) {
        callStatusCode = com.quatalor.utility.Utils.parseIntOrMinusOne(error.substring(error.indexOf("_") + 1));
      }
      return buildResult(callStatusCode, null, e);
    } finally {
      ServerContext.connectionManager.releaseConnection("IGCBASE", baseDB, statusCode);
      baseDB = null;
    }
    return result;
  }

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

  private void replaceUserRoles(Connection baseDB, UserSession currentUser) throws GenericException {
    String op = (String) requestParams.params.get("mode");
    String id = (String) requestParams.params.get("target_id");
    String mtsCode = currentUser.getMtsName();
    if (op.equals("role")) {
      List recordList = (List) requestParams.payload;
      String sql = "DELETE FROM igcuserduty WHERE mts=? AND sid=?";
      try (PreparedStatement ps = baseDB.prepareStatement(sql)) {
        ps.setString(1, mtsCode);
        ps.setString(2, id);
        ps.executeUpdate();
      } catch (SQLException ex) {
        throw new GenericException(ex);
      }

      statusCode = 2;

      if (!recordList.isEmpty()) {
        sql = "INSERT INTO igcuserduty (mts, iuid, sid) VALUES (?, ?, ?)";
        try (PreparedStatement ps = baseDB.prepareStatement(sql)) {
          ps.setString(1, mtsCode);
          for (int n = 0, i = recordList.size(); n < i; n++) {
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

  private ActionResult handleTenants(Connection baseDB, UserSession currentUser, String uri) throws GenericException {
    ActionResult result = null;
    String cmd = "";
    if (uri.indexOf("/", 1) > -1) {
      cmd = uri.substring(uri.indexOf("/", 1) + 1);
    }
    Map<String, String> paramInfo = requestParams.params;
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
      result = updateTenant(baseDB, opt);
      log.info(" change tenant option : ({}) ", opt);
    }

    return result;
  }

  private ActionResult handleUserGroups(Connection baseDB, UserSession currentUser, String uri) throws GenericException {
    ActionResult result = null;
    String cmd = "";
    if (uri.indexOf("/", 1) > -1) {
      cmd = uri.substring(uri.indexOf("/", 1) + 1);
    }
    Map<String, String> paramInfo = requestParams.params;
    String opt = (String) paramInfo.get("action");
    if (opt.equals("get")) {
      result = getGroupList(baseDB, (String) paramInfo.get("pid"));
    } else if (opt.equals("create")) {
      String pid = (String) paramInfo.get("pid");
      String des = paramInfo.get("description") != null ? (String) paramInfo.get("description") : "";
      String groupId = (String) paramInfo.get("groupid");
      result = addGroup(baseDB, cmd, pid, groupId == null ? "" : groupId, des, currentUser, null);
      log.info(" create user group {} : ", cmd);
      logAudit(baseDB, currentUser, "S", null, "Create User Group : " + cmd);
    } else if (opt.equals("update")) {
      String gid = (String) paramInfo.get("gid");
      String description = paramInfo.get("description") != null ? (String) paramInfo.get("description") : "";
      String groupId = (String) paramInfo.get("groupid");
      result = updateGroup(baseDB, gid, cmd, description, groupId == null ? "" : groupId);
      log.info(" update user group {} : {} : ", cmd, gid);
      logAudit(baseDB, currentUser, "S", null, "Update User Group : " + cmd);
    } else if (opt.equals("delete")) {
      result = removeGroup(baseDB);
      log.info(" delete user group {} : ", cmd);
      logAudit(baseDB, currentUser, "S", null, "Delete User Group : " + cmd);
    } else if (opt.equals("erase")) {
      result = eraseGroup(baseDB);
      log.info(" erase user group {} : ", cmd);
      logAudit(baseDB, currentUser, "S", null, "Erase User Group : " + cmd);
    } else if (opt.equals("activate")) {
      result = activateGroup(baseDB);
      log.info(" activate user group {} : ", cmd);
      logAudit(baseDB, currentUser, "S", null, "Activate User Group : " + cmd);
    } else if (opt.equals("privilege")) {
      String gid = (String) paramInfo.get("gid");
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

  private ActionResult syncAuthorization(Connection baseDB, UserSession currentUser, Map<String, String> paramInfo, List<Map<String, Object>> data)
      throws PasswordSecurityException, Exception {
    ActionResult result = new ActionResult();
    log.info("synchronize authorization data");
    String module = paramInfo.get("module");
    String target = paramInfo.get("target");
    String groupName = module;

    // as preparation, get group list with module name as root
    if (target.equals("group")) {
      GroupDetail groupList = new GroupDetail();
      groupList.children = new ArrayList<GroupDetail>();
      appendGroupList(null, baseDB, groupList);
      GroupDetail parent = null;

      String parentId = null;
      int n = 0, i = groupList.children.size();
      for (; n < i; n++) {
        if (groupList.children.get(n).name.equals(groupName)) {
          parent = groupList.children.get(n);
          parentId = groupList.children.get(n).id;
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
      Map<String, DutyRecord> existingDuties = new HashMap<String, DutyRecord>();
      for (int n = 0, i = duties.size(); n < i; n++) {
        existingDuties.put(duties.get(n).name, duties.get(n));
      }
      List<DutyRecord> sendList = new ArrayList<DutyRecord>();

      for (int n = 0, i = data.size(); n < i; n++) {
        String name = (String) ((Map<String, Object>) data.get(n)).get("name");
        if (existingDuties.containsKey(name) && existingDuties.get(name).type.equals("A")) {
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
      for (int n = 0, i = sendList.size(); n < i; n++) {
        sendList.get(n).moduleName = module;
        saveDuty(baseDB, sendList.get(n));
      }
    } else if (target.equals("user")) {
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
        user.loginName = (String) userDetail.get("uname");
        user.password = (String) userDetail.get("upasswd");
        user.fullName = (String) userDetail.get("name");
        user.moduleName = groupName;
        user.status = 1;
        String groupname = (String) userDetail.get("groupname");
        if (flattenGroupList.containsKey(groupname)) {
          user.groupId = flattenGroupList.get(groupname).id;
        } else {
          user.groupId = parent.id;
        }
        List<String> duty = (List<String>) userDetail.get("dutyname");
        user.duties = new ArrayList<DutyRecord>();
        for (int j = 0, k = duty.size(); j < k; j++) {
          if (allDuties.containsKey(duty.get(j))) {
            ((List<DutyRecord>) user.duties).add(allDuties.get(duty.get(j)));
          }
        }
        createUser(baseDB, user, false, null, currentUser);
      }
    } else {
      throw new GenericException(target + " does not have option!");
    }
    return result;
  }

  private void flattenGroups(Map<String, GroupDetail> gids, GroupDetail detail) {
    if (detail.children != null) {
      for (int n = 0, i = detail.children.size(); n < i; n++) {
        gids.put(detail.children.get(n).name, detail.children.get(n));
        flattenGroups(gids, detail.children.get(n));
      }
    }
  }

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
}
