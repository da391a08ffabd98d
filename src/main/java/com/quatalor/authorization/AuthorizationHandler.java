/*
 * Serves authorization requests for one metadata item. `execute` resolves the item from request
 * parameters, takes the IGCBASE connection and dispatches on an option string. The options list
 * per-duty access flags, list subscription targets, rewrite igcobjectauth rows or rewrite
 * igcsubscript rows, and the two write options can repeat for every item under the item's node
 * path. Static members keep a subscription cache keyed by target mts code that `saveSubscriptions`
 * marks stale and `getSubscriptions` reloads. Write paths set `releaseMode` to 2, and `execute`
 * passes that value when it releases the connection in its finally block.
 */
package com.quatalor.authorization;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.exceptions.GenericException;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.ItemSummary;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.meta.SubscriptionRecord;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.AuthEntry;
import com.quatalor.model.AuthUpdateRequest;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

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

/**
 * Per-request handler; the state it reads (`userSession`, `requestContext`, `server`,
 * `httpSession`, `requestKey`, `releaseMode`) is not declared here and comes from RequestHandler.
 */
public class AuthorizationHandler extends RequestHandler {

private final static Logger log = LoggerFactory.getLogger(AuthorizationHandler.class);

/**
 * Forwards its arguments to RequestHandler unchanged, except for a fixed false inserted as the
 * sixth argument.
 */
public AuthorizationHandler(igcServer server, UserSession userSession, String requestKey, ActionRequest request, boolean scheduled, HttpSession httpSession, boolean flag) {
    super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
}

@Override
public ActionResult execute() {
    ActionResult actionResult = new ActionResult();
    Connection connection = null;
    try {
        UserSession session = userSession;
        // The rejection happens before any parameter is read or any connection is taken, so a
        // refused session never touches the database.
        if (session.mtsMode) {
            throw new GenericException("Security error! You are not authorized for the request!");
        }
        Map<String, String> params = requestContext.parameters;
        // The fallback to "uid" happens only when "address" is missing entirely; an empty
        // "address" value is still used as the id.
        String unitId = params.get("address");
        if (unitId == null) {
            unitId = params.get("uid");
        }
        String typeStr = params.get("type");
        MetadataObject mdObj = null;
        connection = server.connectionManager.getConnection("IGCBASE");
        // Stays -1 when "type" is absent or empty, and both branches then pass -1 to
        // `findMetadata`; a type name is converted with `MetadataObject.getTypeCode` first.
        int mctype = -1;
        if (typeStr != null && !typeStr.isEmpty()) {
            mctype = MetadataObject.getTypeCode(typeStr);
            mdObj = findMetadata(connection, session, unitId, mctype);
        } else {
            mdObj = findMetadata(connection, session, unitId, -1);
        }
        // When no item is found, the result is the empty ActionResult created above, with no error
        // code.
        if (mdObj != null) {
            String command = null;
            if (requestContext.options != null) {
                command = requestContext.options.get("option");
            }
            // an update payload, when present, decides the option
            AuthUpdateRequest updateRequest = requestContext.payload == null ? null : igcServer.objectMapper.convertValue(requestContext.payload, AuthUpdateRequest.class);
            if (updateRequest != null) {
                command = updateRequest.option;
            }
            // "update" and "update_subscript" also need a payload, so the same option arriving
            // only through options falls to the else branch and returns error code 200.
            if ("standard".equals(command)) {
                actionResult = loadStandardItems(connection, mdObj);
            } else if ("update".equals(command) && updateRequest != null) {
                actionResult = updateObjectAuth(connection, mdObj, updateRequest.includeChildren, updateRequest.applyChanges, updateRequest);
            } else if ("subscription".equals(command)) {
                actionResult = loadSubscriptionTargets(connection, mdObj);
            } else if ("update_subscript".equals(command) && updateRequest != null) {
                actionResult = updateObjectAuthByNode(connection, mdObj, updateRequest.includeChildren, updateRequest);
            } else {
                actionResult = errorResult(200, null, null);
            }
        }

    } catch (Exception ex) {
        ex.printStackTrace();
        log.error("critial error on authentication service", ex);
        actionResult = errorResult(900, ex.getMessage(), ex);
        server.connectionManager.releaseConnection("IGCBASE", connection);
        connection = null;
    } finally {
        // `releaseMode` is 2 after any write in the called methods; otherwise it keeps its
        // inherited value.
        server.connectionManager.releaseConnection("IGCBASE", connection, releaseMode);
    }

    return actionResult;

}

/**
 * Uses the caller's connection and never releases it. Any failure is logged and swallowed, so the
 * method always returns an empty ActionResult. When no session is attached yet, one is looked up
 * from `requestKey` and `httpSession`.
 */
public ActionResult logout(Connection connection) {
    ActionResult actionResult = new ActionResult();
    try {
        // the servlet gives the token of the session that logs out
        if (userSession == null) {
            userSession = getUserSession(server, requestKey, httpSession);
        }
        UserSession session = userSession;
        String logText = "Log out " + session.userName + " (" + session.remoteAddr + ")";

        // Newest-first ordering matters because only the first row is read below. The result is
        // the user's most recent unit that has status 1 in the current mts.
        String logExp = "SELECT n10.mid, n10.pstatus, n10.iuid, n10.mdate  FROM igclu n10  WHERE n10.pstatus=1 AND n10.mts=? AND n10.iuid=? ORDER BY n10.mdate DESC";
        List<String> divunits = new ArrayList<String>();
        try (PreparedStatement ps = connection.prepareStatement(logExp)) {
            ps.setString(1, userSession.getMtsCode());
            ps.setString(2, userSession.internalId);
            ResultSet rs = ps.executeQuery();
            // The pstatus and iuid checks repeat the WHERE conditions, so at most one mid is ever
            // collected.
            if (rs.next() && rs.getInt("pstatus") == 1 && rs.getString("iuid").equals(session.internalId)) {
                divunits.add(rs.getString("mid"));
            }
            rs.close();
            rs = null;
        } catch (Exception exc) {
            log.error("error on reading status");
            throw exc;
        }

        // The audit row gets lstat "O", a fresh uuid as auid, the current time, and null muid and
        // description.
        String insert = "INSERT INTO igcacclaud (cdate, auid, lstat, tuid, userid, muid, description, lhostip) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(insert)) {
            ps.setLong(1, CommonUtil.currentMillis());
            ps.setString(2, CommonUtil.newUuidText());
            ps.setString(3, "O");
            ps.setString(4, session.internalId);
            ps.setString(5, session.userName);
            ps.setString(6, null);
            ps.setString(7, null);
            ps.setString(8, session.remoteAddr);
            ps.executeUpdate();
        } catch (Exception exc) {
            log.error("error on writing audit information");
            throw exc;
        }

        // When a status-1 unit was found, a row for the same mid is added with status 4, the
        // current time and a new kuid. `releaseMode` is set to 2 as in the other write paths.
        if (!divunits.isEmpty()) {
            String recent = "INSERT INTO igclu (iuid, mid, pstatus, mdate, mts, kuid) VALUES (?, ?, 4, ?, ?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(recent)) {
                for (int i = 0, len = divunits.size(); i < len; i++) {
                    String divunit = divunits.get(i);
                    ps.setString(1, session.internalId);
                    ps.setString(2, divunit);
                    ps.setLong(3, CommonUtil.currentMillis());
                    ps.setString(4, userSession.getMtsCode());
                    ps.setString(5, CommonUtil.newUuidText());
                    ps.executeUpdate();
                    releaseMode = 2;
                }
            } catch (Exception exc) {
                log.error("error on writing recent unit");
                throw exc;
            }
        }

