/*
 * Holds one Rserve connection and drives it. connect opens the connection from the "rstat"
 * settings, parseScripts cuts script text into complete R statements with placeholders filled in,
 * and runScripts evaluates those statements in order. sendFile and fetchFile copy files to and
 * from the R server over the same connection. Results and errors are kept in fields rather than
 * thrown: messages accumulates a text log of each step and lastError holds the latest failure
 * message. connect must succeed before runScripts or the file transfers can reach the server, and
 * disconnect closes and drops the connection.
 */
package com.quatalor.rscript;

import com.quatalor.pivot.tuple.ScriptSpec;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RFileInputStream;
import org.rosuda.REngine.Rserve.RFileOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSessionManager {

	private static final Logger log = LoggerFactory.getLogger(RSessionManager.class);
	
	/**
	 * Message of the latest failure from any method; a later success does not clear it.
	 */
	public String lastError;
	/**
	 * Newline-separated log of connection notes plus each statement's JSON output or error text.
	 */
	public StringBuilder messages;
	
	/**
	 * Null until connect succeeds, and null again after disconnect or a failed connect.
	 */
	private RConnection connection = null;
	
	/**
	 * The list last passed to runScripts; its RScript objects hold each statement's result.
	 */
	public List<RScript> scripts = null;
	private String filePath;
	
	/**
	 * Cache for readFileContent; once it is set, later calls return it without touching the file.
	 */
	private String fileContent;
	
	public RSessionManager(){
		this.lastError = null;
		this.messages = new StringBuilder();
	}
	
	
	public void connect(igcServer rpcs){
		try{
			this.appendLog("Try connection on R server");
			// transferCharset is a static field, so this sets UTF-8 for every RConnection in the
			// process.
			RConnection.transferCharset = "UTF-8";
			String hostname = rpcs.environment.getValue("rstat", "hostname");
			String port = rpcs.environment.getValue("rstat", "port");
			String username = rpcs.environment.getValue("rstat", "username");
			String password = rpcs.environment.getValue("rstat", "password");
			// A password prefixed with "{ENC}" is passed to CommonUtil.decryptSecret with that
			// five-character prefix removed.
			if(password != null && password.startsWith("{ENC}")){
				password = CommonUtil.decryptSecret(password.substring(5));
			}
			// Unless both hostname and port are given, the library's default host and port are
			// used. A non-numeric port throws and ends up in the catch.
			if(hostname == null || hostname.isEmpty() || port == null || port.isEmpty()){
				connection = new RConnection();
			} else {
				connection = new RConnection(hostname, Integer.parseInt(port));
			}
			// Login happens only when both credentials are non-empty and the server asks for it.
			if (username != null && !username.isEmpty() && password != null && !password.isEmpty() && connection.needLogin()) {
				connection.login(username, password);
			}
			// Evaluating R.version.string checks that the connection answers, and the version is
			// logged as JSON.
			REXP x = connection.eval("R.version.string");
			this.appendLog("Connection successful on R " + RScript.toJson(x, "R.version.string", false));
		} catch (Exception e){
			log.error("error on connecting R server", e);
			this.lastError = e.getMessage();
			// A partly opened connection is closed and dropped, so later calls never use it.
			if(connection != null){
				connection.close();
			}
			connection = null;
		}
	}
	
	
	/**
	 * Splits sc into R statements, each returned as an RScript with printOnly false. Lines whose
	 * trimmed text starts with # are skipped. A line runs on into the next when it ends with _
	 * (which is removed) or leaves a ( or { unclosed, and joined lines are separated by "\n".
	 * Example: the lines "f <- function(x) {", "x + 1" and "}" give one statement, because { stays
	 * open until the third line. A statement still open after the last line is not added.
	 */
	public List<RScript> parseScripts(String sc, List<ScriptSpec.ColumnSpec> columnParams, Properties generalParams){
		
		String[] lines = sc.split("\\r?\\n");
		String str = null;
		String scr = null;
		// bracket counters are kept across lines
		int pCounter = 0;
		int bCounter = 0;
	    List<RScript> rs = new ArrayList<RScript>();
		for(int i = 0; i < lines.length; i++){
			// Only truly empty lines are skipped; a line of spaces trims to "" and, outside a
			// continuation, becomes an empty statement.
			if(lines[i] != null && !lines[i].isEmpty()){
				boolean concatNewLine = false;
				if(!lines[i].trim().startsWith("#")){
					if(lines[i].trim().endsWith("_")){
						str = lines[i].trim();
						str = str.substring(0, str.length()-1);
						concatNewLine = true;
					} else {
						str = lines[i].trim();
					}
					
					// Placeholders are filled in before bracket counting, so brackets inside
					// substituted values are counted too.
					str = substitutePlaceholders(str, columnParams, generalParams);
		            
		            // brackets handling
		            {
		            	// Quote and comment state restart on every line, while pCounter and
		            	// bCounter carry over. A ' inside "..." or a " inside '...' does not
		            	// toggle quoting.
		            	boolean isInsideApice = false;
		            	boolean isInsideQuotes = false;
		            	boolean isComment = false;
		            	for (int l = 0; l < str.length() ; l++ ){
		            		char s = str.charAt(l);
		            		switch (s) {
				                case '"':
				                    if (!isInsideApice) {
				                        isInsideQuotes = !isInsideQuotes;
				                    }
				                    break;
				                case '#':
				                    if (!isInsideQuotes && !isInsideApice) {
				                        isComment = true;
				                    }
				                    break;
				                case '\'':
				                    if (!isInsideQuotes) {
				                        isInsideApice = !isInsideApice;
				                    }
				                    break;
				                case '(':
				                    if (!isInsideQuotes && !isInsideApice) {
				                        pCounter++;
				                    }
				                    break;
				                case ')':
				                    if (!isInsideQuotes && !isInsideApice) {
				                        pCounter--;
				                    }
				                    break;
				                case '{':
				                    if (!isInsideQuotes && !isInsideApice) {
				                        bCounter++;
				                    }
				                    break;
				                case '}':
				                    if (!isInsideQuotes && !isInsideApice) {
				                        bCounter--;
				                    }
				                    break;
				                default:
				                    break;
		            		}
			                // Scanning stops at an unquoted #, so brackets in a trailing comment
			                // are not counted.
			                if (isComment) break;
		            	}
		            	// an unclosed bracket continues the statement on the next line
		            	if (pCounter > 0 || bCounter > 0) concatNewLine = true;
		            }
		            if(scr == null){
		            	scr = str;
		            } else {
		            	scr += "\n" + str;
		            }
		            // A finished statement is emitted and the buffer is reset for the next one.
		            if(!concatNewLine){
	            		rs.add(new RScript(scr, false));
	            		scr = null;
		            }
				}
			}
		}
		return rs;
	}
	
	private String substitutePlaceholders(String str, List<ScriptSpec.ColumnSpec> cl, Properties gl){
		//searching for tags into parameters name
		int start_ind = 0;
		int end_ind = 0;
		// offset of the first measure column
		int iniCol = 0;
		// iniCol stays 0 when cl is null or has no measure column.
		if(cl != null){
			int c = cl.size();
			for(int k = 0; k < c; k++){
				if(cl.get(k).measure){
					iniCol = k;
					break;
				}
			}
		}
		// Any [..] pair is a candidate, R index brackets included: with gl holding limit=10,
		// "head(x, [limit])" becomes "head(x, 10)". After a replacement the scan resumes past the
		// inserted value, so values are never expanded again; after a miss it resumes at the
		// closing ].
		while(start_ind < str.length() && gl != null && !gl.isEmpty()){
			
			start_ind = str.indexOf("[", start_ind);
	        if(start_ind < 0) break;
	        end_ind = str.indexOf("]", start_ind + 1);
	        if(end_ind < 0) break;
	        String tagTmp = str.substring(start_ind + 1, end_ind);
	        String valTmp = null;
	        if(gl.containsKey(tagTmp)) valTmp = gl.getProperty(tagTmp);
	        if(valTmp != null){
	        	str = str.substring(0, start_ind) + valTmp + str.substring(end_ind + 1);
	        	end_ind = start_ind + valTmp.length();
	        }
	        start_ind = end_ind;
		}
		start_ind = end_ind = 0;
		while(start_ind < str.length() && cl != null && !cl.isEmpty()){
			
			start_ind = str.indexOf("@", start_ind);
	        if(start_ind < 0) break;
	        end_ind = str.indexOf("@", start_ind + 1);
	        if(end_ind < 0) break;
	        // The tag is lowercased, so @Column_0@ also matches, and everything from a colon on is
	        // dropped, so @column_1:abc@ is read as column_1.
	        String tagTmp = str.substring(start_ind + 1, end_ind).toLowerCase();
	        String valTmp = null;
	        
	        String type = null;
	        String src = null;
	        
	        if(tagTmp.indexOf(":") > -1){
	        	tagTmp = tagTmp.substring(0, tagTmp.indexOf(":"));
	        }
	        if(tagTmp.indexOf("_") > -1){
	        	type = tagTmp.substring(0, tagTmp.indexOf("_"));
	        	src = tagTmp.substring(tagTmp.indexOf("_") + 1);
	        }
	        // Example: columns region and product (not measures) followed by sales (a measure)
	        // give iniCol 2, so @column_0@ becomes sales while @dimension_1@ becomes product. An
	        // index past the end of cl leaves the tag in place.
	        if("column".equals(type) && CommonUtil.parseIntOrMinusOne(src) > -1){
	        	int col = CommonUtil.parseIntOrMinusOne(src) + iniCol;
	        	if(cl.size() > col){
	        		valTmp = cl.get(col).name;
	        	}
	        } else if("dimension".equals(type) && CommonUtil.parseIntOrMinusOne(src) > -1){
	        	int dimIdx = CommonUtil.parseIntOrMinusOne(src);
	        	if(cl.size() > dimIdx){
	        		valTmp = cl.get(dimIdx).name;
	        	}
	        }
	        if(valTmp != null){
	        	str = str.substring(0, start_ind) + valTmp + str.substring(end_ind + 1);
	        	end_ind = start_ind + valTmp.length();
	        }
	        // After an unresolved tag the scan restarts at its closing @, which can then pair with
	        // a later @ as an opening one.
	        start_ind = end_ind;
		}
		return str;
	}

	
	/**
	 * Evaluates each RScript in list order on the shared connection and logs its output, or its
	 * error when there is no output. A statement that threw something other than REngineException
	 * logs nothing, so with no connection no statement logs anything. A null rs sets lastError.
	 */
	public void runScripts(List<RScript> rs){
		try{
			this.scripts = rs;
			int s = rs.size();
			for(int i = 0; i < s; i++){
				RScript r = rs.get(i);
				log.debug(r.script);
				r.evaluate(connection);
				if(r.output != null){
					this.appendLog(r.output);
				} else if(r.error != null){
					this.appendLog(r.error);
				}
			}
		}catch(Exception e){
			this.lastError = e.getMessage();
		}
	}
	
	/**
	 * Copies localfile to newlocfile on the R server in 8 KB chunks. Failures, including a missing
	 * connection, go to lastError and the log and are not rethrown.
	 */
	public void sendFile(String localfile, String newlocfile)
			throws GenericException {
		byte[] buf = new byte[8192];
		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(localfile)));
			RFileOutputStream os = connection.createFile(newlocfile)) {
			// read returns -1 at end of file, which ends the loop.
			int n = is.read(buf);
			while (n >= 0) {
				os.write(buf, 0, n);
				n = is.read(buf);
			}
			os.close();
			is.close();
		} catch(Exception e){
			log.error("error on sending R file", e);
			this.lastError = e.getMessage();
		}
	}
	
	/**
	 * Reverse of sendFile: copies locfile from the R server into the local file newlocfilePath,
	 * which is created or overwritten. Failures go to lastError.
	 */
	public void fetchFile(String locfile, String newlocfilePath)
			throws GenericException {
		byte[] buf = new byte[8192];
		try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(new File(newlocfilePath)));
				RFileInputStream is = connection.openFile(locfile)) {
			int n = is.read(buf);
			while (n >= 0) {
				os.write(buf, 0, n);
				n = is.read(buf);
			}
		} catch(Exception e){
			log.error("error on moving R file", e);
			this.lastError = e.getMessage();
		}
	}
	
	
	/**
	 * Can be called repeatedly or before connect; in that case it only clears the field.
	 */
	public void disconnect(){
		if(connection != null){
			connection.close();
		}
		connection = null;
	}


	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}


	/**
	 * Returns the file at filePath as text, with each line ending in "\n", and deletes the file
	 * after reading it. The file is read only when it exists and is writable; otherwise, or on any
	 * failure such as filePath never being set, the result is "". The first result is cached, so
	 * filePath must be set before the first call.
	 */
	public String readFileContent() {
		if(this.fileContent == null){
	        try {
	        	File vFile = new File(this.filePath);
	            StringBuilder sb = new StringBuilder();
	            if(vFile.exists() && vFile.canWrite()){
	                	try (FileInputStream is = new FileInputStream(vFile);
	        	            InputStreamReader r = new InputStreamReader(is, "UTF8");
	        	            BufferedReader bf = new BufferedReader(r) ) {
		            		String line;
		                    while ((line = bf.readLine()) != null) {
		                        sb.append(line + "\n");
		                    }
	                    } catch (Exception e) {
	        	        	throw e;
	                    }
	                    // Deletion happens after try-with-resources has closed the reader, so the
	                    // file is no longer open when removed.
	                    vFile.delete();
	            }
	            this.fileContent = sb.toString();
	        } catch (Exception e) {
	        	this.fileContent = "";
	        }
	    }
        return this.fileContent;
	}
	
	/**
	 * Each message gets its own line in messages.
	 */
	private void appendLog(String mex){
		this.messages.append(mex + "\n");
	}
	
}
