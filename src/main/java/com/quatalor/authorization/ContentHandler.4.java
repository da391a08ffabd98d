package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionResult;
import com.quatalor.utility.DelimitedTokenizer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentHandler extends ActionHandler {
    private ActionResult searchObjects(Connection con, UserSession session, Map<String, String> paramInfo) throws GenericException {
        String str;
        ActionResult ret = new ActionResult();
        String typeMode = paramInfo.get("typelist");
        String typelist = (typeMode == null || typeMode.isEmpty()) ? null : typeMode;
        List<Object> eparams2 = new ArrayList<>();
        // Default filter: folders, cubes, reports and dashboards
        String dtypelist = " AND igcms.mctype IN (?, ?, ?, ?, ?, ?, ?) ";
        eparams2.add(1);
        eparams2.add(2);
        eparams2.add(3);
        eparams2.add(12);
        eparams2.add(14);
        eparams2.add(15);
        eparams2.add(7);
        String typeMode2 = paramInfo.get("typemode");
        if (typeMode2 != null && typeMode2.equals("1")) {
            DelimitedTokenizer dtoknz = new DelimitedTokenizer(typelist, ";");
            String dtypelist2 = " AND igcms.mctype IN (";
            eparams2.clear();
            boolean bFlag = true;
            while (dtoknz.hasMoreTokens()) {
                dtypelist2 = (bFlag ? dtypelist2 + "?" : dtypelist2 + ", ?") + "";
                bFlag = false;
                eparams2.add(Integer.valueOf(MetadataObject.getTypeCode(dtoknz.nextToken())));
            }
            dtypelist = dtypelist2 + ") ";
        } else if (typelist != null) {
            // Named type groups map to one or more type codes
            DelimitedTokenizer dtoknz2 = new DelimitedTokenizer(typelist, ";");
            String dfragment = " AND igcms.mctype IN (";
            eparams2.clear();
            boolean bFlag2 = true;
            while (dtoknz2.hasMoreTokens()) {
                String dtoken = dtoknz2.nextToken();
                String dpiece = null;
                if (dtoken.equals("Folder")) {
                    dpiece = "?";
                    eparams2.add(1);
                } else if (dtoken.equals("Cube")) {
                    dpiece = "?,?,?";
                    eparams2.add(7);
                    eparams2.add(15);
                    eparams2.add(3);
                } else if (dtoken.equals("Report")) {
                    dpiece = "?";
                    eparams2.add(12);
                } else if (dtoken.equals("Dashboard")) {
                    dpiece = "?";
                    eparams2.add(14);
                } else if (dtoken.equals("Dimension")) {
                    dpiece = "?,?";
                    eparams2.add(11);
                    eparams2.add(22);
                } else if (dtoken.equals("Measure")) {
                    dpiece = "?,?";
                    eparams2.add(17);
                    eparams2.add(23);
                }
                if (dpiece != null) {
                    dfragment = bFlag2 ? dfragment + dpiece : dfragment + ", " + dpiece;
                    bFlag2 = false;
                }
            }
            dtypelist = dfragment + ") ";
        }
        String metatypes = paramInfo.get("metatypes");
        String metatypeList = (metatypes == null || metatypes.isEmpty()) ? null : metatypes;
        if (metatypeList != null) {
            DelimitedTokenizer dtoknz2 = new DelimitedTokenizer(metatypeList, ";");
            String dtypelist2 = " AND igcms.mctype IN (";
            eparams2.clear();
            boolean bFlag3 = true;
            while (dtoknz2.hasMoreTokens()) {
                int dmetatype = MetadataObject.getTypeCode(dtoknz2.nextToken());
                if (dmetatype > 0) {
                    dtypelist2 = bFlag3 ? dtypelist2 + "?" : dtypelist2 + ", ?";
                    bFlag3 = false;
                    eparams2.add(Integer.valueOf(dmetatype));
                }
            }
            dtypelist = dtypelist2 + ") ";
        }
        List<Object> eparams1 = new ArrayList<>();
        String sqlStr = null;
        String objectName = paramInfo.get("name");
        String start = paramInfo.get("pid");
        MetadataObject startNode = null;
        if (start != null && !start.isEmpty()) {
            startNode = loadMetadata(con, session, start, true);
        }
        if (session.hasDuty()) {
            sqlStr = "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , 'T' AS writable, 'T' AS c_manage  FROM igcms  WHERE (pstatus=? OR (pstatus=5 AND igcms.iuid=?) OR (pstatus=6 AND igcms.iuid=?)) AND igcms.mts=? " + dtypelist;
            eparams1.add(1);
            eparams1.add(session.internalId);
            eparams1.add(session.groupId);
            eparams1.add(tenantContext.getTenantId());
            eparams1.addAll(eparams2);
            if (objectName != null) {
                str = sqlStr + " AND (UPPER(igcms.cname) LIKE ? OR UPPER(igcms.description) LIKE ?) ";
                eparams1.add("%" + objectName.toUpperCase() + "%");
                eparams1.add("%" + objectName.toUpperCase() + "%");
            } else {
                str = sqlStr;
            }
            sqlStr = str;
            if (paramInfo.get("fromdate") != null && paramInfo.get("todate") != null) {
                sqlStr = sqlStr + " AND (igcms.mdate >= ? AND igcms.mdate <=?) ";
                eparams1.add(paramInfo.get("fromdate"));
                eparams1.add(paramInfo.get("todate"));
            }
            if (paramInfo.get("type") != null) {
                sqlStr = sqlStr + " AND igcms.mctype=? ";
                eparams1.add(Integer.valueOf(MetadataObject.getTypeCode(paramInfo.get("type"))));
            }
            if (startNode != null) {
                sqlStr = sqlStr + " AND igcms.node LIKE ? ";
                eparams1.add(startNode.node + "%");
            } else {
                List<String> ibnodes = listRootNodes(con, session);
                if (!ibnodes.isEmpty()) {
                    String sqlStr2 = sqlStr + " AND (";
                    int ibnlen = ibnodes.size();
                    for (int ibn = 0; ibn < ibnlen; ibn++) {
                        sqlStr2 = sqlStr2 + (ibn > 0 ? " AND " : "") + "igcms.node NOT LIKE ?";
                        eparams1.add(ibnodes.get(ibn) + "%");
                    }
                    sqlStr = sqlStr2 + ")";
                }
            }
            sqlStr = sqlStr + "ORDER BY igcms.mdate DESC";
        } else if (session.hasDutyId("0125a1a8-01d413a0")) {
            sqlStr = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END AS c_manage  FROM (SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , SUM(CASE WHEN writable='T' THEN 1 ELSE 0 END) AS writable, , SUM(CASE WHEN c_manage='T' THEN 1 ELSE 0 END) AS c_manage, node, memo, description, sid, mid, revise, mrevise, objinfo FROM  (SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage  FROM igcms  INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid  INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid  WHERE  (igcms.pstatus=? OR (igcms.pstatus=5 AND igcms.iuid=?) OR (igcms.pstatus=6 AND igcms.iuid=?)) AND igcms.mts=? AND  igcuserduty.iuid=?" + dtypelist;
            eparams1.add(1);
            eparams1.add(session.internalId);
            eparams1.add(session.groupId);
            eparams1.add(tenantContext.getTenantId());
            eparams1.add(session.internalId);
            eparams1.addAll(eparams2);
            if (objectName != null) {
                str = sqlStr + " AND (UPPER(igcms.cname) LIKE ? OR UPPER(igcms.description) LIKE ?) ";
                eparams1.add("%" + objectName.toUpperCase() + "%");
                eparams1.add("%" + objectName.toUpperCase() + "%");
            } else {
                str = sqlStr;
            }
            sqlStr = str;
            if (paramInfo.get("fromdate") != null && paramInfo.get("todate") != null) {
                sqlStr = sqlStr + " AND (igcms.mdate >= ? AND igcms.mdate <=?) ";
                eparams1.add(paramInfo.get("fromdate"));
                eparams1.add(paramInfo.get("todate"));
            }
            if (paramInfo.get("type") != null) {
                sqlStr = sqlStr + " AND igcms.mctype=? ";
                eparams1.add(Integer.valueOf(MetadataObject.getTypeCode(paramInfo.get("type"))));
            }
            if (startNode != null) {
                sqlStr = sqlStr + " AND igcms.node like ? ";
                eparams1.add(startNode.node + "%");
            } else {
                List<String> ibnodes2 = listRootNodes(con, session);
                if (!ibnodes2.isEmpty()) {
                    String sqlStr3 = sqlStr + " AND (";
                    int ibnlen2 = ibnodes2.size();
                    for (int ibn2 = 0; ibn2 < ibnlen2; ibn2++) {
                        sqlStr3 = sqlStr3 + (ibn2 > 0 ? " AND " : "") + "igcms.node NOT LIKE ?";
                        eparams1.add(ibnodes2.get(ibn2) + "%");
                    }
                    sqlStr = sqlStr3 + ")";
                }
            }
            String sqlStr4 = sqlStr + " UNION" + "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage  FROM igcms  INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid  INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid  WHERE (igcms.pstatus=? OR (igcms.pstatus=5 AND igcms.iuid=?) OR (igcms.pstatus=6 AND igcms.iuid=?)) AND igcms.mts=? AND igcduty.node LIKE ?" + dtypelist;
            eparams1.add(1);
            eparams1.add(tenantContext.internalId);
            eparams1.add(tenantContext.groupId);
            eparams1.add(tenantContext.getTenantId());
            eparams1.add(session.nodeName + "%");
            eparams1.addAll(eparams2);
            if (objectName != null) {
                str = sqlStr4 + " AND (UPPER(igcms.cname) LIKE ? OR UPPER(igcms.description) LIKE ?) ";
                eparams1.add("%" + objectName.toUpperCase() + "%");
                eparams1.add("%" + objectName.toUpperCase() + "%");
            } else {
                str = sqlStr4;
            }
            sqlStr = str;
            if (paramInfo.get("fromdate") != null && paramInfo.get("todate") != null) {
                sqlStr = sqlStr + " AND (igcms.mdate >= ? AND igcms.mdate <=?) ";
                eparams1.add(paramInfo.get("fromdate"));
                eparams1.add(paramInfo.get("todate"));
            }
            if (paramInfo.get("type") != null) {
                sqlStr = sqlStr + " AND igcms.mctype=? ";
                eparams1.add(Integer.valueOf(MetadataObject.getTypeCode(paramInfo.get("type"))));
            }
            if (startNode != null) {
                sqlStr = sqlStr + " AND igcms.node like ? ";
                eparams1.add(startNode.node + "%");
            } else {
                List<String> ibnodes3 = listRootNodes(con, session);
                if (!ibnodes3.isEmpty()) {
                    String sqlStr5 = sqlStr + " AND (";
                    int ibnlen3 = ibnodes3.size();
                    for (int ibn3 = 0; ibn3 < ibnlen3; ibn3++) {
                        sqlStr5 = sqlStr5 + (ibn3 > 0 ? " AND " : "") + "igcms.node NOT LIKE ?";
                        eparams1.add(ibnodes3.get(ibn3) + "%");
                    }
                    sqlStr = sqlStr5 + ")";
                }
            }
            sqlStr = sqlStr + ") TB1 WHERE mctype != ? " + " GROUP BY iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq ) TB02 " + " ORDER BY mdate DESC";
            eparams1.add(1);
        } else {
            String sqlStr6 = "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END) AS writable, SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END) AS c_manage  FROM igcms  INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid  INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid  WHERE (igcms.pstatus=? OR (igcms.pstatus=5 AND igcms.iuid=?) OR (igcms.pstatus=6 AND igcms.iuid=?)) AND igcms.mts=? AND igcuserduty.iuid=?" + dtypelist;
            eparams1.add(1);
            eparams1.add(tenantContext.internalId);
            eparams1.add(tenantContext.groupId);
            eparams1.add(tenantContext.getTenantId());
            eparams1.add(session.internalId);
            eparams1.addAll(eparams2);
            if (objectName != null) {
                str = sqlStr6 + " AND (UPPER(igcms.cname) LIKE ? OR UPPER(igcms.description) LIKE ?) ";
                eparams1.add("%" + objectName.toUpperCase() + "%");
                eparams1.add("%" + objectName.toUpperCase() + "%");
            } else {
                str = sqlStr6;
            }
            sqlStr = str;
            if (paramInfo.get("fromdate") != null && paramInfo.get("todate") != null) {
                sqlStr = sqlStr + " AND (igcms.mdate >= ? AND igcms.mdate <=?) ";
                eparams1.add(paramInfo.get("fromdate"));
                eparams1.add(paramInfo.get("todate"));
            }
            if (paramInfo.get("type") != null) {
                sqlStr = sqlStr + " AND igcms.mctype=? ";
                eparams1.add(Integer.valueOf(MetadataObject.getTypeCode(paramInfo.get("type"))));
            }
            if (startNode != null) {
                sqlStr = sqlStr + " AND igcms.node like ? ";
                eparams1.add(startNode.node + "%");
            } else {
                List<String> ibnodes4 = listRootNodes(con, session);
                if (!ibnodes4.isEmpty()) {
                    String sqlStr7 = sqlStr + " AND (";
                    int ibnlen4 = ibnodes4.size();
                    for (int ibn4 = 0; ibn4 < ibnlen4; ibn4++) {
                        sqlStr7 = sqlStr7 + (ibn4 > 0 ? " AND " : "") + "igcms.node NOT LIKE ?";
                        eparams1.add(ibnodes4.get(ibn4) + "%");
                    }
                    sqlStr = sqlStr7 + ")";
                }
            }
            String sqlStr8 = sqlStr + " GROUP BY igcms.iuid, igcms.pid, igcms.mctype, igcms.cname, igcms.mdate, igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq ";
            sqlStr = sqlStr8 + "ORDER BY mdate DESC";
        }
        try (PreparedStatement pStmt = con.prepareStatement(sqlStr)) {
            SqlUtil.bindParams(pStmt, eparams1, 0);
            ResultSet rs = pStmt.executeQuery();
            MetadataObject search_results = new MetadataObject();
            search_results.name = objectName;
            search_results.children = new ArrayList<>();
            ret.data = search_results;
            while (rs.next()) {
                MetadataObject sub = new MetadataObject(con, this, session, this.server, rs);
                search_results.children.add(sub);
            }
            rs.close();
            return ret;
        } catch (SQLException e) {
            throw new GenericException(e);
        }
    }

    private List<String> listRootNodes(Connection con, UserSession session) throws GenericException {
        List<Object> eparams = new ArrayList<>();
        String sqlStr = "SELECT node FROM igcms WHERE (iuid=pid OR pid IS NULL) AND pstatus <> ? AND mctype=? AND mts=?" + " AND (pstatus=5 AND iuid <> ?) AND (pstatus=6 AND iuid <> ?)";
        eparams.add(1);
        eparams.add(1);
        eparams.add(tenantContext.getTenantId());
        eparams.add(session.internalId);
        eparams.add(session.groupId);
        List<String> result = new ArrayList<>();
        try (PreparedStatement pStmt = con.prepareStatement(sqlStr)) {
            SqlUtil.bindParams(pStmt, eparams, 0);
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getString("node"));
            }
            rs.close();
            return result;
        } catch (SQLException e) {
            throw new GenericException(e);
        }
    }

    private ActionResult loadBranch(Connection con, UserSession session, String mid2) throws GenericException {
        ActionResult ret = new ActionResult();
        MetadataObject branch_root = loadMetadata(con, session, mid2, true);
        applyBranch(con, branch_root, "F");
        return listBranch(con, "F", false, null);
    }

    private ActionResult partitionItems(Connection con) throws GenericException {
        ActionResult ret = new ActionResult();
        UserSession session = this.tenantContext;
        Map<String, List<String>> result = new HashMap<>();
        ret.data = result;
        List<String> successitems = new ArrayList<>();
        List<String> erroritems = new ArrayList<>();
        result.put("successitems", successitems);
        result.put("erroritems", erroritems);
        int nitems = this.requestParams.items.size();
        for (int index = 0; index < nitems; index++) {
            Map<String, String> item = this.requestParams.items.get(index);
            String mid2 = item.get("uid");
            // a true result marks the item as failed
            boolean accessible = !isItemRejected(con, session, mid2);
            if (accessible) {
                successitems.add(mid2);
            } else {
                erroritems.add(mid2);
            }
        }
        return ret;
    }
}