        // Reached only when every statement above succeeded, because each inner catch rethrows.
        log.warn(logText);
    } catch (Exception ex) {
        log.error("error while processing layout ", ex);
    }
    return actionResult;
}

/**
 * Returns one row per active duty (pstatus 1) with T/F flags for readable, writable and c_manage
 * on the item. The SQL form depends on `session.hasDuty()`. Failures are rethrown as
 * GenericException, which `execute` turns into a 900 result.
 */
private ActionResult loadStandardItems(Connection connection, MetadataObject mdObj) throws GenericException {
    ActionResult actionResult = new ActionResult();
    UserSession session = userSession;
    ResultSet rs = null;
    List params = null;
    boolean withAccess = true;

    String sql = "";
    String sql2 = "igcduty.sid AS sid, igcduty.dname AS dname, igcduty.pstatus AS pstatus, igcduty.dutytype AS dutytype";

    // The item and mts filters sit in the ON clause, so duties without a matching auth row still
    // appear with all flags 'F'. Readable is 'T' exactly when a matching row exists. The ordering
    // puts manage, read and write holders first within each dutytype.
    if (session.hasDuty()) {
        sql = " SELECT DISTINCT " + sql2
                + ", CASE WHEN igcobjectauth.writable IS NULL THEN 'F' ELSE 'T' END AS readable, CASE WHEN igcobjectauth.writable IS NULL THEN 'F' ELSE igcobjectauth.writable END AS writable,  CASE WHEN igcobjectauth.c_manage IS NULL THEN 'F' ELSE igcobjectauth.c_manage END AS c_manage "
                + " FROM igcduty "
                + " LEFT OUTER JOIN igcobjectauth ON igcobjectauth.sid=igcduty.sid "
                + " AND igcobjectauth.iuid=? "
                + " AND igcobjectauth.mts=? WHERE igcduty.pstatus=? ORDER BY dutytype, c_manage DESC, readable DESC, writable DESC, igcduty.dname";
        params = new ArrayList();
        params.add(mdObj.itemUid);
        params.add(userSession.getMtsCode());
        params.add(Integer.valueOf(1));
    } else {
        sql = "SELECT sid, dname, pstatus, dutytype, CASE WHEN SUM(readable) > 0 THEN 'T' ELSE 'F' END AS readable, CASE WHEN SUM(writable) > 0 THEN 'T' ELSE 'F' END AS writable, CASE WHEN SUM(c_manage) > 0 THEN 'T' ELSE 'F' END AS c_manage FROM (SELECT DISTINCT "
                + sql2
                + ", CASE WHEN igcobjectauth.iuid=? THEN 1 ELSE 0 END AS readable, CASE WHEN igcobjectauth.iuid=? AND igcobjectauth.writable = 'T' THEN 1 ELSE 0 END AS writable, CASE WHEN igcobjectauth.iuid=? AND igcobjectauth.c_manage='T' THEN 1 ELSE 0 END AS c_manage FROM igcduty LEFT OUTER JOIN igcobjectauth ON igcobjectauth.sid=igcduty.sid "
                + " WHERE pstatus=? AND  ((igcduty.dutytype=? AND igcduty.dname <> ?) OR igcduty.mts=?) ) TB0 "
                + " GROUP BY sid, dname, pstatus, dutytype ORDER BY dutytype, dname";
        // Binding order must match the placeholders: the item uid three times, status 1, "A",
        // "Admin", then the mts code.
        params = new ArrayList();
        params.add(mdObj.itemUid);
        params.add(mdObj.itemUid);
        params.add(mdObj.itemUid);
        params.add(Integer.valueOf(1));
        params.add("A");
        params.add("Admin");
        params.add(userSession.getMtsCode());
    }

    try (PreparedStatement ps = connection.prepareStatement(sql)) {
        SqlUtil.bindParams(ps, params, 0);
        rs = ps.executeQuery();
        List items = new ArrayList();
        actionResult.items = items;
        while (rs.next()) {
            // `withAccess` is true on both paths, so each ItemSummary is built with access flags
            // read from the row.
            items.add(new ItemSummary(rs, withAccess));
        }
        rs.close();
        rs = null;
    } catch (Exception ex) {
        errorResult(900, ex.getMessage(), ex);
        throw new GenericException(ex);
    }

    return actionResult;
}

