/*
 * Reads one or more delimited export files from the server's home folder into MigrationItem
 * records, then either reports each item's state against the metadata store or creates the items
 * the caller selected. init and setRequest must both run before execute, which reads the server,
 * item store, session and request they store. execute takes one "IGCBASE" connection, hands it to
 * resolveStatus or buildTargetItem for each item, and releases it in finally. loadItems resolves
 * each file path and calls parseImportFile, which uses parseHeaderLine for "##" lines and groups
 * data records into items.
 */
package com.quatalor.migration;

import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.action.ActionService;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.ContainerItem;
import com.quatalor.rpc.igcServer;
import com.quatalor.migration.item.MigrationItem;
import com.quatalor.tools.tracking.MigrationTracker;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.DelimitedTokenizer;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class MigrationService implements ActionService {
	private final static Logger log = LoggerFactory.getLogger(MigrationService.class);
	private igcServer server;
	private RequestHandler itemStore;
	private UserSession env;
	private ActionRequest request;
	private final MigrationTracker tracker;
	public MigrationService() {
		this.tracker = new MigrationTracker();
		log.debug("meta version upgrade utility v3 to v4");
	}	 
	@Override
	public void init(igcServer server, RequestHandler itemStore, UserSession env) {
		//
		this.server = server;
		this.itemStore = itemStore;
		this.env = env;
		//
	}
	@Override
	public void setRequest(ActionRequest request) {
		this.request = request;
	}
	@Override
	public ActionResult execute() throws GenericException {
		ActionResult result = new ActionResult();

		// The request's formData must contain an "option" entry; without one this line throws
		// NullPointerException before the tracker starts or a connection is taken.
		Map<String, Object> opt = request.formData;
		String option = opt.get("option").toString();
		String trackId = CommonUtil.newUuidText();
		//
		MDC.put("logFileName", "meta_upgarde_" + trackId + "_" + CommonUtil.formatNow("yyyyMMddHHmmss"));
		Connection conn = null;
		// The connection is taken inside the try so that finally releases it; an option other than
		// migrate_import or execute_migrate still takes and releases it and returns the result
		// with no fields set.
		try {
			//
			//save progresso
			//
			tracker.start(trackId);
			//
			//
			conn = server.connectionManager.getConnection("IGCBASE");
			//
			if (option.equals("migrate_import")) {
				//
				List<Map<String, Object>> files = (List<Map<String, Object>>)opt.get("items");
				List<MigrationItem> items = loadItems(files);
				//
				for (int i = 0; i < items.size(); i++) {
					MigrationItem item = items.get(i);
					//
					resolveStatus(conn, item);	
					//
				}
				//resolve status
				result.items = items;
				result.success = true;
			//
			} else if (option.equals("execute_migrate")) {
				//
				//create new items, resolve sub dependencies
				List<Map<String, Object>> files = (List<Map<String, Object>>)opt.get("files");
				// selections holds the uids the caller chose; if the entry is absent, the copy
				// loop below throws NullPointerException.
				List<Object> selections = (List<Object>)opt.get("selections");
				List<MigrationItem> items = loadItems(files);
				//
				Set<Object> allowed = new HashSet<Object>();
				for (int i = 0; i < selections.size(); i++) {
					allowed.add(selections.get(i));
				}
				// filter items
				List<MigrationItem> migItems = new ArrayList<MigrationItem>();
				//
				for (int i = 0; i < items.size(); i++) {
					MigrationItem item = items.get(i);
					// Matching uses equals, so a selection entry counts only if it is a String
					// equal to the uid: the number 7 never matches uid "7".
					if (allowed.contains(item.uid)) {
						// Content is decoded only for selected items; the others are dropped with
						// their raw buffers.
						migItems.add(item);
						//
						item.finishContent();
						//
					}
				}
				//
				List<ConnectionSettings> targetItems = null;
				// Items are applied in file order, and buildTargetItem looks the parent up in the
				// store, so a child whose parent is applied later in this list fails with the
				// parent-not-found exception.
				for (int i = 0; i < migItems.size(); i++) {
					MigrationItem item = migItems.get(i);
					//
					//item target
					ConnectionSettings targetItem = buildTargetItem(conn, item);					
					//
					if (targetItem != null) {
						itemStore.applySettings(conn, env, targetItem, false, 0);
					}
					//
				} 
				
			}
		} catch (Exception e) {
			// Every failure, including a GenericException from the helpers, is logged and rethrown
			// wrapped in a new GenericException; finally still runs afterwards.
			server.connectionManager.releaseConnection("IGCBASE", conn);
			conn = null;
			log.error("error on discoverer migration", e);
			MDC.remove("logFileName");
			throw new GenericException(e);
		} finally {

			MDC.remove("logFileName"); 
			server.connectionManager.releaseConnection("IGCBASE", conn, 2);
			conn = null;
		}
		return result;
	}
	
	/**
	 * Only type 1, type 12 (built as a ContainerItem) and type 0 items that are their own parent
	 * or have no parent are accepted; any other item throws. The uid and projectId come from a
	 * stored object with the same uid when there is one, otherwise from the item, and the node
	 * path comes from the parent's stored path.
	 */
	private ConnectionSettings buildTargetItem(Connection conn, MigrationItem item) throws GenericException {
		//all items is new objects
		ConnectionSettings targetItem = null;
		//check first.
		String nodePathName = null;
		if (item.type == 1) {
			//category
			targetItem = new ConnectionSettings();
		} else if (item.type == 0 && (item.uid.equals(item.parentId) || item.parentId == null)) {
			targetItem = new ConnectionSettings();
			if (item.parentId == null) { 
				item.parentId = item.uid;
			}
			//domain object is now category
			item.type = 1;
		} else if (item.type == 12) {
			//package
			targetItem = new ContainerItem();
		} else {
			//unknown types of object.
			throw new GenericException("item type : ("+ item.type +") is not supported on migration!");
		}
		//
 		nodePathName = item.nodePath;
 		//
 		//VERIFY PATH -> UID cant be different than path.
 		MetadataObject instance = itemStore.findMetadata(conn, env, item.uid, false);
 		//
 		if (instance != null) {
 			//
 			log.debug("existing item : {}", instance.name);
			// A stored object with this uid supplies its own uid and projectId instead of the
			// file's values.
			targetItem.uid = instance.itemUid;
			targetItem.projectId = instance.projectId;
 		} else {

			//take from path here
			targetItem.uid = item.uid;
			//
			if (item.parentId == null) { 
				//parent not given : take it from the node path
				String verifyNodePathName = nodePathName;
				// Example: with nodePath "R@P@A" and uid "A", the last segment "A" passes the
				// check and the segment before it, "P", becomes parentId. A path with no "@"
				// passes only if it equals the uid, and the substring below then throws
				// StringIndexOutOfBoundsException.
				verifyNodePathName = verifyNodePathName.substring(verifyNodePathName.lastIndexOf("@") + 1);
				if (!verifyNodePathName.equals(item.uid)) {
					throw new GenericException("verification path name failed : uid mismatch");
				}
				verifyNodePathName = nodePathName.substring(0, nodePathName.lastIndexOf("@"));
				verifyNodePathName = verifyNodePathName.substring(verifyNodePathName.lastIndexOf("@") + 1);
				item.parentId = verifyNodePathName;
			}
			//
			targetItem.projectId = item.parentId;
			
		}
		//
		targetItem.name = item.name;
		targetItem.type = item.type;
		//
		if (item.uid.equals(item.parentId)) {
			//root node
			log.info("adding root item : {}", item.name);
			// An item that is its own parent keeps the node path read from the file.
			targetItem.nodePath = item.nodePath;
		} else {
			//
			MetadataObject parent = itemStore.findMetadata(conn, env, item.parentId, false);
			if (parent != null) {
				// For a non-root item the parent's stored uid replaces the projectId chosen above,
				// even when the item already exists, and the path is built from the parent's
				// stored override: "R@P" with uid "A" gives "R@P@A".
				targetItem.projectId = parent.itemUid;
				//
				targetItem.nodePath = parent.nodePathOverride + "@" + targetItem.uid;
			} else {
				throw new GenericException("parent object of ["+ item.name +"] not found!");
			}
		}
		//
		return targetItem;
	}
	
	/**
	 * The uid lookup runs first, so an item found by uid is CONFLICT whether or not its path also
	 * matches; ERROR comes only from a path match and FAILED only when both lookups find nothing.
	 */
	private void resolveStatus(Connection conn, MigrationItem item) throws GenericException {
		
		//find by uid
		MetadataObject instance = null;
		instance = itemStore.findMetadata(conn, env, item.uid, false);
		if (instance != null) {
			item.status = MigrationItem.STATUS_CONFLICT;
			return;
		}
		//find by path
		instance = itemStore.findMetadata(conn, env, item.nodePathName, item.type);
		// The path lookup uses nodePathName, the name from the item's ##META header, together with
		// the item's type.
		if (instance != null) {
			item.status = MigrationItem.STATUS_ERROR;
			return;
		}
		//
		item.status = MigrationItem.STATUS_FAILED;
	}
	
	/**
	 * Each map's "uid" value is the file name inside the home folder, while "filename" is only
	 * logged; every file adds its items to one shared list in list order.
	 */
	private List<MigrationItem> loadItems(List<Map<String, Object>> files) throws GenericException {
		//it is possible to have more than one file to migrate.
		//check if all files exists.
		List<MigrationItem> fileSettings = new ArrayList<MigrationItem>();
		for (int i = 0; i < files.size(); i++) {
			//
			Map<String, Object> param = files.get(i);
			//
			String filename = param.get("uid").toString();
			String filenameName = param.get("filename").toString();
			filename = CommonUtil.sanitizeToken(filename);
			filenameName = CommonUtil.sanitizeToken(filenameName);
			log.debug("processing file : {}", filenameName);
			//
			String offs = server.paths.getHomeFolder();
			// The separator is added only when missing, so home "/data" and file "x.txt" give
			// "/data/x.txt".
			if (!offs.endsWith("/")) {
				offs = offs + "/";
			}
			//
			filename = offs + filename;
			//
			File excel = new File(filename);
			// The first missing or unreadable file aborts the whole call and discards the items
			// already parsed from earlier files.
			if (!excel.exists() || !excel.canRead()) {
				log.error("file does not exist to migrate");
				throw new GenericException("file does not exist to migrate");
			}
			log.debug("pojo create java class for eex_file");
			JacksonXmlModule module = new JacksonXmlModule();
			module.setDefaultUseWrapper(false);
			//read file.
			parseImportFile(excel, fileSettings);
			//
		}
		//
		return fileSettings;
	}
	//
	private void parseImportFile(File excel, List<MigrationItem> fileSettings) throws GenericException {
		// Lines before the first ##META header are ignored. After it, data lines without a
		// trailing "|" are collected until a line that ends in "|" completes the record; the
		// record is then split on commas and sent to the current item.
		try {
			
			String currentMeta = null;
			StringBuilder content = null;
			StringBuilder recordBuffer = new StringBuilder();
			//
			float fileVersion = 2.0f;
			 
			//
			String line = null;
			List<String> fields = null;
			MigrationItem setting = null;
			int FIELD_TYPE_OFFSET = MigrationItem.FIELD_BASE;
			//
			try (FileInputStream fis = new FileInputStream(excel);
					InputStreamReader freader = new InputStreamReader(fis, StandardCharsets.UTF_8);
					BufferedReader reader = new BufferedReader(freader);) {
				while ((line = reader.readLine()) != null) {
					// Trimming lets a header indented with spaces still be found and keeps
					// trailing blanks from hiding the closing "|".
					line = line.trim();
					//
					if (line.startsWith("##")) {
						//new meta-data
						fields = parseHeaderLine(line);
						//
						if (fields.get(0).equals("META")) {
							//
							content = new StringBuilder();
							currentMeta = fields.get(1).trim();
							//
						} else if (fields.get(0).equals("VER")) {
							//
							String versionNum = fields.get(1);
							// A version that cannot be parsed gives NaN, and the checks below
							// treat NaN as the layout with no column shift.
							fileVersion = CommonUtil.parseFloatOrNaN(versionNum);
							//
						}
						//
						continue;
						//
					}
					//
					if (content != null) {
						//
						boolean endsWith = currentMeta != null && !line.endsWith("|");

						// A continuation piece is joined with no separator, so "a,b" followed by
						// "c|" becomes the record "a,bc".
						if (endsWith) {
							//get full line
							content.append(line);
							recordBuffer.append(line);
							//
							continue;
						}
						//
						//line preprocess
						//
						if (currentMeta != null) {
							// The closing "|" is removed before splitting, and the buffer is
							// emptied so the next record starts fresh.
							String bufferLine = line.substring(0, line.length() - 1);
							content.append(bufferLine);
							recordBuffer.append(bufferLine);
							//
							DelimitedTokenizer tokenizer = new DelimitedTokenizer(recordBuffer.toString(), ",");
							recordBuffer.setLength(0);
							fields = new ArrayList<String>();
							//
							while(tokenizer.hasMoreTokens()) {
								String token = tokenizer.nextToken().trim();
								fields.add(token);
							}
							//
							if (fileVersion != 1.5f && fields.size() == 13) {
								fileVersion = 1.5f;
							}
							//
							FIELD_TYPE_OFFSET = fields.size() == 13 ? MigrationItem.FIELD_BASE : MigrationItem.FIELD_BASE;
							//
							if (!Float.isNaN(fileVersion) && fileVersion < 2.0f) {
								//shift by two
								FIELD_TYPE_OFFSET += 2;
							}
							//
							int type = CommonUtil.parseIntOrMinusOne(fields.get(FIELD_TYPE_OFFSET));
							// The type column is FIELD_BASE (3) for version 2.0 and above, or 5
							// when shifted; a record whose type is TYPE_NEW closes the current
							// item and starts the next one.
							if (type == MigrationItem.TYPE_NEW) {
								if (setting != null) {
									fileSettings.add(setting);
									setting = null;
								}
								//read the package information
								setting = new MigrationItem();
								//
								setting.nodePathName = currentMeta;
								//file item
								setting.parseRecord(fileVersion, fields);
							}
							// The record that starts an item is appended to it as well, and
							// records read before the first TYPE_NEW are discarded.
							if (setting != null) {
								setting.appendLine(fields);
							}
						}
					}
				}
				//
				if (setting != null) {
					// The item still open at end of file is added here, since no later TYPE_NEW
					// record closes it.
					fileSettings.add(setting);
				}
			}
		} catch (Exception e) {
			//
			log.error("error on fileloader service, get import info", e);
			// A record too short for the columns read throws IndexOutOfBoundsException, which is
			// logged and rethrown here as GenericException, like I/O errors.
			throw new GenericException(e);
		}
	}
	//
	private List<String> parseHeaderLine(String line) {
		// The type starts at index 3, one character after "##", and runs to the next space: "##
		// VER 1.5|" gives "VER" and then "1.5". For META, the name starts three characters after
		// that space and ends at the next "|".
		List<String> fields = new ArrayList<String>();
		//
		String type = null, name = null;
		int pos = 3;
		// If there is no space after index 3, indexOf returns -1 and the substring throws, so
		// parseImportFile fails with GenericException.
		pos = line.indexOf(" ", pos);
		type = line.substring(3, pos);
		if (type.equals("META")) {
			pos += 2;
			fields.add(type);
			//name
			int pipe = line.indexOf("|", pos + 1);
			name = line.substring(pos + 1, pipe);
			fields.add(name);
		} else if (type.equals("VER")) {
			//##VER 1.5|
			pos += 1;
			fields.add(type);
			//version
			int pipe = line.indexOf("|", pos);
			String version = line.substring(pos, pipe);
			fields.add(version);
		} else {
			fields.add(type);
		}
		//
		return fields;
	}
	//
}
