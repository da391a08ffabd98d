package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.DutyRecord;
import com.quatalor.model.IndexInfo;
import com.quatalor.model.ReportStyle;
import com.quatalor.model.ResponseBody;
import com.quatalor.model.SettingData;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.DateUtil;
import com.quatalor.utility.ErrorResponses;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(ContentHandler.class);

    private List<MetadataObject> listRecentContent(Connection connection, String uid) {
        List<MetadataObject> resultList = new ArrayList<>();
        UserContext userContext = SessionUtil;
        try {
            String sql = null;
            String nodePath = null;

            List<Object> params = new ArrayList<>();
            sql = "SELECT cname, node, mctype FROM igcms WHERE iuid=?"
                    + " AND igcms.mts=?";
            params.add(uid);
            params.add(SessionUtil.getMts());
            try (PreparedStatement command = connection.prepareStatement(sql)) {
                SqlUtil.bindParams(command, params, 0);

                ResultSet rs = command.executeQuery();
                if (rs.next()) {
                    nodePath = rs.getString("node");
                    String contentpath = buildContentPath(connection, nodePath, false);
                    log.debug("contentpath : {}", contentpath);
                    rs.close();
                    rs = null;
                    params.clear();

                    // administrators see every item below the node, others only the items their duties grant
                    if (userContext.hasDuty() || userContext.hasDutyId("0125a1a8-01d413a0")) {
                        sql = "SELECT igcms.iuid AS iuid, igcms.pid AS pid, "
                                + "igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, "
                                + "igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, "
                                + "igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, "
                                + "igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, "
                                + "igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , "
                                + "'T' AS writable, 'T' AS c_manage "
                                + " FROM igcms "
                                + " WHERE  igcms.node LIKE ?"
                                + " AND pstatus=?"
                                + " AND igcms.mts=?"
                                + " AND  igcms.mctype != ?"
                                + " AND igcms.mctype != ?"
                                + " AND igcms.mctype NOT IN (? , ? , ? , ? , ?)"
                                + " ORDER BY igcms.mdate DESC";

                        params.add(nodePath + "%");
                        params.add(1); //status
                        params.add(SessionUtil.getMts());
                        params.add(1);
                        params.add(11);
                        params.add(17);
                        params.add(20);
                        params.add(23);
                        params.add(22);
                        params.add(60);
                    } else {
                        sql = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, "
                                + "revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, "
                                + "is_sub, sortseq , CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, "
                                + "CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END AS c_manage "
                                + "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, "
                                + "igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, "
                                + "igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, "
                                + "igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, "
                                + "igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , "
                                + "SUM(igcobjectauth.writable='T' THEN 1 ELSE 0 END) AS writable, "
                                + "SUM(igcobjectauth.c_manage='T' THEN 1 ELSE 0 END) AS c_manage "
                                + " FROM igcms "
                                + " INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
                                + " INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid "
                                + " WHERE igcms.node LIKE ?"
                                + " AND igcms.mts=?"
                                + " AND igcms.pstatus=?"
                                + " AND igcuserduty.iuid=?"
                                + " AND igcms.mctype != ?"
                                + " AND igcms.mctype != ?"
                                + " AND igcms.mctype NOT IN (? , ? , ? , ? , ? , ?)"
                                + " GROUP BY igcms.iuid, igcms.pid, igcms.mctype, igcms.cname, igcms.mdate, "
                                + "igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, igcms.revise, "
                                + "igcms.mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, "
                                + "igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq "
                                + ") TB01  "
                                + " ORDER BY mdate DESC";

                        params.add(nodePath + "%");
                        params.add(SessionUtil.getMts());
                        params.add(1); //status
                        params.add(userContext.internalId);
                        params.add(1);
                        params.add(11);
                        params.add(17);
                        params.add(20);
                        params.add(23);
                        params.add(22);
                        params.add(60);
                    }
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                throw new GenericException(e);
            }

            try (PreparedStatement command = connection.prepareStatement(sql)) {
                SqlUtil.bindParams(command, params, 0);
                ResultSet resultSet = command.executeQuery();
                while (resultSet.next()) {
                    MetadataObject mo = new MetadataObject(connection, this, userContext, locale, resultSet);
                    if (!mo.node.equals(nodePath)) {
                        resultList.add(mo);
                    }
                }
                resultSet.close();
            } catch (SQLException e) {
                throw new GenericException(e);
            }

        } catch (Exception e) {
            log.error("error on get recent content", e);
        }

        return resultList;
    }

    private ActionResult loadReportStyle(Connection connection, UserContext userCtx) throws GenericException {
        ReportStyle style = null;
        String cubeUid = RequestParams.values.get("cubeuid");
        String themeId = RequestParams.values.get("theme_id");
        ActionResult ar = null;

        ResponseBody mdResult = new ResponseBody();
        ar = BaseHandler.loadSystemObject(connection, engine, "ReportStyle", SessionUtil.getMts());
        style = (ReportStyle) ar.data;
        mdResult.theme = BaseHandler.findTheme(style, themeId);
        if (cubeUid != null && !cubeUid.isEmpty()) {
            MetadataObject cubeContent = loadContent(connection, userCtx, cubeUid, false);
            SettingData settingData = (SettingData) loadContentInfo(connection, userCtx, cubeContent, 0);
            mdResult.mdset = settingData.mdset;
        }

        ActionResult result = new ActionResult();
        result.data = mdResult;
        return result;
    }

    private ActionResult listCuddlerLogs(Connection connection, UserContext userCtx) throws GenericException {
        ResultSet rs = null;
        List<Map<String, Object>> resultList = new ArrayList<>();
        Map<String, Object> kvp = null;

        String sql = "SELECT suid, nickname, p_status, cdate, mdate FROM igccudlog ORDER BY cdate desc";
        try (PreparedStatement cmd = connection.prepareStatement(sql)) {
            rs = cmd.executeQuery();
            while (rs.next()) {
                kvp = new HashMap<>();
                kvp.put("suid", rs.getString("suid"));
                kvp.put("nickname", rs.getString("nickname"));
                kvp.put("p_status", Integer.toString(rs.getInt("p_status")));
                kvp.put("updatedate", Long.toString(rs.getLong("mdate")));
                kvp.put("updatedate_fm", DateUtil.formatUserDate(userCtx, rs.getLong("mdate")));

                resultList.add(kvp);
            }
            rs.close();
            rs = null;

            ActionResult result = new ActionResult();
            result.data = resultList;
            return result;
        } catch (Exception e) {
            log.error("error on cuddler lists", e);
            throw new GenericException(e);
        }
    }

    private ActionResult loadCuddlerData(Connection connection, UserContext userCtx, String uid) throws GenericException {
        ResultSet rs = null;
        List<Map<String, Object>> resultList = new ArrayList<>();
        Map<String, Object> kvp = null;

        String sql = "SELECT suid, seq, cdate, s_intent, s_utter, s_resp FROM igccuddata WHERE suid=? ORDER BY seq";
        try (PreparedStatement cmd = connection.prepareStatement(sql)) {
            cmd.setString(1, uid);
            rs = cmd.executeQuery();
            while (rs.next()) {
                kvp = new HashMap<>();
                kvp.put("suid", rs.getString("suid"));
                kvp.put("seq", Integer.toString(rs.getInt("seq")));
                kvp.put("intent", rs.getString("s_intent"));
                kvp.put("utterance", rs.getString("s_utter"));
                kvp.put("response", rs.getString("s_resp"));
                resultList.add(kvp);
            }
            rs.close();
            rs = null;

            ActionResult result = new ActionResult();
            result.data = resultList;
            return result;
        } catch (Exception e) {
            log.error("error on cuddler data", e);
            throw new GenericException(e);
        }
    }

    public static UserContext createSecurityPath(igcServer engine, Connection connection, String mts) throws GenericException {
        log.info("--------------------- trying to create security path -------------------");

        ActionRequest actionRequest = new ActionRequest();
        UserContext uctx = new UserContext(engine, null, null, actionRequest, null, false);
        DutyRecord duty = new DutyRecord();
        duty.dutyType = "A";
        duty.dutyName = "Admins";
        duty.dutyId = "4fce8d2e-6d5144d0";
        duty.parentId = duty.dutyId;
        duty.mts = mts;
        uctx.duties.add(duty);
        uctx.loadMtsById(connection, mts, true);
        return uctx;
    }

    private ActionResult getContentTableUid(Connection connection, Map<String, String> queryParams, UserContext userCtx) {
        MetadataObject tableContent = null;
        ActionResult ar = null;

        try {
            String uid = queryParams.get("uid");
            ar = new ActionResult();
            tableContent = getContent(connection, userCtx, uid);

            Map<String, String> x = new HashMap<>();
            ar.data = x;
            x.put("table_uid", tableContent.itemUid);
        } catch (Exception e) {
            log.error("Error while decrypt content {}", e.getMessage(), e);
            ar = errorResult(900, e.getMessage(), e);
        }

        return ar;
    }

    private ActionResult deleteFileHandle(Connection connection, Map<String, String> queryParams, UserContext uctx) throws GenericException {
        String uid = queryParams.get("uid");
        String tuid = null;
        String uname = null;
        String keyColumn = null;

        String sql = "SELECT igcfh.iuid, igcfh.cname, igcfh.fname, igcfh.uname, igcfh.tuid, igcfh.cdate, "
                + "igcfh.mdate "
                + " FROM igcfh "
                + " WHERE igcfh.mts=? AND igcfh.iuid=?";
        try (PreparedStatement cmd = connection.prepareStatement(sql)) {
            cmd.setString(1, uctx.getMts());
            cmd.setString(2, uid);
            ResultSet rs = cmd.executeQuery();
            if (rs.next()) {
                tuid = rs.getString("tuid");
                uname = rs.getString("uname");
            }
            rs.close();
            rs = null;
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        MetadataObject content = loadContent(connection, uctx, tuid, false);
        IndexInfo tableObjectInfo = (IndexInfo) loadContentInfo(connection, uctx, content, 3);
        keyColumn = tableObjectInfo.keyColumn;
        ConnectionPool pool = null;
        if (content != null) {
            pool = getConnectionPool(connection, uctx, content);
        }

        if (pool != null) {

        } else {
            throw new GenericException("Database connection information is empty!");
        }

        String schemaName = null;
        schemaName = tableObjectInfo.getSchemaName();
        String tableName = content.name;
        if (schemaName != null && !schemaName.isEmpty()) {
            tableName = schemaName + "." + tableName;
        }

        try (Connection poolConnection = pool.getConnection(null)) {
            sql = "DELETE FROM " + tableName + " WHERE " + keyColumn + "=?";
            try (PreparedStatement cmd = poolConnection.prepareStatement(sql)) {
                cmd.setString(1, uname);
                cmd.executeUpdate();
            } catch (SQLException e) {
                throw new GenericException(e);
            }
            if (pool != null) {
                engine.connectionManager.release(pool.poolName, poolConnection, 2); //return connection back to pool
            }
        } catch (Exception e) {
            throw new GenericException(e);
        }

        sql = "DELETE FROM igcfh WHERE igcfh.mts=? AND igcfh.iuid=?";
        try (PreparedStatement cmd = connection.prepareStatement(sql)) {
            cmd.setString(1, uctx.getMts());
            cmd.setString(2, uid);
            cmd.executeUpdate();
        } catch (Exception e) {
            throw new GenericException(e);
        }

        ActionResult ar = new ActionResult();
        return ar;
    }

    private ActionResult listFileHandles(Connection connection, Map<String, String> queryParams, UserContext userCtx) {
        ResultSet rs = null;
        ActionResult ar = null;
        String sql = null;
        List<Map<String, String>> resultList = null;
        Map<String, String> kvp = null;
        String cdateUser = null;
        String mdateUser = null;
        String uid = queryParams.get("uid");
        sql = "SELECT igcfh.iuid, igcfh.cname, igcfh.fname, igcfh.uname, igcfh.tuid, "
                + "igcms.cname, igcusers.userid, igcusers.uname, igcfh.cdate, igcfh.mdate, igcfh.nrows "
                + " FROM igcfh "
                + " INNER JOIN igcms ON igcfh.tuid=igcms.iuid AND igcfh.mts=igcms.mts "
                + " LEFT OUTER JOIN igcusers ON igcusers.iuid=igcfh.umid"
                + " WHERE igcfh.mts=?";
        if (uid != null && !uid.isEmpty()) {
            sql = sql + " AND igcfh.tuid=? ";
        }
        sql = sql + " AND igcfh.pstatus=1 ";
        sql = sql + " ORDER BY igcfh.mdate DESC";
        try (PreparedStatement cmd = connection.prepareStatement(sql)) {
            cmd.setString(1, userCtx.getMts());
            if (uid != null && !uid.isEmpty()) {
                cmd.setString(2, uid);
            }
            rs = cmd.executeQuery();
            resultList = new ArrayList<>();
            ar = new ActionResult();
            ar.data = resultList;
            while (rs.next()) {
                kvp = new HashMap<>();
                resultList.add(kvp);

                kvp.put("uid", rs.getString("iuid"));
                kvp.put("tuid", rs.getString("tuid"));
                kvp.put("userid", rs.getString("userid"));
                kvp.put("cdate", rs.getString("cdate"));
                kvp.put("mdate", rs.getString("mdate"));
                cdateUser = DateUtil.formatDate(userCtx.dateFormat, rs.getLong("cdate"), userCtx.timeZone);
                mdateUser = DateUtil.formatDate(userCtx.dateFormat, rs.getLong("mdate"), userCtx.timeZone);
                kvp.put("cname", rs.getString("cname"));
                kvp.put("uname", rs.getString("uname"));
                kvp.put("fname", rs.getString("fname"));
                kvp.put("cdate_user", cdateUser);
                kvp.put("mdate_user", mdateUser);
                kvp.put("nrows", Long.toString(rs.getLong("nrows")));
            } //while

        } catch (Exception e) {
            log.error("Error while decrypt content {}", e.getMessage(), e);
            ar = ErrorResponses.build(900, engine, e.getMessage(), locale, e);
        }
        return ar;
    }

    public class Entry {
        public final String name;
        public final String alias;
        public final String label;
        public final int index;

        public Entry(String name, String alias, String label, int index) {
            this.name = name;
            this.alias = alias;
            this.label = label;
            this.index = index;
        }
    }
}