/**
 * Lists every mts except the current one, each with the scid of a subscription from the current
 * mts for this item, or null when there is none. Unlike the other loaders, a failure returns a 900
 * error result instead of throwing.
 */
private ActionResult loadSubscriptionTargets(Connection connection, MetadataObject mdObj) {
    ActionResult actionResult = new ActionResult();
    String sql = null;
    List params = new ArrayList();

    sql = "SELECT mtu, mtname, n11.scid FROM igcmts n10 LEFT OUTER JOIN igcsubscript n11 ON n10.mtu=n11.to_mts ";
    // The item and from_mts conditions are appended to the ON clause before the WHERE is added,
    // which keeps unsubscribed mts rows in the left join.
    String itemClause = " AND n11.iuid=?";
    sql = sql + itemClause;

    String where = " AND n11.from_mts=?";
    sql = sql + where;

    where = " WHERE n10.mtu <> ?";
    sql = sql + where;

    // Bound in placeholder order: item uid and from_mts for the ON clause, then the mts code
    // excluded by the WHERE.
    params.add(mdObj.itemUid);
    params.add(userSession.getMtsCode());
    params.add(userSession.getMtsCode());

    try (PreparedStatement ps = connection.prepareStatement(sql)) {
        SqlUtil.bindParams(ps, params, 0);
        ResultSet rs = ps.executeQuery();
        List lst = new ArrayList();
        actionResult.items = lst;
        while (rs.next()) {
            // Each row becomes a map with keys mtu, mtname and scid.
            Map mp = new HashMap();
            mp.put("mtu", rs.getString("mtu"));
            mp.put("mtname", rs.getString("mtname"));
            mp.put("scid", rs.getString("scid"));
            lst.add(mp);
        }
        rs.close();
        rs = null;
    } catch (Exception ex) {
        actionResult = errorResult(900, ex.getMessage(), ex);
    }

    return actionResult;
}

