/*
 * Runs server maintenance requests chosen by the address path parameter. /serverinfo reports
 * license data, active users and stored server log entries, and /BackupServer dumps five tables
 * into a new timestamped folder. /RestoreServer lists backup sets or loads one back, and
 * /resources returns system resource figures. execute takes one IGCBASE connection, passes it to
 * the helper for the address and releases it in finally with releaseMode, which restoreTable sets
 * to 2 once it has changed rows. backupTable and backupValue write semicolon-separated text files
 * that restoreTable reads back as delete-then-insert statements.
 */
package com.quatalor.authorization;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.core.collab.remote.ServerInfo;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.AccessEntry;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ServerLogEntry;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.OSUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerMaintenanceService extends RequestHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerMaintenanceService.class);

	public ServerMaintenanceService(igcServer server, com.quatalor.authorization.UserSession userSession, String requestKey, 
						ActionRequest request, boolean scheduled, HttpSession httpSession, boolean flag) {		
		
		super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
		
	}

	@Override
	public ActionResult execute() throws GenericException {
		ActionResult result = new ActionResult();
		Connection conn = null;

		com.quatalor.authorization.UserSession userSession = this.userSession;
		
		// Sessions in mtsMode are refused before any connection is taken, so the finally block
		// never runs for them.
		if ( userSession.mtsMode ) {
			throw new GenericException("Security error! You are not authorized for the request!");
		}
				
		try {
				conn = server.connectionManager.getConnection("IGCBASE"); 
				
				String serviceUri = this.requestContext.pathParams.get("address");
				// Addresses are matched exactly here and by prefix below; an address matching no
				// branch returns an empty result.
				if (serviceUri.equals("/serverinfo")) {
					int iclimenrc = com.quatalor.utility.CommonUtil.parseIntOrMinusOne(server.licenseProps.getProperty("CLIENT-USER-LIMIT")) ;
					ServerInfo serverInfo; 
					result.data = serverInfo = new ServerInfo();
					serverInfo.expireDate = server.licenseProps.getProperty("EXPIRE-DATE");
					serverInfo.customer = server.licenseProps.getProperty("CUSTOMER");
					serverInfo.clientAccept = server.licenseProps.getProperty("CLIENT-ACCEPT");
					serverInfo.clientUserLimit = iclimenrc;
					serverInfo.version = igcServer.version;
					// Active users are only gathered when the license sets a positive user limit;
					// otherwise activeUsers stays null.
					if ( iclimenrc > 0 ) {
						// The set keeps activeUsers free of duplicates while the list keeps
						// first-seen order: access log keys first, then values from the query.
						Set<String> activeUserList = new HashSet<String>();
						serverInfo.activeUsers = new ArrayList<String>();
						int size = this.server.accessLog.size();
						for(int i = 0; i < size ; i++ ){
							AccessEntry accessEntry = this.server.accessLog.get(i);
							if ( !activeUserList.contains(accessEntry.key) ) {
								activeUserList.add(accessEntry.key);
								serverInfo.activeUsers.add(accessEntry.key);
							}
						}

						// USER-EXCEPT holds semicolon-separated user ids whose rows the query
						// skips.
						String useremc = server.licenseProps.getProperty("USER-EXCEPT");
						String[] exceptionUserIds = null;
						if ( ( useremc != null ) && !useremc.isEmpty() ) {
							exceptionUserIds = useremc.split(";");
						}						

						String qry = "SELECT DISTINCT lhostip FROM igcacclog WHERE cdate > ? AND lstat=?";
						// Adds one placeholder per excluded id; USER-EXCEPT a;b gives AND userid
						// NOT IN (?,?), bound at parameters 3 and 4 after the date and status.
						if ( exceptionUserIds != null ) {
							qry += " AND userid NOT IN (";
							for ( int i=0; i < exceptionUserIds.length; i++ )
								qry += ((i > 0 ? "," : "") + "?");
							qry += ")";
						}

						// Sets hour, minute and second to zero on the current time in the default
						// zone, so only rows with cdate after the start of today count.
						DateTime startOfDay = new DateTime()
						    .withHourOfDay(0)
						    .withMinuteOfHour(0)
						    .withSecondOfMinute(0);
						long datemt = startOfDay.getMillis();
						
						try ( PreparedStatement stmt = conn.prepareStatement(qry); ){
							stmt.setLong(1, datemt);
							stmt.setString(2, "S");
							if ( exceptionUserIds != null ) {
								for ( int i=0; i < exceptionUserIds.length; i++ )
									stmt.setString(3+i, exceptionUserIds[i]);
							}
							ResultSet rs = stmt.executeQuery();
							while ( rs.next() ) {
								String userId = rs.getString(1);
								if ( !activeUserList.contains(userId) ) {
									activeUserList.add(userId);
									serverInfo.activeUsers.add(userId);
								}
							}
						}
						catch(Exception ex) {
							logger.error("error on user access list information", ex);
						}
					}
					
					// Runs for every serverinfo request, whatever the user limit.
					fillServerInfoList(conn, userSession, serverInfo);
				}
				else if ( serviceUri.equals("/BackupServer") ) {
					result = createBackup(conn);
				}
				else if ( serviceUri.startsWith("/RestoreServer") ) {
					// Looks for a second slash: /RestoreServer/set1 restores backup set set1,
					// while /RestoreServer alone lists the sets.
					if ( serviceUri.indexOf("/", 1) > -1 ) {
						String backupSetName = serviceUri.substring(serviceUri.indexOf("/", 1)+1);
						result = restoreBackupSet(conn, backupSetName);
					}
					else {
						result = listBackupSets();
					}
				}
				else if ( serviceUri.startsWith("/resources") ) {
					// Only option getrs produces data; any other option returns an empty result.
					if ( this.requestContext.queryParams.get("option").equals("getrs") ) {
						result = getSystemResources();						
					}
				}

		} catch(Exception ex) {			
			// Exceptions from any branch become error 303, and the finally block still releases
			// the connection.
			return ErrorResponses.create(303, 
					this.server, 
					ex.getMessage(), 
					this.requestKey, ex);
		}
		finally {
			// releaseMode stays as set by the helpers, so a restore that ran inserts or deletes
			// releases with mode 2.
			this.server.connectionManager.releaseConnection("IGCBASE", conn, this.releaseMode);
			conn = null;
		}
		
		return( result );		
	}

    private ActionResult getSystemResources() {
		return(OSUtil.getSystemResources());	
	}

	private ActionResult restoreBackupSet(Connection conn, String backupSetName) {
		ActionResult retVal = new ActionResult();
				
		String backupPlace = this.server.getAppHome() + "backup/" + backupSetName;
		
    	File bFolder = new File(backupPlace);
    	// The canonical check keeps a set name such as ../x from naming a folder outside the
    	// backup folder.
    	if ( !isInsideFolder(this.server.getAppHome() + "backup", bFolder) || !bFolder.exists() || !bFolder.isDirectory() ) {
    		return ErrorResponses.create(303, 
    				this.server, "BackupSet Not Found", this.requestKey, null);
    	}
    	
    	// Tables are restored one by one in a fixed order, and the first error result stops the
    	// sequence and is returned.
    	retVal = restoreTable(conn, backupPlace, "igcms");    	
    	if ( retVal.error != null ) {
        	return(retVal);    	    		
    	}

    	retVal = restoreTable(conn, backupPlace, "igcmcc");    	
    	if ( retVal.error != null ) {
        	return(retVal);    	    		
    	}

    	retVal = restoreTable(conn, backupPlace, "igcusers");    	
    	if ( retVal.error != null ) {
        	return(retVal);    	    		
    	}

    	retVal = restoreTable(conn, backupPlace, "igcdepts");    	
    	if ( retVal.error != null ) {
        	return(retVal);    	    		
    	}

    	retVal = restoreTable(conn, backupPlace, "igcsystemlogs");    	
    	if ( retVal.error != null ) {
        	return(retVal);    	    		
    	}
		
		return(retVal);
	}

	/**
	 * Compares canonical paths by component; any IOException while resolving counts as outside.
	 */
	private static boolean isInsideFolder(String baseFolder, File file) {
		try {
			return file.getCanonicalFile().toPath().startsWith(new File(baseFolder).getCanonicalFile().toPath());
		} catch (IOException ex) {
			return false;
		}
	}

	private void fillServerInfoList(Connection conn, UserSession userSession, ServerInfo serverInfo) {
		// Newest entries first, by mdate.
		String qry = "SELECT pname, content, mdate FROM igcserver ORDER BY mdate desc";
		try ( PreparedStatement ps = conn.prepareStatement(qry); ) {
			ResultSet rs = ps.executeQuery();
			List<ServerLogEntry> serverLogList;
			serverInfo.serverLogs = serverLogList = new ArrayList<ServerLogEntry>();
			while ( rs.next() ) {
				long mdate = rs.getLong("mdate");
				// The date text is formatted with the session's settings, while the raw
				// millisecond value is kept alongside it.
				String formattedDate = com.quatalor.utility.CommonUtil.formatWithConfig(userSession, mdate);
				ServerLogEntry entry = new ServerLogEntry();
				serverLogList.add(entry);
				entry.name = rs.getString("pname");
				entry.content = rs.getString("content");
				entry.modifiedDate = mdate;
				entry.modifiedDateText = formattedDate;
			}
			rs.close();
		} catch ( Exception ex ) {
			// Errors only go to the stack trace; serverLogs then holds the entries read before the
			// failure, or stays null if the query failed.
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces every row of tableName with the rows in its .dat file. The first non-empty line
	 * gives the column names, and each later line is inserted through the statement built from
	 * them.
	 */
	private ActionResult restoreTable(Connection conn, String backupFolder, String tableName) {
		ActionResult retVal = new ActionResult();
		File dFile = new File(backupFolder + "/" + tableName + ".dat");
    	if ( dFile.exists() && dFile.isFile() ) {
    		try ( FileInputStream inputStream = new FileInputStream(dFile);
    				InputStreamReader rd = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
    				BufferedReader br = new BufferedReader(rd); ) {
    			int lineno = 0;
    			String line;
    			// All existing rows are deleted before the file is read, so a file with only a
    			// header leaves the table empty.
    			String sql = "DELETE FROM " + tableName;
    			try ( PreparedStatement stmt = conn.prepareStatement(sql); ) {
    				stmt.executeUpdate();						
    			} catch (SQLException ex) {
					throw new GenericException(ex);
				}
    			// Signals that rows were changed; execute passes this value to releaseConnection.
    			this.releaseMode = 2;								

    			sql = "INSERT INTO " + tableName + "(";
    			int columnCount = 0;
    			while( (line = br.readLine()) != null ) {
    				if ( line.isEmpty() )
    					continue;
    				
    				// the first non-empty line holds the column names, the rest hold row values
    				String[] valueList = line.split(";", -1); 
    				// Columns are counted only on the header line; later lines are bound by their
    				// own field count.
    				for(int ii=0; ii < valueList.length; ii++){
    					if ( lineno == 0 ) {
    						if ( ii == 0 ){
    							sql += valueList[ii];
    						}
    						else {
									sql += (", " + valueList[ii]);
								}

    						++columnCount;
    					}
    				}
    				
    				// Builds one placeholder per header column: header a;b gives INSERT INTO t(a,
    				// b) values (?, ?).
    				if ( lineno == 0 ) {
    					sql += ") values (";    					
    					for ( int jj = 0; jj < columnCount; jj++ ) {
    						if ( jj == 0 ) {
    							sql += "?"; 	    							
    						}
    						else{
								sql += ", ?"; 	    							
    						}
    					}
    					sql += ")";    					
    				}
    				else {
        				try ( PreparedStatement stmt = conn.prepareStatement(sql); ) {
        					for(int ii=0; ii < valueList.length; ii++)
        						stmt.setString(ii+1, "null".equals(valueList[ii]) ? null : StringEscapeUtils.unescapeJava(valueList[ii])); // backupTable writes a null as null
        					stmt.executeUpdate();						
        				} catch (SQLException ex) {
    						throw new GenericException(ex);
    					}
        				this.releaseMode = 2;								
    				}
    				lineno++;
    			}
    			
    		} catch (Exception ex) {
				// SQL and file errors become error 303 and are logged; rows inserted before the
				// failing line remain.
				retVal = ErrorResponses.create(303, 
						this.server, 
						ex.getMessage(), 
						this.requestKey, ex );
				logger.error("error on server info service", ex);
			}
		}
		else 
			retVal = ErrorResponses.create(303, 
					this.server, 
					"The data file is not exists", 
					this.requestKey, null );			
    	
		return(retVal);
	}

	/**
	 * Returns an XML string with one BackupSet element per subfolder of the backup folder; plain
	 * files there are skipped.
	 */
	private ActionResult listBackupSets() {
		ActionResult result = new ActionResult();

		try {
			String backupPlace = this.server.getAppHome() + "backup";
	    	File bFolder = new File(backupPlace);
	    	// If the backup folder is missing, data stays null and no error is reported.
	    	if ( bFolder.isDirectory() ) {
	    		String[] flist = bFolder.list();
	    		StringBuilder builder = new StringBuilder();
	    		builder.append("<smsg><Restore>");
	    		for(int i=0; i < flist.length; i++){
	    			String folderName = backupPlace + "/" + flist[i];
	    			File dFile = new File(folderName);
	    			if ( dFile.exists() && dFile.isDirectory() ) {
		    			builder.append("<BackupSet name='" + flist[i] + "'></BackupSet>");	    				
	    			}
	    		}
	    		builder.append("</Restore></smsg>");
	    		result.data = builder.toString();
	    	}
	    				
		} catch (Exception ex) {
			result = ErrorResponses.create(303, 
					this.server,  
					ex.getMessage(), 
					this.requestKey, ex);
		}
		
		return(result);
	}

	/**
	 * Creates backup/<timestamp> and writes one .dat file per table into it; a RuntimeException
	 * from backupTable becomes error 303, leaving the files written so far.
	 */
	private ActionResult createBackup(Connection conn) {
		ActionResult result = new ActionResult();

		try {
			String backupPlace = this.server.getAppHome() + "backup";
	    	File bFolder = new File(backupPlace);
	    	if ( !bFolder.exists() ) {
	    		if ( !bFolder.mkdir() ){
	    			return ErrorResponses.create(303, 
	    					this.server, 
	    					"backup folder create faield", 
	    					this.requestKey, null);
	    		}
	    	}
	    	else if ( !bFolder.isDirectory() ) {
				return ErrorResponses.create(303, 
						this.server, 
						"folder name backup is FILE.", 
						this.requestKey, null);
	    	}
	    				
	    	// The folder name has second resolution, so a second backup within the same second
	    	// finds it existing and fails.
	    	backupPlace += ("/" + com.quatalor.utility.CommonUtil.formatNow("yyyyMMddHHmmss"));
	    	bFolder = new File(backupPlace);
	    	if ( bFolder.exists() ) {
				return ErrorResponses.create(303, 
						this.server, 
						"Failed to create backup folder." + backupPlace, 
						this.requestKey, null);	    		
	    	}
	    	
	    	if ( !bFolder.mkdir() ) {
				return ErrorResponses.create(303, 
						this.server, 
						"Failed to create backup folder." + backupPlace,
						this.requestKey, null);	    		
	    	}
	    				
	    	backupTable(conn, backupPlace, "igcms");	    				
	    	backupTable(conn, backupPlace, "igcmcc");
	    	backupTable(conn, backupPlace, "igcusers");
	    	backupTable(conn, backupPlace, "igcdepts");
	    	backupTable(conn, backupPlace, "igcsystemlogs");	    				
		} catch (Exception ex) {
			result = ErrorResponses.create(303, 
					this.server, 
					ex.getMessage(), 
					this.requestKey, ex);
		}
		
		return(result);
	}

	/**
	 * Writes a header line of column names and then one line per row, all joined by semicolons.
	 * restoreTable reads this layout back.
	 */
	private void backupTable(Connection conn, String backupFolder, String tableName) {
		String qry = "SELECT * FROM " + tableName;
		try (Statement stmt = conn.createStatement()){
			ResultSet rs = stmt.executeQuery(qry);
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();
			String columnName = "";
			String header = "";

			File dFile = new File(backupFolder + "/" + tableName + ".dat");
			if ( !dFile.exists() ){
				dFile.createNewFile();
			}

			// append is false, so an existing file is overwritten.
			try ( FileOutputStream fos = new FileOutputStream(dFile, false);
					OutputStreamWriter wr = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
					BufferedWriter bw = new BufferedWriter(wr); ) {
				for (int i = 1; i <= columnCount; i++) {
					columnName = metaData.getColumnName(i);
					if ( i == 1 )
						header = columnName;
					else
						header += (";" + columnName);
				}

				bw.write(header + "\n");
				while( rs.next() ) {
					String line = "";
					for (int i = 1; i <= columnCount; i++) {
						if ( i == 1 )
							line = backupValue(rs.getString(i));
						else
							line += (";" + backupValue(rs.getString(i)));
					}					
					bw.write(line + "\n");
				}
				bw.flush();
			} catch ( Exception ex ) {
				throw ex;
			}

		} catch (Exception ex) {
			logger.error("Error while backup data file " + ex.getMessage(), ex);
			// Wraps any failure so createBackup stops at this table.
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}	

	/** a value as a backup line holds it: null as null, a text with escapes, so that no ; or line break and no text null stands in it */
	private static String backupValue(String value) {
		if (value == null)
			return "null";
		return "null".equals(value) ? "\\u006Eull" : StringEscapeUtils.escapeJava(value).replace(";", "\\u003B");
	}
}
