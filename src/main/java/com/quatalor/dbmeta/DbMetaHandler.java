/*
 * Handles data source requests picked by the "option" parameter: listing the user's connection
 * folder, testing a connection configuration, extracting table metadata from Salesforce or Pardot
 * sources and transferring their data to a target. execute borrows one IGCBASE connection for the
 * metadata lookups done through the inherited findMetadata, loadObject and fillContent calls, and
 * returns it in its finally block. Extraction caches the fetched table list as a JSON file per
 * source, which later calls reuse unless a refresh is requested. The logger set through setLogger
 * is handed to the thread pools that do the Salesforce and Pardot work.
 */
package com.quatalor.dbmeta;

import com.quatalor.authorization.AuthorizationHandler;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.connector.mongodb.MongoConnector;
import com.quatalor.connector.elasticsearch.ElasticsearchConnector;
import com.quatalor.connector.salesforce.SForceThreadPool;
import com.quatalor.connector.salesforce.SalesforceConnector;
import com.quatalor.connector.sync.PardotThreadPool;
import com.quatalor.connector.sync.RowLoader;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.ExportTarget;
import com.quatalor.model.MetaList;
import com.quatalor.model.TableDef;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbMetaHandler extends RequestHandler {

	private static final Logger log = LoggerFactory.getLogger(DbMetaHandler.class);

	/**
	 * Stays null until setLogger is called; it is passed to the Salesforce and Pardot thread
	 * pools, while the static log records this handler's own errors.
	 */
	private Logger logger;
	
	
	public DbMetaHandler(igcServer server, UserSession session, String actionId, ActionRequest request,
			boolean systemUser, HttpSession httpSession, boolean requirePassword) {
		super(server, session, actionId, request, systemUser, false, httpSession, requirePassword);
		
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public ActionResult execute() throws GenericException {
		Connection con = null;
		ActionResult result = new ActionResult();
		
		String cmd = null;
		if(requestContext.params != null) {
			cmd = requestContext.params.get("option");
		}
		
		try {
			con = server.connectionManager.getConnection("IGCBASE");
			UserSession sessionUser = userSession;
			
			// Any other option value returns the empty ActionResult created above.
			if(cmd.equals("list")) {
				result = listConnections(con, sessionUser);
			}else if(cmd.equals("testcon")) {
				result = testConnection();
			}else if(cmd.equals("extract_dbmeta")) {
				result = extractDbMeta(con, sessionUser, this.logger);
			}else if(cmd.equals("sync_dbmeta")) {
				result = syncDbMeta(con, sessionUser, this.logger);
			}

			
		} catch (Exception e) {
			log.error("error on processing user db, request", e);
			// Errors become an error result with code 432 and the exception message instead of
			// being thrown.
			return errorResult(432, e.getMessage(), e);
		} finally {
			server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);
			con = null;
		}
		
		return result;
	}

	private ActionResult listConnections(Connection con, UserSession sessionUser) throws GenericException {
		ActionResult result = new ActionResult();

		int type = 1;
		// Looks up the fixed "/Connections" folder with type 1; on first use it is created and
		// then looked up again so node holds the stored record.
		MetadataObject node = findMetadata(con, sessionUser, "/Connections", type);

		String defaultRole = "0122483f-0155fb4d";
		
		if(node == null){
			String uid = CommonUtil.newUuidText();
			String id = uid;
			// The new folder uses one fresh uid as both its uid and id, with the current user's
			// internalId passed twice.
			saveContent(con, sessionUser, uid, id, 1, "Connections", "", new ConnectionSettings(), "", 2, true, userSession.internalId, userSession.internalId, false, 0);
			
			if(defaultRole != null){
				// defaultRole is a fixed constant, so this grant runs each time the folder is
				// created.
				grantAccess(con, sessionUser, uid, defaultRole, true, true);
			}
			
			node = findMetadata(con, sessionUser, "/Connections", type);
		}
		
		node.children = listChildren(con, sessionUser, node, true);
		result.data = node;
		
		// listChildren can leave children null; an empty list is put in so subscribed items can be
		// appended, and since result.data already refers to node they appear in the result.
		if(node.children == null){
			node.children = new ArrayList<MetadataObject>();
		}
		
		// Items the user is subscribed to under type 38 are added after the folder's own children.
		node.children.addAll(AuthorizationHandler.findSubscribedItems(con, sessionUser, this, 38));
		
		return result;
	}
		
	
	private ActionResult testConnection() throws GenericException{
		ActionResult result = new ActionResult();
		ConfigSource f = (ConfigSource)requestContext.target;
		// The configuration under test is given a fresh uid with a "$" prefix before any connector
		// sees it.
		f.uid = "$" + CommonUtil.newUuidText();
		
		Connection conTest = null;
		ConnectionPool pool = null;
		

		boolean success = false;
		
		try {
			
			// Salesforce counts as connected when the connector returns a connection, Pardot when
			// isConnected is true, MongoDB and Elasticsearch when testConnection returns without
			// throwing, and any other type when a pooled JDBC connection can be taken.
			if(f.getDbType().equals("sforce")){
				SalesforceConnector connector = new SalesforceConnector();
				connector.connect(f.getUrl(), f.getUsername(), f.getPassword(), f.props.get("sf_endpoint"));
				if(connector.getConnection() != null){
					success = true;
				}
				connector.close();
				
			} else if(f.getDbType().equals("pardot")){
				RowLoader connector = new RowLoader();
				connector.connect(f.getUrl(), f.getUsername(), f.props.get("pd_client_secret"), f.props.get("sf_secret"), f.props.get("pd_business_unit_id"), f.props.get("pd_endpoint"));
				
				if(connector.isConnected()){
					success = true;
				}
			} else if(f.getDbType().equals("mongodb")){
				MongoConnector conn = null;
				
				try{
					conn = new MongoConnector();
					Properties props = new Properties();
					props.put("connection_string", f.mongoUrl);
					conn.testConnection(f.getUsername(), f.getPassword(), props);

					success = true;
				}catch(Exception e){
					// On failure the connector is closed and set to null so the finally block does
					// not close it a second time.
					conn.close();
					conn = null;
					throw new GenericException(e);
				}finally{
					if(conn != null){
						conn.close();
					}
				}
			} else if(f.getDbType().equals("elasticsearch")){
				ElasticsearchConnector conn = null;
				
				try{
					conn = new ElasticsearchConnector();
					Properties props = new Properties();
					props.put("connection_string", f.elasticUrl);
					conn.testConnection(f.getUsername(), f.getPassword(), props);

					success = true;
				}catch(Exception e){
					conn.close();
					conn = null;
					throw new GenericException(e);
				}finally{
					if(conn != null){
						conn.close();
					}
				}
			} else {
				
				// The "quatalor" type tests the server's own IGCBASE pool, while other types build
				// a pool from the configuration.
				if(f.getDbType().equals("quatalor")){
					pool = server.connectionManager.getPool("IGCBASE");
				} else {
					pool = f.getConnectionPool(conTest, this, userSession, server);
				}
				
				conTest = server.connectionManager.getConnection(pool, null);

				
				if(conTest != null){
					success = true;
				}
			}
			
			
			result.success = success;

			// A false success is replaced by an error result with code 432 and a fixed message.
			if(!success){
				result = errorResult(432, "Connection failed due to error!", null);
			}
			
		} catch (Exception e) {
			return errorResult(432, e.getMessage(), e);
		} finally {
			// Only the JDBC branch sets pool, so only that branch's connection and pool are
			// released here.
			if(pool != null){
				server.connectionManager.releaseConnection(pool, conTest, releaseMode);
				conTest = null;
				pool.releasePool();
			}
		}
		
		return result;
	}
	
	
	private ActionResult extractDbMeta(Connection con, UserSession sessionUser, Logger logger) throws GenericException {
		try {
			ActionResult result = new ActionResult();
			
			// uid names the saved source, whose stored configuration is loaded and filled in
			// before its type is checked.
			String uid = requestContext.params.get("uid");
			MetadataObject df = findMetadata(con, sessionUser, uid, true);
			
			ConfigSource f = (ConfigSource) loadObject(con, sessionUser, df, 3);
			df.fillContent(con, sessionUser, this, f);
			List<TableDef> items = null;
			
			String dbType = f.getDbType();
			
			// For rest and soap sources items stays null, so the result rows are null.
			if(dbType.equals("rest")){
				// REST sources have no metadata to extract
				
			} else if(dbType.equals("soap")){
				// SOAP sources have no metadata to extract
				
			} else if(dbType.equals("sforce")){
				// Salesforce metadata is cached in the home folder as sf_ followed by the source
				// uid and ".json".
				String filename = server.paths.getHomeFolder() + "sf_" + uid + ".json";
				
				File fl = new File(filename);
				ObjectMapper o = igcServer.objectMapper;
				MetaList list = null;
				
				Map<String, TableDef> lookup = new HashMap<String, TableDef>();
				
				boolean retry = true;
				
				// When the cache is readable, each cached table is marked TableDef.STATUS_VALUE_1
				// and indexed by name in lookup, which the thread pool receives along with the
				// fresh object list.
				if(fl.exists() && fl.canRead()){
					JsonNode n = o.readTree(fl);
					
					list = o.treeToValue(n, MetaList.class);
					items = list.items;
					
					int i, len = items.size();
					for(i = 0; i < len; i++){
						items.get(i).status = TableDef.STATUS_VALUE_1;
						
						lookup.put(items.get(i).name, items.get(i));
					}

					
					// refresh=F returns the cached list without contacting Salesforce; any other
					// value, or none, fetches again.
					if("F".equals(requestContext.params.get("refresh"))){
						retry = false;
					}
					
				}else{
					list = new MetaList();
					items = list.items;
				}
				
				if(retry == true){
					SalesforceConnector connector = new SalesforceConnector();
					connector.connect(f.getUrl(), f.getUsername(), f.getPassword(), f.props.get("sf_endpoint"));
					
					List listObjects = connector.getObjectLists();
	
					SForceThreadPool pool = new SForceThreadPool(logger);
					pool.run(connector, items, lookup, listObjects);
					
					// The list is written back to the cache file after the pool run, so a later
					// call with refresh=F reads it.
					o.writeValue(fl, list);
				}
				
				
			} else if(dbType.equals("pardot")){
				// Pardot follows the same cache-then-refresh steps as Salesforce, with a pd_ file
				// prefix.
				String filename = server.paths.getHomeFolder() + "pd_" + uid + ".json";
				
				File fl = new File(filename);
				ObjectMapper o = igcServer.objectMapper;
				MetaList list = null;
				
				Map<String, TableDef> lookup = new HashMap<String, TableDef>();
				
				boolean retry = true;
				
				if(fl.exists() && fl.canRead()){
					JsonNode n = o.readTree(fl);
					
					list = o.treeToValue(n, MetaList.class);
					items = list.items;
					
					int i, len = items.size();
					for(i = 0; i < len; i++){
						items.get(i).status = TableDef.STATUS_VALUE_1;
						
						lookup.put(items.get(i).name, items.get(i));
					}

					
					if("F".equals(requestContext.params.get("refresh"))){
						retry = false;
					}
					
				}else{
					
					list = new MetaList();
					items = list.items;
				}
				
				
				if(retry == true){
					RowLoader connector = new RowLoader();
					connector.connect(f.getUrl(), f.getUsername(), f.props.get("pd_client_secret"), f.getPassword(), f.props.get("pd_business_unit_id"), f.props.get("pd_endpoint"));
					
					List listObjects = connector.listObjects();
	
					PardotThreadPool pool = new PardotThreadPool(logger);
					pool.run(connector, items, lookup, listObjects);
					
					o.writeValue(fl, list);
				}

			}
			
			
			result.rows = items;

			return result;
		} catch (Exception e) {
			throw new GenericException(e);
		}
	}
	
	
	private ActionResult syncDbMeta(Connection con, UserSession sessionUser, Logger logger) throws GenericException {
		ActionResult result = new ActionResult();
		
		String uid = requestContext.params.get("uid");
		
		// target_folder names the metadata folder handed to the transfer.
		String tartgetFolder = requestContext.params.get("target_folder");
		
		// The request target is read as an ExportTarget, whose items list is passed to the
		// transfer.
		ExportTarget pipeline = ActionRequest.readAs(requestContext.target, ExportTarget.class);
		MetadataObject dfSource = findMetadata(con, sessionUser, uid, false);
		
		ConfigSource f = (ConfigSource) loadObject(con, sessionUser, dfSource, 3);
		dfSource.fillContent(con, sessionUser, this, f);
		
		// The target database is the saved source whose id is stored in the source's sf_targetdb
		// property, loaded and filled in the same way as the source.
		MetadataObject dfTarget = findMetadata(con, sessionUser, f.props.get("sf_targetdb"), false);
		ConfigSource fTarget = (ConfigSource) loadObject(con, sessionUser, dfTarget, 3);
		dfTarget.fillContent(con, sessionUser, this, fTarget);
		
		// dfTarget is then reused for the target folder, so the transfer gets the folder record
		// while fTarget keeps the database configuration.
		dfTarget = findMetadata(con, sessionUser, tartgetFolder, false);
		
		// Only sforce and pardot sources are transferred; other types return the empty result
		// without further work.
		if(f.getDbType().equals("sforce")){
			SForceThreadPool pool = new SForceThreadPool(logger);
			pool.transfer(this, server, sessionUser, f, fTarget, dfTarget, pipeline.items, requestContext.params);
			
		}else if(f.getDbType().equals("pardot")){
			PardotThreadPool pool = new PardotThreadPool(logger);
			pool.transfer(this, server, sessionUser, f, fTarget, dfTarget, pipeline.items, requestContext.params);
			
		}

		return result;
	}
	
	
	
}