/**
 * With `children`, `writeObjectAuth` runs for every distinct item whose node starts with this
 * item's node in the current mts, using the given apply flag. The returned result is the one from
 * the last item. Without `children`, only this item is written, and apply is forced to false, so
 * its rows are always fully replaced whatever applyChanges says.
 */
private ActionResult updateObjectAuth(Connection connection, MetadataObject mdObj, boolean children, boolean apply, AuthUpdateRequest updateRequest) throws GenericException {
    ActionResult actionResult = new ActionResult();
    int i, len;
    String mdIuid = mdObj.itemUid;

    if (children) {
        // collect the distinct items below this node
        String sql = "SELECT DISTINCT iuid FROM igcms WHERE node LIKE ? AND mts=?";
        ResultSet rs = null;
        HashMap uids = new HashMap();
        List uidList = new ArrayList();

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // LIKE with a trailing "%" makes this a prefix match on the node path. For example,
            // node "@a@b" matches "@a@b" and "@a@b@c".
            ps.setString(1, mdObj.node + "%");
            ps.setString(2, userSession.getMtsCode());
            rs = ps.executeQuery();
            while (rs.next()) {
                String iuid = rs.getString("iuid");
                // The map works as a seen-set so `uidList` keeps first-seen order without repeats.
                if (!uids.containsKey(iuid)) {
                    uids.put(iuid, iuid);
                    uidList.add(iuid);
                }
            }
            rs.close();
            rs = null;
        } catch (Exception ex) {
            errorResult(900, ex.getMessage(), ex);
            log.error("updating object auth", ex);
            throw new GenericException(ex);
        }

        // When no item matches, no write happens and the empty result from above is returned.
        for (i = 0, len = uidList.size(); i < len; i++) {
            String idx = (String) uidList.get(i);
            actionResult = writeObjectAuth(connection, updateRequest, idx, apply);
        }
    } else {
        actionResult = writeObjectAuth(connection, updateRequest, mdIuid, false);
    }

    return actionResult;

}

/**
 * With apply false, every row for the item in the current mts is deleted and the entries are then
 * inserted. With apply true, rows are merged: removed sids are deleted, kept sids with
 * writeRevoked get writable 'F', and only sids with no existing row are inserted. SQL failures are
 * rethrown as GenericException.
 */
