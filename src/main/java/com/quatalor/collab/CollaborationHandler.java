/*
 * Serves collaboration requests chosen by the "cmd" request parameter: issuing serial keys,
 * registering a remote server for the current user and listing that user's registered servers.
 * execute opens one IGCBASE connection, hands it to the matching private method and releases it in
 * its finally block. registerServer can first check a remote host through validateServer, which
 * calls the host over HTTP before anything is stored. Serial keys are stored as undashed text and
 * shown to clients through formatSerialKey as four upper-case groups.
 */
package com.quatalor.collab;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.core.collab.remote.ServerInfo;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.HttpBridge;
import com.quatalor.utility.HttpResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollaborationHandler extends RequestHandler {

	private static final Logger log = LoggerFactory.getLogger(CollaborationHandler.class);

	public CollaborationHandler(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
	}

	@Override
	public ActionResult execute() throws GenericException {
		
		ActionResult result = null;
		
		Map<String, String> params = requestContext.params;
		Map<String, String> body = requestContext.body;

		
		Connection con = null;
		
		try {
			UserSession sessionUser = userSession;
			con = server.connectionManager.getConnection("IGCBASE");
			
			String cmd = params.get("cmd");
			
			// Any other cmd value leaves result null, so execute returns null without an error.
			if(cmd.equals("get_keys")){
				result = listSerialKeys(con);
				
			}else if(cmd.equals("reg_svr")){
				result = registerServer(con);
			}else if(cmd.equals("get_svr")){
				result = listServers(con);
			}
			// releaseMode is set only after a command finishes; when an exception is thrown it
			// keeps its earlier value when the finally block releases the connection.
			releaseMode = 2;
			
		} catch (Exception e) {
			log.error("Error on collaboration services!", e);
			// Any failure, including a GenericException from the helpers, becomes an error result
			// with code 900 and the exception message, and the connection is still released by the
			// finally block.
			return errorResult(900, e.getMessage(), e);
		} finally {
			server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);
			con = null;
		}
		 
		return result;
	}

	private ActionResult listSerialKeys(Connection con) throws GenericException{
		ActionResult result = new ActionResult();
		
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Map<String, String> row = null;
		
		String serialKey = null;
		String sql = null;
		
		try{
			// The key table is kept at exactly this many rows.
			int maxkeys = 10;  
			
			// Reads every key row regardless of tenant, oldest first, so existing keys stay at the
			// top of the result in creation order.
			sql = "SELECT igcscilic.mts, igcscilic.iuid, igcscilic.skey, igcscilic.cdate, igcscilic.mdate, igcscilicusr.muid FROM igcscilic LEFT OUTER JOIN igcscilicusr ON igcscilic.luid=igcscilicusr.iuid  ORDER BY igcscilic.cdate";
			
			
			try (PreparedStatement p = con.prepareStatement(sql)) {
				
				try (ResultSet rs = p.executeQuery()) {
					while (rs.next()) {
						
						row = new HashMap<String, String>();
						row.put("uid", rs.getString("iuid"));

						serialKey = rs.getString("skey");
						row.put("serial_key", serialKey);
						row.put("serial_key_desc", formatSerialKey(serialKey));
						
						rows.add(row);
					}
				}
			}catch(SQLException e1){
				throw e1;
			}
			
			
			// More than ten stored keys fails the whole call, exactly ten returns them unchanged,
			// and fewer are topped up below.
			if(rows.size() > maxkeys){
				throw new GenericException("license exceeds that allowed!");
				
			}else if(rows.size() < maxkeys){
				String rowUid = null;

				
				sql = "INSERT INTO igcscilic (mts, iuid, luid, skey, cdate, mdate) VALUES (?, ?, ?, ?, ?, ?)";
				// maxkeys becomes the shortfall: with 3 stored rows, 10 - 3 = 7 new keys are
				// inserted and the result holds 10 rows.
				maxkeys = maxkeys - rows.size();
				
				try (PreparedStatement p = con.prepareStatement(sql)) {
					
					for(int i = 0; i < maxkeys; i++){
						rowUid = CommonUtil.newUuidText();
						
						// Each new key is the fresh UUID text with its dashes removed, while the
						// dashed form is kept as the row's iuid.
						serialKey = CommonUtil.regexReplace(rowUid, "-", "");
						
						
						p.setString(1, userSession.getMtsCode());
						p.setString(2, rowUid);
						// New keys are stored with no luid, so the outer join finds no user row
						// for them.
						p.setString(3, null);
						p.setString(4, serialKey);
						p.setLong(5, CommonUtil.currentMillis());
						p.setLong(6, CommonUtil.currentMillis());
						
						p.executeUpdate();

						row = new HashMap<String, String>();
						row.put("uid", rowUid);

						row.put("serial_key", serialKey);
						row.put("serial_key_desc", formatSerialKey(serialKey));
						
						rows.add(row);
					}
					
					
				}catch(SQLException e1){
					throw e1;
				}
				
			}
			
			
		}catch(Exception e){
			// Every failure, including the over-limit GenericException, is logged and wrapped in a
			// new GenericException.
			log.error("error on serial key processing", e);
			throw new GenericException(e);
		}
		
		result.rows = rows;
		
		return result;
	}
	
	
	/**
	 * Uses only the first 16 characters, so key must hold at least 16 or substring throws
	 * StringIndexOutOfBoundsException; for example "abcd1234ef567890xyz" becomes
	 * "ABCD-1234-EF56-7890".
	 */
	private String formatSerialKey(String key){
		String formatted = "";
		
		formatted = key.substring(0, 4) + "-" + key.substring(4, 8) + "-" + key.substring(8, 12) + "-" + key.substring(12, 16);
		formatted = formatted.toUpperCase();
		
		return formatted;
	}
	
	private ActionResult registerServer(Connection con) throws GenericException{
		ActionResult result = null; 
		
		String sql = null;
		Map<String, String> body = requestContext.body;
		
		try{
			
			// A name may be registered only once per tenant code and user, so the lookup matches
			// all three columns.
			sql = "SELECT mname FROM igcscisvr WHERE mname=? AND mts=? AND luid=?";
			boolean registered = false;
			
			try (PreparedStatement p = con.prepareStatement(sql)) {
				p.setString(1, body.get("l_name"));
				p.setString(2, userSession.getMtsCode());
				p.setString(3, userSession.internalId);
				
				try (ResultSet rs = p.executeQuery()) {
					if (rs.next()) {
						registered = true;
					}
				}
			}catch(SQLException e1){
				throw e1;
			}

			
			if(registered == true){
				throw new GenericException("server with name already registered!");
			}
			
			// With option=validate the remote host is only checked and nothing is inserted; a
			// passing check returns an empty ActionResult.
			if(body.containsKey("option") && body.get("option").equals("validate")){
				validateServer(con);
				
				result = new ActionResult();
				
			}else{
				sql = "INSERT INTO igcscisvr (mts, iuid, luid, mname, skey, svrurl, cdate, mdate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
				
				try (PreparedStatement p = con.prepareStatement(sql)) {
					
					String serialKey = "";
					
					// The key arrives in four form fields, l_serial_1 to l_serial_4, joined in
					// that order and stored upper-cased.
					for(int i = 0; i < 4; i++){
						serialKey += body.get("l_serial_" + (i + 1));
					}
					
					p.setString(1, userSession.getMtsCode());
					p.setString(2, CommonUtil.newUuidText());
					p.setString(3, userSession.internalId);
					p.setString(4, body.get("l_name"));
					p.setString(5, serialKey.toUpperCase());
					p.setString(6, body.get("l_host_url"));
					p.setLong(7, CommonUtil.currentMillis());
					p.setLong(8, CommonUtil.currentMillis());
					
					p.executeUpdate();
					
				}catch(SQLException e1){
					throw e1;
				}
				
				
				result = new ActionResult();
			}
			
		}catch(Exception e){
			log.error("Error while register scipkg server instance", e);
			throw new GenericException(e);
		}
		
		return result;
	}
	
	private void validateServer(Connection con) throws GenericException{
		Map<String, String> body = requestContext.body;
		String url = body.get("l_host_url");
		
		String serialKey = "";
		
		for(int i = 0; i < 4; i++){
			serialKey += body.get("l_serial_" + (i + 1));
		}
		
		if(url.endsWith("/") == false){
			url += "/";
		}
		
		String endpoint = url + "servlet/krcp";
		
		log.info("rest point to validate server {}", endpoint);
		
		HttpBridge bridge = new HttpBridge(null, endpoint, null, -1, -1, -1);
		
		HttpResponse response = bridge.sendGet("");
		
		log.debug(response.body);
		
		try{
			JsonNode json = response.getJson();
			
			// The remote reply must parse as an ActionResult; a null result or a non-null
			// errorCode counts as a failed validation.
			ActionResult result = igcServer.objectMapper.treeToValue(json, ActionResult.class);
			if(result == null || result.errorCode != null) {
				throw new GenericException("the server response with error!");
			}
			
			
		}catch(Exception e){
			// Parse errors and the error thrown above are both wrapped again, so callers see one
			// GenericException type.
			throw new GenericException(e);
		}
		
	}
	
	private ActionResult listServers(Connection con) throws GenericException{
		ActionResult result = null;
		
		String sql = null;
		Map<String, String> body = requestContext.body;
		
		// Only servers owned by the current tenant code and user are listed.
		sql = "SELECT mts, iuid, luid, mname, skey, svrurl, cdate, mdate FROM igcscisvr WHERE mts=? AND luid=?";
		try (PreparedStatement p = con.prepareStatement(sql)) {
			p.setString(1, userSession.getMtsCode());
			p.setString(2, userSession.internalId);

			try (ResultSet rs = p.executeQuery()) {
				result = new ActionResult();

				List<ServerInfo> items = new ArrayList<ServerInfo>();
				ServerInfo svr = null;
				
				while (rs.next()) {
					svr = new ServerInfo();
					svr.userId = rs.getString("iuid");
					svr.deployName = rs.getString("mname");
					svr.serialKey = rs.getString("skey");
					svr.serverUrl = rs.getString("svrurl");
					
					
					// cdate and mdate are read as longs, matching the millisecond values written
					// at registration.
					svr.createdDate = rs.getLong("cdate");
					svr.modifiedDate = rs.getLong("mdate");
					
					items.add(svr);
				}
				
				result.rows = items;
				
			}
		}catch(Exception e){
			log.error("Error while get scipkg server lists", e);
			throw new GenericException(e);
		}
			
		
		return result;
	}


}
