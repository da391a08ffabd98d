/*
 * Answers read-only queries about logged jobs: execute takes the IGCBASE connection, picks a query
 * by the "option" request parameter and passes the request values map along, then releases the
 * connection. Each query reads its key from that map, runs one SELECT and builds plain maps for
 * the result. SQL and other errors become error 900 inside the query method. Duration is filled
 * only for rows whose pstatus is above 2, as updated minus created.
 */
package com.quatalor.hadoop.log;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HadoopLogAction extends RequestHandler {

	private static final Logger log = LoggerFactory.getLogger(HadoopLogAction.class);

    public HadoopLogAction(igcServer server, UserSession userSession, String requestKey,
                           ActionRequest request, boolean scheduled, HttpSession httpSession, boolean flag) {
        super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
    }

	@Override
	public ActionResult execute() throws GenericException {
		ActionResult retval = new ActionResult();
        log.info(">> hadoop request");
		Connection conn = server.connectionManager.getConnection("IGCBASE");
        UserSession user = userSession;
        // Preset to error 300, so an option that matches no branch returns that error; a missing
        // option is treated as empty and also falls through.
        retval = errorResult(300, null, null);
        // The option is read from parameters, while the query keys come from values.
        String option = requestContext.parameters.get("option");
        if(option == null)
            option = "";
        Map<String, String> p = requestContext.values;
        if (option.equals("logcontent")) {
			retval = getLogContent(conn, user, p);
    	}
    	else if (option.equals("logdetail")) {
			retval = getLogDetail(conn, p);
    	}
		else if (option.equals("loghistory")) {
			retval = getLogHistory(conn, p);
		}
        else if (option.equals("logjoblist")) {
    		retval = getLogJobList(conn, user, p);
        }

		server.connectionManager.releaseConnection("IGCBASE", conn, releaseMode);
		return retval;
	}
	
	/**
	 * Joins all content rows for lid in seq order into one string and passes it through
	 * decodeContent. No rows, or only empty content, gives error 651.
	 */
	private ActionResult getLogDetail(Connection conn, Map<String, String> p){
		ActionResult ar = new ActionResult();
		
		String sql = null;
		String lid = p.get("lid");
		sql = "SELECT lid, seq, content " +
				" FROM igchdoc " +
				" WHERE lid=?" +
				" ORDER BY seq";
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, lid);
            ResultSet rs = stmt.executeQuery();
            
            String content = "";
            
			while (rs.next()) {
				content += rs.getString("content");
			}
			if (content.isEmpty() == false){
				content = decodeContent(content);
        		Map<String, Object> resObj = new HashMap<String, Object>();
        		resObj.put("content",  content);
				ar.data = resObj;
			}
			else{
	    		ar = errorResult(651, null, null);
			}
			
		} catch (Exception ex) {
			log.error("error on hadoop get log detail", ex);
			ar = errorResult(900, ex.getMessage(), ex);
		}
		return ar;		
	}
	
	/**
	 * Matches the "uid" request value against rid. ar.data is replaced on each row, so only the
	 * map of the last row read remains; with createddate descending, that is the oldest entry.
	 * With no rows, ar.data is never assigned.
	 */
	private ActionResult getLogHistory(Connection conn, Map<String, String> p){
		ActionResult ar = new ActionResult();
		
		String sql = null;
		String iuid = p.get("uid");
		sql = "SELECT iuid, rid, pstatus, createddate, updateddate" +
				" FROM igchds" +
				" WHERE rid=?" +
				" ORDER BY createddate DESC";
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, iuid);
            ResultSet rs = stmt.executeQuery();
            
			while (rs.next()) {
				String uid = rs.getString("iuid");
				String created = rs.getString("createddate");
				String updated = rs.getString("updateddate");
				// created and updated arrive as text and are parsed before subtracting. The raw
				// text is what goes into the result.
				long c = com.quatalor.utility.CommonUtil.parseLongOrMinusOne(created);
				long u = com.quatalor.utility.CommonUtil.parseLongOrMinusOne(updated);
    			int stat = rs.getInt("pstatus");
    			String duration = "";
    			// For example, created 1000, updated 4500 and pstatus 3 give "3500". A pstatus of
    			// 2 or lower leaves duration empty.
    			if (stat > 2){
    				duration = Long.toString(u - c);
    			}
        		Map<String, Object> resObj = new HashMap<String, Object>();
        		ar.data = resObj;
        		
        		resObj.put("sid", uid);
        		resObj.put("duration",  duration);
        		resObj.put("psatus",  Integer.toString(stat));
        		resObj.put("created",  created);
        		resObj.put("updated", updated);
			}
			
		} catch (Exception ex) {
			log.error("error on hadoop get log history", ex);
			ar = errorResult(900, ex.getMessage(), ex);
		}
		return ar;		
	}
	
	/**
	 * Unlike the other queries, this one returns a list with one map per row, matching mid against
	 * the "sid" value. No rows gives an empty list.
	 */
	private ActionResult getLogJobList(Connection conn, UserSession user, Map<String, String> p){
		ActionResult ar = new ActionResult();
		
		String sql = null;
		String sid = p.get("sid");
		sql = "SELECT sid, jobtype, pstatus, cdate, mdate" +
				" FROM igchdo" +
				" WHERE mid=?" +
				" ORDER BY createddate DESC";
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, sid);
            ResultSet rs = stmt.executeQuery();
            List<Map<String, Object>> resObj = new ArrayList<Map<String, Object>>();
            ar.data = resObj;
            
			while (rs.next()) {
				String uid = rs.getString("sid");
				long c = rs.getLong("cdate");
				long u = rs.getLong("mdate");
				String jobtype = rs.getString("jobtype");
    			int stat = rs.getInt("pstatus");
    			String duration = "";
    			if (stat > 2){
    				duration = Long.toString(u - c);
    			}
        		Map<String, Object> ele = new HashMap<String, Object>();
				resObj.add(ele);
        		ele.put("sid", uid);
        		ele.put("duration",  duration);
        		ele.put("jobtype",  jobtype);
        		ele.put("psatus",  Integer.toString(stat));
        		ele.put("created",  Long.toString(c));
        		ele.put("updated",  Long.toString(u));
        		// Formatted times go through the user's configured format and then HTML escaping.
        		// The raw numbers are kept alongside under created and updated.
        		ele.put("created_fmt",  com.quatalor.utility.CommonUtil.escapeHtml(com.quatalor.utility.CommonUtil.formatWithConfig(user, c)));
        		ele.put("updated_fmt",  com.quatalor.utility.CommonUtil.escapeHtml(com.quatalor.utility.CommonUtil.formatWithConfig(user, u)));
			}
		} catch (Exception ex) {
			log.error("error on hadoop get log joblist", ex);
			ar = errorResult(900, ex.getMessage(), ex);
		}
		return ar;		
	}
	
	/**
	 * Matches lid against the "sid" request value. As in getLogHistory, each row replaces ar.data,
	 * so the map of the last row, the one with the earliest cdate, is returned.
	 */
	private ActionResult getLogContent(Connection conn, UserSession user, Map<String, String> p){
		ActionResult ar = new ActionResult();
		
		String sql = null;
		String lid = p.get("sid");
		sql = "SELECT sid, lid, jobtype, pstatus, cdate, mdate" +
				" FROM igchdo" +
				" WHERE lid=?" +
				" ORDER BY cdate DESC";
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, lid);
            ResultSet rs = stmt.executeQuery();
            
			while (rs.next()) {
				String uid = rs.getString("sid");
				long c = rs.getLong("cdate");
				long u = rs.getLong("mdate");
    			int stat = rs.getInt("pstatus");
    			String duration = "";
    			if (stat > 2){
    				duration = Long.toString(u - c);
    			}
        		Map<String, Object> resObj = new HashMap<String, Object>();
        		ar.data = resObj;
        		resObj.put("sid", uid);
        		resObj.put("lid", rs.getString("lid"));
        		resObj.put("duration",  duration);
        		resObj.put("jobtype",  rs.getString("jobtype"));
        		resObj.put("psatus",  Integer.toString(stat));
        		resObj.put("created",  Long.toString(c));
        		resObj.put("updated",  Long.toString(u));
        		resObj.put("created_fmt",  com.quatalor.utility.CommonUtil.escapeHtml(com.quatalor.utility.CommonUtil.formatWithConfig(user, c)));
        		resObj.put("updated_fmt",  com.quatalor.utility.CommonUtil.escapeHtml(com.quatalor.utility.CommonUtil.formatWithConfig(user, u)));
			}
			
		} catch (Exception ex) {
			log.error("error on hadoop get log content", ex);
			ar = errorResult(900, ex.getMessage(), ex);
		}
		return ar;		
	}
}