private ActionResult writeObjectAuth(Connection connection, AuthUpdateRequest updateRequest, String mdIuid, boolean apply) throws GenericException {
    ActionResult actionResult = new ActionResult();
    String sql = null;
    Set existsSet = new HashSet<>();

    if (apply != true) {
        // replace all entries of the item
        sql = "DELETE FROM igcobjectauth WHERE iuid=? AND mts=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, mdIuid);
            ps.setString(2, userSession.getMtsCode());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new GenericException(ex);
        }
        releaseMode = 2;
    } else {

        sql = "DELETE FROM igcobjectauth WHERE iuid=? AND mts=? AND sid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, mdIuid);
            ps.setString(2, userSession.getMtsCode());
            int batched = 0;
            // Only entries with removed true are batched, and each is deleted by its sid.
            for (int i = 0, len = updateRequest.entries.size(); i < len; i++) {
                AuthEntry entry = updateRequest.entries.get(i);
                boolean allowed = entry.removed;
                String sid = entry.sid;
                if (allowed == true) {
                    ps.setString(3, sid);
                    ps.addBatch();
                    batched++;
                }
            }
            // The batch runs only when at least one entry was added.
            if (batched > 0) {
                ps.executeBatch();
            }
        } catch (SQLException ex) {
            throw new GenericException(ex);
        }

        sql = "UPDATE igcobjectauth SET writable=? WHERE iuid=? AND mts=? AND sid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, "F");
            ps.setString(2, mdIuid);
            ps.setString(3, userSession.getMtsCode());
            int batched = 0;
            for (int i = 0, len = updateRequest.entries.size(); i < len; i++) {
                AuthEntry entry = updateRequest.entries.get(i);
                boolean allowed = entry.removed;
                boolean prevWritable = entry.writeRevoked;
                String sid = entry.sid;
                // Applies to entries that are kept (removed false) but have writeRevoked true;
                // their c_manage value is left as it is.
                if (allowed == false && prevWritable == true) {
                    ps.setString(4, sid);
                    ps.addBatch();
                    batched++;
                }
            }
            if (batched > 0) {
                ps.executeBatch();
            }
        } catch (SQLException ex) {
            throw new GenericException(ex);
        }

        // Read after the deletes and downgrades, so the set holds exactly the sids that still have
        // a row. The inserts below skip those sids. In replace mode the set stays empty, because
        // everything was deleted.
        sql = "SELECT iuid, sid, writable, c_manage, mts FROM igcobjectauth WHERE iuid=? AND mts=?";
        ResultSet rs = null;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, mdIuid);
            ps.setString(2, userSession.getMtsCode());
            rs = ps.executeQuery();
            while (rs.next()) {
                existsSet.add(rs.getString("sid"));
            }
            rs.close();
            rs = null;
        } catch (SQLException ex) {
            throw new GenericException(ex);
        }
    }

    // insert entries not yet present for the item
    sql = "INSERT INTO igcobjectauth (iuid, sid, writable, c_manage, mts) VALUES (?, ?, ?, ?, ?)";
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
        for (int i = 0, len = updateRequest.entries.size(); i < len; i++) {
            AuthEntry entry = updateRequest.entries.get(i);
            boolean nv = entry.readable;
            boolean wv = entry.writable;
            boolean cv = entry.manageable;
            boolean allowed = entry.removed;
            boolean prevWritable = entry.writeRevoked;
            String sid = entry.sid;

            // An entry gets a row only if it is neither removed nor writeRevoked and is readable
            // or writable. For example, readable true, writable false and manageable true gives
            // (iuid, sid, "F", "T", mts). An entry that is only manageable gives no row.
            if (allowed == false && prevWritable == false && (nv == true || wv == true)) {
                ps.setString(1, mdIuid);
                ps.setString(2, sid);
                // Adding to `existsSet` also drops repeated sids within one request, so the first
                // entry for a sid wins.
                if (existsSet.contains(sid) != true) {
                    existsSet.add(sid);
                    if (wv == true) {
                        ps.setString(3, "T");
                    } else {
                        ps.setString(3, "F");
                    }
                    if (cv == true) {
                        ps.setString(4, "T");
                    } else {
                        ps.setString(4, "F");
                    }
                    ps.setString(5, userSession.getMtsCode());

                    ps.addBatch();
                }
            }
        }
        ps.executeBatch();
    } catch (SQLException ex) {
        throw new GenericException(ex);
    }
    return actionResult;
}

/**
 * Mirrors `updateObjectAuth`, but calls `saveSubscriptions` for each item. With `children`, the
 * last item's result is returned; without it, the call's result is not kept and a fresh empty
 * ActionResult is returned.
 */
