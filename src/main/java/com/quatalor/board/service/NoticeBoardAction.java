/*
 * Serves notice board requests against the IGCBASE connection: execute picks a handler by the
 * "option" request value, and each handler runs its SQL on that one connection, which execute
 * releases afterwards. A notice is a header row in igcnotice plus ordered text chunks in
 * igcnoticecnt, keyed by nuid and seq. Saving writes the header, wipes the chunks and re-inserts
 * the content in 1000-character pieces. Listing and getting stitch the chunks back together in seq
 * order through Notice.appendContent and finish. Failures are wrapped in GenericException, and
 * execute turns them into an error result with code 900.
 */
package com.quatalor.board.service;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.notice.Notice;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoticeBoardAction extends RequestHandler {

    private static final Logger log = LoggerFactory.getLogger(NoticeBoardAction.class);

    public NoticeBoardAction(igcServer server, UserSession userSession, String requestKey,
                           ActionRequest request, boolean scheduled, HttpSession httpSession, boolean flag) {
        super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
    }

    @Override
    public ActionResult execute() {
        ActionResult ar = null;
        Connection conTp = null;
        try {
            conTp = server.connectionManager.getConnection("IGCBASE");
            String option = requestContext.values.get("option");
            if(option.equals("list"))
                ar = this.listNotices(conTp, false);
            else if(option.equals("list_all"))
                ar = this.listNotices(conTp, true);
            else if(option.equals("get"))
                ar = this.getNotice(conTp);
            else if(option.equals("save"))
                ar = this.saveNotice(conTp);
            else if (option.equals("delete"))
                ar = this.deleteNotice(conTp);
        }
        catch(Exception E) {
            // The connection is released here and nulled, so the finally block that runs next does
            // not release the same connection a second time.
            server.connectionManager.releaseConnection("IGCBASE", conTp);
            conTp = null;
            log.error("error on board service", E);
            return this.errorResult(900, E.getMessage(), E);
        }
        finally {
            server.connectionManager.releaseConnection("IGCBASE", conTp, 2);
        }
        return ar;
    }

    /**
     * With includeContent, the query joins every content chunk and keeps only notices whose
     * fromdate..todate window contains now. Without it, each notice appears once with a constant
     * seq of 0 and no window filter, newest created first.
     */
    private ActionResult listNotices(Connection conTp, boolean includeContent) throws GenericException {
        String sqlText = null;
        try {
            List<Object> values = new ArrayList<Object>();
            List<Object> items = new ArrayList<Object>();
            if(includeContent) {
                sqlText = "SELECT n10.nuid, n10.sid, n10.title, n10.cdate, n10.mdate, n10.mwidth, n10.mheight, n10.fromdate, n10.todate " +
                          ", n11.content, n11.seq FROM igcnotice n10 " ;
                sqlText += " LEFT JOIN igcnoticecnt n11 ON n10.nuid=n11.nuid";
                sqlText += " WHERE n10.fromdate <= ? AND n10.todate >= ?";
                sqlText += " ORDER BY n10.nuid, n11.seq ASC";
            }
            else {
                sqlText = "SELECT n10.nuid, n10.sid, n10.title, n10.cdate, n10.mdate, n10.mwidth, n10.mheight, n10.fromdate, n10.todate, 0 AS seq FROM igcnotice n10 ";
                sqlText += " ORDER BY cdate DESC";
            }
            try (PreparedStatement stmt = conTp.prepareStatement(sqlText)) {
                if(includeContent) {
                    // Now is formatted as yyyyMMddHHmm and read as a number. The window comparison
                    // therefore only holds if fromdate and todate are stored in that same numeric
                    // form.
                    long now = CommonUtil.parseLongOrMinusOne(CommonUtil.formatNow("yyyyMMddHHmm"));
                    values.add(now);
                    values.add(now);
                }
                SqlUtil.bindParams(stmt, values, 0);
                ResultSet rs = stmt.executeQuery();
                Notice task = null;
                while(rs.next()) {
                    // A row with seq 0 opens a new notice, and later seq values belong to the
                    // notice opened last; this relies on rows being ordered by nuid, then seq. A
                    // notice with no chunks comes back from the LEFT JOIN with a NULL seq, which
                    // getInt reads as 0, so it still opens its own notice.
                    int seq = rs.getInt("seq");
                    if(seq == 0) {
                        // The previous notice is complete once the next one starts, so it is
                        // finished here.
                        if(task != null)
                            task.finish();
                        task = new Notice();
                        task.nuid = rs.getString("nuid");
                        task.sid = rs.getString("sid");
                        task.mwidth = rs.getInt("mwidth");
                        task.mheight = rs.getInt("mheight");
                        task.title = rs.getString("title");
                        task.setCreated(rs.getLong("cdate"));
                        task.setUpdated(rs.getLong("mdate"));
                        task.updatedText = CommonUtil.formatWithConfig(userSession, task.getUpdated());
                        task.createdText = CommonUtil.formatWithConfig(userSession, task.getCreated());
                        task.setFromDate(Long.toString(rs.getLong("fromdate")));
                        task.setToDate(Long.toString(rs.getLong("todate")));
                        items.add(task);
                        if(includeContent)
                            task.appendContent(rs.getString("content"));
                    }
                    else {
                        task.appendContent(rs.getString("content"));
                    }
                }
                // Only the last notice still needs finishing here; in the list without content it
                // is left unfinished.
                if(task != null && includeContent)
                    task.finish();
                rs.close();
                rs = null;
            }
            catch(SQLException SQLE) {
                throw new GenericException(SQLE);
            }
            ActionResult ar = new ActionResult();
            ar.data = items;
            return ar;
        }
        catch (Exception Ex) {
            throw new GenericException(Ex);
        }
    }

    /**
     * Loads one notice by the "uid" value with all its chunks in seq order. An unknown uid yields
     * no rows and returns an empty, finished Notice.
     */
    private ActionResult getNotice(Connection conTp) throws GenericException {
        String sqlText = null;
        List<Object> values = new ArrayList<Object>();
        sqlText = "SELECT n11.nuid, n10.seq, n10.content, n11.mwidth, n11.mheight, n11.title, n11.fromdate, n11.todate ";
        sqlText += " FROM igcnotice n11";
        sqlText += " LEFT JOIN igcnoticecnt n10 on n10.nuid=n11.nuid ";
        sqlText += " WHERE n11.nuid=? ";
        sqlText += " ORDER BY n10.seq ASC";
        Notice task = new Notice();
        values.add(requestContext.values.get("uid"));
        try (PreparedStatement stmt = conTp.prepareStatement(sqlText)) {
            SqlUtil.bindParams(stmt, values, 0);
            ResultSet rs = stmt.executeQuery();
            // fetched never changes from 1, so the header fields are re-read on every row. The
            // join repeats the same header values on each row, so the outcome matches reading them
            // once.
            int fetched = 1;
            while(rs.next()) {
                if(fetched == 1) {
                    task.nuid = rs.getString("nuid");
                    task.title = rs.getString("title");
                    task.mwidth = rs.getInt("mwidth");
                    task.mheight = rs.getInt("mheight");
                    task.setFromDate(Long.toString(rs.getLong("fromdate")));
                    task.setToDate(Long.toString(rs.getLong("todate")));
                }
                task.appendContent(rs.getString("content"));
            }
            task.finish();
            rs.close();
            rs = null;
            ActionResult ar = new ActionResult();
            ar.data = task;
            return ar;
        }
        catch (Exception Ex) {
            throw new GenericException(Ex);
        }
    }

    /**
     * Content chunks are deleted before the header row. Each statement runs on its own, so a
     * failure on the chunks stops before the header is touched.
     */
    private ActionResult deleteNotice(Connection conTp) throws GenericException {
        String nuid = requestContext.values.get("uid");
        for (String sqlText : new String[] { "DELETE FROM igcnoticecnt WHERE nuid=?", "DELETE FROM igcnotice WHERE nuid=?" }) {
            try (PreparedStatement stmt = conTp.prepareStatement(sqlText)) {
                stmt.setString(1, nuid);
                stmt.executeUpdate();
            }
            catch (SQLException SQLE) {
                throw new GenericException(SQLE);
            }
        }
        return new ActionResult();
    }

    /**
     * A payload without an nuid is inserted under a freshly generated id. Otherwise the header
     * with that nuid is updated, and sid and cdate are left as stored. Either way, the chunks are
     * then rebuilt from scratch from task.getContent().
     */
    private ActionResult saveNotice(Connection conTp) throws GenericException {
        String sqlText = null;
        try {
            List<Object> values = new ArrayList<Object>();
            String nuid = CommonUtil.newUuidText();
            Notice task = (Notice) requestContext.payload;
            if(task.nuid == null || task.nuid.isEmpty()) {
                sqlText = "INSERT INTO igcnotice(nuid, sid, title, cdate, mdate, mwidth, mheight, fromdate, todate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                values.add(nuid);
                values.add(userSession.internalId);
                values.add(task.title);
                values.add(CommonUtil.currentMillis());
                values.add(CommonUtil.currentMillis());
                values.add(task.mwidth);
                values.add(task.mheight);
                values.add(CommonUtil.parseLongOrMinusOne(task.getFromDate()));
                values.add(CommonUtil.parseLongOrMinusOne(task.getToDate()));
            }
            else {
                nuid = task.nuid;
                sqlText = "UPDATE igcnotice SET title=?, mdate=?, mwidth=?, mheight=?, fromdate=?, todate=? WHERE nuid=?";
                values.add(task.title);
                values.add(CommonUtil.currentMillis());
                values.add(task.mwidth);
                values.add(task.mheight);
                values.add(CommonUtil.parseLongOrMinusOne(task.getFromDate()));
                values.add(CommonUtil.parseLongOrMinusOne(task.getToDate()));
                values.add(task.nuid);
            }
            try (PreparedStatement stmt = conTp.prepareStatement(sqlText)) {
                SqlUtil.bindParams(stmt, values, 0);
                stmt.executeUpdate();
            }
            catch (SQLException SQLE) {
                throw new GenericException(SQLE);
            }
            // sql: delete content for notice ...
            sqlText = "DELETE FROM igcnoticecnt WHERE nuid=?";
            // Old chunks are cleared by nuid first; otherwise a shorter new content would leave
            // stale higher-seq chunks behind.
            try (PreparedStatement stmt = conTp.prepareStatement(sqlText)) {
                stmt.setString(1, nuid);
                stmt.executeUpdate();
            }
            catch (SQLException SQLE) {
                throw new GenericException(SQLE);
            }
            // parse content into parts of 1000 characters ...
            // sql: insert parts ...
            sqlText = "INSERT INTO igcnoticecnt(nuid, seq, content) VALUES (?, ?, ?)";
            // done stays 0, so each piece starts at partIndex*1000. For 2500 characters, the
            // pieces are [0,1000), [1000,2000) and [2000,2500) with seq 0, 1 and 2. After the
            // third piece remaining is -500 and the loop ends. Empty content adds no rows.
            int done = 0, partIndex = 0;
            int remaining = 0;
            String content = task.getContent();
            remaining = content.length();
            String part = null;
            try (PreparedStatement stmt = conTp.prepareStatement(sqlText)) {
                while (remaining > 0) {
                    if(remaining > 1000)
                        part = content.substring(done + (partIndex * 1000), 1000 + (partIndex*1000));
                    else
                        part = content.substring(done + (partIndex*1000),content.length());
                    values.clear();
                    values.add(nuid);
                    // seq starts at 0, matching the seq == 0 test that listNotices uses to start a
                    // notice.
                    values.add(partIndex);
                    values.add(part);
                    SqlUtil.bindParams(stmt, values, 0);
                    stmt.addBatch();
                    remaining = remaining - 1000;
                    partIndex++;
                }
                // All pieces reach the database in one batch after the loop.
                stmt.executeBatch();
            }
            catch (SQLException SQLE) {
                throw new GenericException(SQLE);
            }
        }
        catch(Exception Ex) {
            throw new GenericException(Ex);
        }
        return new ActionResult();
    }
}
