package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionResult;
import com.quatalor.model.AuthResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.DutyRecord;
import com.quatalor.model.GroupDetail;
import com.quatalor.model.MtsEntry;
import com.quatalor.model.PermissionSet;
import com.quatalor.model.ReportStyle;
import com.quatalor.model.ScreenTemplate;
import com.quatalor.model.SyncUser;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.JsonUtil;
import com.quatalor.utility.OSUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationAdminService extends MetadataService {

    private static final Logger log = LoggerFactory
            .getLogger(AuthorizationAdminService.class);

    private static List<AuthResult> dutyCache = null;
    private static long dutyLastModified = -1;
    public static final Map<String, Map<String, AuthResult>> groupDutyCache = new HashMap<>();

    private boolean isUserRegistered(Connection cn, String username, SyncUser user,
                                     boolean readPassword,
                                     boolean readGroup) throws GenericException {
        log.info("check user registered on the system");
        boolean isRegistered = false;
        String sql = "SELECT iuid, gid, userid, uname, email, active, upasswd FROM igcusers "
                + "WHERE userid=?  AND mts=?";
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            st.setString(1, username);
            st.setString(2, sessionUtil.getTenantId());
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                isRegistered = true;
                if (user != null) {
                    if (readPassword) {
                        String s = rs.getString("upasswd");
                        if (s != null) {
                            user.passwd = rs.getString("upasswd");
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

    private GroupDetail loadGroup(Connection cn, String groupId) throws GenericException {
        GroupDetail g = null;
        String sql = "SELECT gid, dname, active, mdate, description, dept_id FROM igcdepts";
        sql += " WHERE gid=? AND mts=?";
        sql += " ORDER BY mdate";
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            st.setString(1, groupId);
            st.setString(2, sessionUtil.getTenantId());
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
                g.dname = rs.getString("dname");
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

    private void appendGroupList(String parentId, Connection cn,
                                 GroupDetail parent) throws GenericException {
        log.info("append group list");
        String baseSql = "SELECT gid, dname, active, mdate, description, dept_id FROM igcdepts";
        String sql = "";
        List<Object> params = new ArrayList<>();
        if (parentId == null || parentId.isEmpty()) {
            sql = baseSql + " WHERE pid IS NULL AND mts=?";
            sql += " ORDER BY mdate";
            params.add(sessionUtil.getTenantId());
        } else {
            sql = baseSql + " WHERE pid=? AND mts=?";
            sql += " ORDER BY mdate";
            params.add(parentId);
            params.add(sessionUtil.getTenantId());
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
                g.dname = rs.getString("dname");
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
        String fileName = cfgDir.endsWith("/") ? (cfgDir + "features.json")
                : (cfgDir + "/features.json");
        File f = new File(fileName);
        if (!f.exists() || !f.canRead()) {
            return dutyCache;
        }
        if (dutyCache != null) {
            long lastModified = f.lastModified();
            if (lastModified != dutyLastModified) {
                // we need to reload the duty list
                clearFeatureCache();
            }
        }
        if (dutyCache == null) {
            JSONObject obj = JsonUtil.readJson(f);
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
        log.debug("clearing feature cache information");
        if (dutyCache != null) {
            dutyCache = null;
        }
        groupDutyCache.clear();
    }

    // pre-caching current group security profile
    public static Map<String, AuthResult> buildFeatureMap(Connection cn, MetadataService r, String userId,
                                                          String mtu, List<DutyRecord> allDuties) throws GenericException {
        if (groupDutyCache.containsKey(userId)) {
            // we already pre-cache the permissions
            // return cached permissions
            return groupDutyCache.get(userId);
        }
        List<AuthResult> allFeatures = loadFeatures(r.appConfig.paths.getConfigDir());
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
            MetadataObject groupDutyCtg = r.findNode(cn, mtu, "features", 1);
            if (groupDutyCtg == null) {

                // create the features category
                ConnectionSettings st = new ConnectionSettings();
                st.id = com.quatalor.utility.CommonUtil.newUuidText();
                st.uid = com.quatalor.utility.CommonUtil.newUuidText();
                st.mode = 1;
                r.createNode(
                        cn, r.sessionUtil, st.id, st.id, 1, "features", null, st,
                        null, 7, true, r.sessionUtil.sessionKey,
                        r.sessionUtil.sessionKey, false, 0);
                groupDutyCtg = r.findNode(cn, r.sessionUtil.getTenantId(), "features", 1);
            }
            MetadataObject groupDuty = r.findChild(cn, r.sessionUtil, groupDutyCtg, dr.sid, 7);

            PermissionSet privs = null;
            if (groupDuty == null) {
                // try loading
                privs = (PermissionSet) r.findByPath(cn, r.sessionUtil.getTenantId(), nodePath, true, true);
                if (privs == null) {
                    privs = new PermissionSet();
                    privs.entries = new ArrayList<>();
                }
                privs.id = com.quatalor.utility.CommonUtil.newUuidText();
                privs.uid = groupDutyCtg.itemUid;
                r.createNode(cn, r.sessionUtil, privs.id, privs.uid,
                        108, dr.sid, null, privs, null,
                        7, true, r.sessionUtil.sessionKey,
                        r.sessionUtil.sessionKey, false, 0);
            } else {
                // load the stored permissions
                privs = (PermissionSet) r.getNode(cn, r.sessionUtil, groupDuty, 3);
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
            if (dr.dutyType.equals("A") && dr.id.equalsIgnoreCase("4fce8d2e-6d5144d0")) {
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

    private static List<String> extraColumns2 = null;

    private static synchronized void setExtraColumns(List<String> values) {
        extraColumns2 = values;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            return file.getCanonicalFile().toPath()
                    .startsWith(dir.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    private SyncUser loadUserDetail(Connection cn, String userIUID, String userMTU,
                                    String templateName, UserContext mtInfo) throws GenericException {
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
                tpl = rs.getString("a1");
                if (tpl == null || (tpl != null && tpl.isEmpty())) {
                    tpl = "default";
                }
                if (templateName != null && !templateName.isEmpty()) {
                    tpl = templateName;
                }

                String dateFrm = rs.getString("dfrm");
                if (dateFrm == null) {
                    dateFrm = igcServer.defaultDateFormat;
                }

                // double a lone apostrophe in the date format
                int apoIdx = dateFrm.indexOf("'");
                if (apoIdx > -1) {
                    if (dateFrm.length() > apoIdx + 1 && dateFrm.charAt(apoIdx + 1) != '\'') {
                        dateFrm = dateFrm.substring(0, apoIdx) + "'" + dateFrm.substring(apoIdx);
                    }
                }
                // adjust the date format
                if (mtInfo != null) {
                    mtInfo.dateFormat = dateFrm;
                }

                String dateFrmEncoded = com.quatalor.utility.CommonUtil.escapeHtml(dateFrm);
                String dtz = rs.getString("dtz");
                if (dtz == null) {
                    dtz = igcServer.defaultTimeZone;
                }

                // set timezone setting first
                if (mtInfo != null) {
                    mtInfo.timeZone = TimeZone.getTimeZone(dtz);
                }

                user.iuid = ui;
                user.groupId = rs.getString("gid");
                user.userId = rs.getString("userid");
                user.username = rs.getString("username");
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
                String allowAdv = com.quatalor.utility.CommonUtil.emptyIfNull(appConfig.licenseProps
                        .getProperty("ALLOW_ADVANCED_CHART"));
                String allowScript = com.quatalor.utility.CommonUtil.emptyIfNull(appConfig.licenseProps
                        .getProperty("ALLOW_SCRIPTING"));
                String editionInfo = appConfig.licenseProps
                        .getProperty("EDITION_INFO");
                String bigData = com.quatalor.utility.CommonUtil.emptyIfNull(appConfig.licenseProps
                        .getProperty("A_BIGDATA"));
                user.allowAdvancedChart = allowAdv;
                user.allowScripting = allowScript;
                user.editionInfo = editionInfo;
                user.allowBigData = bigData;
                user.dateFormatEscaped = dateFrmEncoded;
                user.timeZoneId = dtz;
                user.ssoMod = rs.getString("u_ssomod");
                user.description = rs.getString("u_description");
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
                    int extras = extraColumns2.size();
                    for (int ci = 0; ci < extras; ci++) {
                        String nodeValue = rs.getString(extraColumns2.get(ci));
                        if (nodeValue == null) {
                            continue;
                        }
                        user.extraValues.put(extraColumns2.get(ci), nodeValue);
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

        try (PreparedStatement st = cn.prepareStatement(sql)) {
            st.setString(1, userIUID);
            st.setString(2, user.mtu);
            ResultSet rs = st.executeQuery();
            user.duties = new ArrayList<>();
            while (rs.next()) {
                String sid = rs.getString("sid");
                DutyRecord dr = new DutyRecord();
                dr.sid = sid;
                dr.id = sid;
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
        List<String> ttfs = OSUtil.getDirectoryList(appConfig.paths.getFontDir(), "ttf");
        int tsz = ttfs.size();
        user.fonts = new ArrayList<>();
        for (int i = 0; i < tsz; i++) {
            user.fonts.add(ttfs.get(i));
        }

        // load user template
        String expFileName = tpl + ".json";
        String tDir = appConfig.paths.getConfigDir() + "templates/";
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
        ActionResult ares = MetadataService.loadReportStyle(cn, appConfig, "ReportStyle",
                userMTU);
        ReportStyle alles = (ReportStyle) ares.items;
        if (alles != null) {
            int sz = alles.entries.size();
            for (int i = 0; i < sz; i++) {
                String repName = alles.entries.get(i).name;
                user.reportStyles.add(repName);
            }
        }
        return user;
    }

}