private ActionResult updateObjectAuthByNode(Connection connection, MetadataObject mdObj, boolean children, AuthUpdateRequest updateRequest) throws GenericException {
    ActionResult actionResult = new ActionResult();
    int i, len;
    String mdIuid = mdObj.itemUid;
    if (children) {
        String sql = "SELECT DISTINCT iuid FROM igcms WHERE node LIKE ? AND mts=?";
        ResultSet rs = null;
        List uidList = new ArrayList();

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, mdObj.node + "%");
            ps.setString(2, userSession.getMtsCode());
            rs = ps.executeQuery();
            HashMap uids = new HashMap();
            while (rs.next()) {
                String iuid = rs.getString("iuid");
                if (!uids.containsKey(iuid)) {
                    uids.put(iuid, iuid);
                    uidList.add(iuid);
                }
            }
            rs.close();
            rs = null;
        } catch (Exception ex) {
            log.error("updating object auth", ex);
            throw new GenericException(ex);
        }

        for (i = 0, len = uidList.size(); i < len; i++) {
            String iuid = (String) uidList.get(i);
            actionResult = saveSubscriptions(connection, updateRequest, iuid);
        }
    } else {
        saveSubscriptions(connection, updateRequest, mdIuid);
    }

    return actionResult;

}

/**
 * The cache is marked stale first, even when the access check below then fails. The item is
 * reloaded with `findMetadata` and must pass `loadAccess`, otherwise an "item auth error" naming
 * the item is thrown. On success, every igcsubscript row for the iuid is replaced by one row per
 * subscribed entry, with from_mts set to the current mts and to_mts set to the entry's
 * `targetMts`.
 */
private ActionResult saveSubscriptions(Connection connection, AuthUpdateRequest updateRequest, String mdIuid) throws GenericException {
    ActionResult actionResult = new ActionResult();
    invalidateCache();
    MetadataObject mdObj = null;
    String sql = null;
    List params = null;

    mdObj = findMetadata(connection, userSession, mdIuid, true);
    if (mdObj.loadAccess(connection, server, userSession)) {
        List targets = new ArrayList();
        // Target mts codes are gathered before any write, so a repeated targetMts leads to one
        // inserted row per occurrence.
        for (int i = 0, len = updateRequest.entries.size(); i < len; i++) {
            AuthEntry entry = updateRequest.entries.get(i);
            if (entry.subscribed) {
                targets.add(entry.targetMts);
            }
        }

        params = new ArrayList();
        // The DELETE filters only on iuid, so it removes rows for this item whatever their
        // from_mts.
        sql = "DELETE FROM igcsubscript WHERE iuid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, mdIuid);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new GenericException(ex);
        }
        releaseMode = 2;

        sql = "INSERT INTO igcsubscript (scid, iuid, pid, mctype, from_mts, to_mts, mdate, cdate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0, len = targets.size(); i < len; i++) {
                // The same list is cleared and refilled in column order for each target before
                // binding, giving each row its own new scid.
                params.clear();
                params.add(CommonUtil.newUuidText());
                params.add(mdIuid);
                params.add(mdObj.projectId);
                params.add(mdObj.metaType);
                params.add(userSession.getMtsCode());
                params.add(targets.get(i));
                params.add(CommonUtil.currentMillis());
                params.add(CommonUtil.currentMillis());
                SqlUtil.bindParams(ps, params, 0);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException ex) {
            throw new GenericException(ex);
        }
        releaseMode = 2;

    } else {
        throw new GenericException("item auth error " + mdObj.name);
    }

    return actionResult;
}

/**
 * Starts true so the first `getSubscriptions` call loads the cache; the flag is static and shared
 * by all handlers.
 */
private static boolean cacheStale = true;

public static void invalidateCache() {
    cacheStale = true;
}
/**
 * `subscriptionMaps` maps a to_mts to iuid and record for every joined row, whatever its type.
 * `subscriptionLists` maps a to_mts to the filtered, sorted type-1 records only.
 */
public static final Map<String, Map<String, SubscriptionRecord>> subscriptionMaps = new HashMap();
public static final Map<String, List<SubscriptionRecord>> subscriptionLists = new HashMap();

/**
 * Reloads the cache when it is stale, then returns the list for the session's mts. The result is
 * null when `subscriptPath` is non-null or when that mts has no list.
 */
public static synchronized List<SubscriptionRecord> getSubscriptions(Connection connection, UserSession session, String subscriptPath) throws GenericException {
    List<SubscriptionRecord> lst = null;
    if (cacheStale) {
        loadSubscriptionCache(connection);
    }
    if (subscriptPath == null) {
        lst = subscriptionLists.get(session.getMtsCode());
    }

    return lst;
}

/**
 * Both maps are cleared before the query and rebuilt from it. Type-1 records pass the parent check
 * before entering a list. Records of type 38 are not listed; their nodes become prefixes that
 * remove listed records afterwards.
 */
private static synchronized void loadSubscriptionCache(Connection connection) throws GenericException {
    Map<String, SubscriptionRecord> items;
    String sql;
    List params;

    subscriptionMaps.clear();
    subscriptionLists.clear();
    List<SubscriptionRecord> subscriptionRecords;
    ResultSet rs;
    params = new ArrayList();

    // Each subscription is joined to its item's igcms row in the source mts. Ordering by to_mts
    // then node fills each list in node order before the final sort.
    sql = "SELECT igcsubscript.scid, igcsubscript.iuid, igcsubscript.pid, igcms.mctype, "
            + " igcsubscript.from_mts, igcsubscript.to_mts, igcms.node "
            + " FROM igcsubscript "
            + " INNER JOIN igcms ON igcms.mts=igcsubscript.from_mts"
            + " AND igcms.iuid=igcsubscript.iuid "
            + " ORDER BY igcsubscript.to_mts, igcms.node";

    List<String> negativeRecords = new ArrayList<>();
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
        SqlUtil.bindParams(ps, params, 0);
        rs = ps.executeQuery();
        while (rs.next()) {
            String scId = rs.getString("scid");
            String iuid = rs.getString("iuid");
            String fromMts = rs.getString("from_mts");
            String toMts = rs.getString("to_mts");
            int mctype = rs.getInt("mctype");
            String node = rs.getString("node");
            SubscriptionRecord subscriptionRecord = new SubscriptionRecord(scId, fromMts, iuid, rs.getString("pid"), node, mctype);
            // A list is created for `toMts` even when this record is then rejected. A record is
            // checked against its ancestors only when it has a pid that differs from its own iuid.
            if (subscriptionRecord.mctype == 1) {
                if (subscriptionLists.containsKey(toMts)) {
                    subscriptionRecords = subscriptionLists.get(toMts);
                } else {
                    subscriptionRecords = null;
                }
                if (subscriptionRecords == null) {
                    subscriptionRecords = new ArrayList<SubscriptionRecord>();
                    subscriptionLists.put(toMts, subscriptionRecords);
                }
                boolean allowed = true;
                if (subscriptionRecord.pid != null && !subscriptionRecord.pid.equals(subscriptionRecord.iuid)) {
                    allowed = checkParentSubscription(connection, fromMts, subscriptionRecord.node, subscriptionRecord.iuid);
                }
                if (allowed == true) {
                    subscriptionRecords.add(subscriptionRecord);
                }
            } else if (subscriptionRecord.mctype == 38) {
                // The prefixes are collected across every target mts, so a type-38 record removes
                // matching records from all lists.
                negativeRecords.add(subscriptionRecord.node);
            }

            // Records of every type go into `subscriptionMaps`, and a later row with the same iuid
            // and to_mts replaces an earlier one.
            subscriptionRecords = null;
            if (subscriptionMaps.containsKey(toMts)) {
                items = subscriptionMaps.get(toMts);
            } else {
                items = new HashMap<>();
                subscriptionMaps.put(toMts, items);
            }

            items.put(subscriptionRecord.iuid, subscriptionRecord);
        }
        rs.close();
        rs = null;
    } catch (SQLException ex) {
        throw new GenericException(ex);
    }

    // drop records whose node lies below a negative subscription
    Iterator<String> iter = subscriptionLists.keySet().iterator();
    int numNegativeRecords = negativeRecords.size();
    while (iter.hasNext()) {
        String key = iter.next();
        subscriptionRecords = subscriptionLists.get(key);
        // The list is walked from the end, so `remove(i)` shifts only elements already visited.
        // The break removes an element at most once even if several prefixes match.
        for (int i = subscriptionRecords.size() - 1; i >= 0; i--) {
            SubscriptionRecord sbr = subscriptionRecords.get(i);
            for (int j = 0; j < numNegativeRecords; j++) {
                if (sbr.node.startsWith(negativeRecords.get(j))) {
                    subscriptionRecords.remove(i);
                    break;
                }
            }
        }
        // Each list is re-sorted with SubscriptionRecordComparator after the removals.
        Collections.sort(subscriptionRecords, new SubscriptionRecordComparator());
    }
}

private static boolean checkParentSubscription(Connection connection, String fromMts, String node, String iuid) throws GenericException {
    boolean allowed = true;
    String[] uids = node.split("@");
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , 'T' AS writable, 'T' AS c_manage "
            + " FROM igcms "
            + " WHERE pstatus=? AND igcms.mts=? AND igcms.iuid IN (");
    List data = new ArrayList();
    data.add(Integer.valueOf(1));
    data.add(fromMts);
    // every ancestor on the node path except the item itself
    for (int i = 1, len = uids.length; i < len; i++) {
        if (uids[i].equals(iuid) == true) {
            continue;
        }
        // `data` already holds the two fixed parameters, so more than two means a placeholder was
        // written and a comma must come first.
        if (data.size() > 2) {
            sb.append(",");
        }
        sb.append("?");
        data.add(uids[i]);
    }
    // No ancestor was added, so the method returns true without building an empty IN () list.
    if (data.size() == 2) {
        return allowed;
    }
    sb.append(") ORDER BY igcms.node");
    try (PreparedStatement ps = connection.prepareStatement(sb.toString())) {
        SqlUtil.bindParams(ps, data, 0);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int mctype = rs.getInt("mctype");
            if (mctype != 1) {
                allowed = false;
                break;
            }
        }
        rs.close();
        rs = null;
    } catch (Exception ex) {
        log.error("Error while getting subscription parent item", ex);
        throw new GenericException(ex);
    }

    return allowed;
}

/**
 * Queries the database directly, without the cache. It returns items subscribed to the current mts
 * whose pstatus is 1 or 8, filtered by mctype when it is 0 or more. Each row becomes a
 * MetadataObject with writable and c_manage fixed at 'F', tagged with its scid and source mts.
 */
public static List<MetadataObject> findSubscribedItems(Connection connection, UserSession userSession, RequestHandler handler, int mctype) throws GenericException {
    List<MetadataObject> recordSet = new ArrayList<>();
    ResultSet rs = null;
    List data = new ArrayList();
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT DISTINCT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , 'F' AS writable, 'F' AS c_manage , igcsubscript.scid, igcsubscript.from_mts"
            + " FROM igcms"
            + " INNER JOIN igcsubscript ON igcsubscript.from_mts=igcms.mts AND igcsubscript.iuid=igcms.iuid"
            + " WHERE igcsubscript.to_mts=? ");

    data.add(userSession.getMtsCode());
    sb.append("AND (igcms.pstatus=1 OR igcms.pstatus=8)");
    if (mctype > -1) {
        sb.append(" AND igcms.mctype=?");
        // Bound after the mts code, matching the placeholder order in the SQL.
        data.add(mctype);
    }
    try (PreparedStatement ps = connection.prepareStatement(sb.toString())) {

        SqlUtil.bindParams(ps, data, 0);
        rs = ps.executeQuery();
        while (rs.next()) {
            MetadataObject mdObj = new MetadataObject(connection, handler, userSession, null, rs);
            String scId = rs.getString("scid");
            String scSourceMts = rs.getString("from_mts");
            mdObj.setScid(scId);
            mdObj.setScMts(scSourceMts);
            recordSet.add(mdObj);
        }
        rs.close();
        rs = null;
    } catch (SQLException ex) {
        throw new GenericException(ex);
    }
    return recordSet;
}
}
