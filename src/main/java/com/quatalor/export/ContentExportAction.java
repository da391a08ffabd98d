/*
 * Serves repository read requests and writes JSON backup files for export requests. execute()
 * first resolves the entries of requestContext.items, then routes the request. Addresses under
 * /SYS_Config or /SYS_Documents load configuration or document content, "/security" and
 * "/features" export to a file, and requestContext.item leads to a listing, a content load,
 * diagnostics or an export of item uids. All steps share one IGCBASE connection taken at the start
 * of execute() and released in its finally block, using the inherited releaseMode that each export
 * method sets to 2 after recording its file. exportMeta, exportRelations and exportItem stream
 * items into one open JsonGenerator and use a shared set of covered uids so no item is written
 * twice. listChildren, expandChildren and the other listing helpers build the item trees returned
 * to the client.
 */
package com.quatalor.export;

import com.quatalor.exceptions.GenericException;
import com.quatalor.authorization.AuthorizationAdminService;
import com.quatalor.authorization.AuthorizationHandler;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.query.execution.DataLoader;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.ItemSummary;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.DataRef;
import com.quatalor.model.DataSource2;
import com.quatalor.model.DataSourceEntry;
import com.quatalor.model.DutyRecord;
import com.quatalor.model.ExportBundle;
import com.quatalor.model.ExtraConfigRecord;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.FilterCondition;
import com.quatalor.model.GroupDetail;
import com.quatalor.model.IndexInfo;
import com.quatalor.model.ModelTable;
import com.quatalor.model.ParameterHolder;
import com.quatalor.model.PermissionSet;
import com.quatalor.model.ReportContext;
import com.quatalor.model.ReportDefinition;
import com.quatalor.model.SubItem;
import com.quatalor.model.SyncUser;
import com.quatalor.model.UiConfigRecord;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export content action implementation. 
 */
public class ContentExportAction extends RequestHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ContentExportAction.class);
	
	/**
	 * Constructor
	 * 
	 * @param server
	 * @param userSession
	 * @param sessionItem
	 * @param requestContext
	 * @param checkObjectPermission
	 * @param session
	 * @param setContext
	 */
	public ContentExportAction(igcServer server,  UserSession userSession, 
			String sessionItem, ActionRequest requestContext, 
			boolean checkObjectPermission, HttpSession session, boolean setContext) {
		// Passes every argument through to RequestHandler, with a fixed false in the sixth
		// position between checkObjectPermission and session.
		super(server, userSession, sessionItem, requestContext, checkObjectPermission, 
				false, session, setContext);
	} // ContentExportAction
	
	/**
	 * Load requested content from repository or export it to a file
	 * 
	 * @return
	 */
	@Override
	public ActionResult execute() {
		// Starts empty; each branch below either replaces it with a new result or only sets its
		// data field.
		ActionResult result = new ActionResult();
		
		// Only the "depth" key of requestContext.item changes this. It is parsed with
		// Integer.parseInt, so a non-numeric value throws and ends in the error 900 result of the
		// outer catch.
		int depth = 0;
		// Gets one entry per requestContext.items element that resolves to metadata. More than one
		// entry makes the item branch load the whole bundle instead of a single address.
		List<MetadataObject> itemsInfoBundle = new ArrayList<MetadataObject>();
		Connection conn = null;		
		try {
			// The same connection is used by every helper below. The catch and finally blocks both
			// hand it back to the pool.
			conn = server.connectionManager.getConnection("IGCBASE");
			UserSession session = userSession;
			
			String itemPath = null;
			String docPath = null;
			boolean securityExport = false;
			boolean featuresExport = false;

			// Elements are handled in order, and the first reserved address stops the loop.
			// Elements before it stay resolved in itemsInfoBundle, and elements after it are never
			// looked at.
			if(requestContext.items != null && requestContext.items.isEmpty() == false){
				int i = 0, c = requestContext.items.size();
				while(i < c) {
					Map<?, ?> reqItemInfo = requestContext.items.get(i);
					// Incremented before the element is handled, so the break statements below
					// need no separate step.
					i++;
					// Get item address
					String address = (String)reqItemInfo.get("address"); // Item full address
					// Get node type from client side
					String nodeTypeParam = (String)reqItemInfo.get("type");
					String reqHierarchyLevel = (String)reqItemInfo.get("revision");
					// -1 means no revision was sent. The level is copied onto the resolved item
					// only when the parsed value is zero or more.
					int hierarchyLevel = -1;
					if(reqHierarchyLevel != null && reqHierarchyLevel.isEmpty() == false) {
						hierarchyLevel = Integer.parseInt(reqHierarchyLevel);
					}

					// Clients may name an item by "uid" instead of "address"; the rest of the loop
					// treats both the same way.
					if(address == null){
						address = (String)reqItemInfo.get("uid");
					}

					// The prefixes are tested in this order and the checks are exclusive. For
					// example, "/SYS_Config/ui_config" sets itemPath, while "/security" must match
					// exactly and "/security/x" falls through to a normal lookup.
					if(address != null && address.startsWith("/SYS_Config")) {
						itemPath = address;
						break;
					} else if(address != null && address.startsWith("/SYS_Documents")) {
						docPath = address;
						break;
					} else if(address != null && address.equals("/security")) {
						securityExport = true;
						break;
					} else if(address != null && address.equals("/features")) {
						featuresExport = true;
						break;
					}

					MetadataObject itemInfo = null;
					// A type only matters for path addresses starting with "/", which are looked
					// up with the type code. Any other address is looked up as a uid with the flag
					// true. A non-empty type with a null address throws on startsWith and ends in
					// error 900.
					if(nodeTypeParam != null && nodeTypeParam.isEmpty() == false){
						// Get node type code from client side 
						itemInfo = address.startsWith("/") ? findMetadata(conn, session, address, MetadataObject.getTypeCode(nodeTypeParam)) : findMetadata(conn, session, address, true);
					} else {
						itemInfo = findMetadata(conn, session, address, true);
					}		
					if(itemInfo != null && hierarchyLevel > -1){
						itemInfo.hierarchyLevel = hierarchyLevel;
					}
					
					if (itemInfo != null) {
						itemsInfoBundle.add(itemInfo);
					}
				}
			}

			// Only one of itemPath, docPath, securityExport and featuresExport can be set, because
			// the loop above breaks at the first match. These four are tested before
			// requestContext.item.
			if (itemPath != null) {// must be reserved paths
				Object configObj = null;
				if (itemPath.equals("/SYS_Config/ui_config")) {
					MetadataObject configMetaObj = null;
					// The project id comes from the session's mts code first, then from
					// requestContext.mts resolved through UserSession.resolveProjectId. If neither
					// gives a value, the request fails with AMPERR_210.
					String ItemId = session != null ? session.getMtsCode(): null;
					if (ItemId == null)
						ItemId = UserSession.resolveProjectId(conn, server, requestContext.mts);

					if (ItemId == null) {
						throw new GenericException("AMPERR_210");
					}

					// Looks the config up by name and type code 27 within the project. When it is
					// missing, a record is built from the template content at itemPath with fresh
					// uids, saved, and fetched again.
					configMetaObj = findContent(conn, ItemId, "ui_config", 27);
					if (configMetaObj == null) {
						UiConfigRecord ui_config_obj = (UiConfigRecord) loadContent(conn, session.getMtsCode(), itemPath, true, false);
						ui_config_obj.uid = CommonUtil.newUid();
						ui_config_obj.parentUid = CommonUtil.newUid();
						ui_config_obj.projectId = ItemId;
						// Attribute 1 holds the project id, so a later findContent for this
						// project can locate the record.
						ui_config_obj.setAttribute(1, ItemId);

						// Update session if config item yet not created on repository
						if (session != null && session.mtsMode) {
							session.mtsOverride = ItemId;
						}
						
						if (session != null) {
							saveContent(conn, session, ui_config_obj.uid,
									ui_config_obj.uid, 27, "ui_config", null, ui_config_obj, 
									null, 7, true, session.userId, session.userId, false, 0);
							
							// Fetched again after the save so configMetaObj refers to the stored
							// row. With a null session nothing is saved and configMetaObj stays
							// null.
							configMetaObj = findContent(conn, ItemId, "ui_config", 27);
						}
					}

					if (userSession != null) {
						if (userSession.mtsMode) {
							userSession.mtsOverride = ItemId;
						}
						// Loads at detail level 3, the same level exportItem uses.
						configObj = loadObject(conn, userSession, configMetaObj, 3);
						
						// Override server address by value from config properties
						((UiConfigRecord) configObj).clientSettings.serverAddress = server.environment.getValue("security", "server_address");
					}					
				} else if(itemPath.equals("/SYS_Config/extra_sys_config")) {
					// Follows the same find-or-create pattern as ui_config with type code 102. Two
					// things differ: the id falls back to the raw requestContext.mts without
					// resolving it, and a new empty ExtraConfigRecord is created instead of a
					// template being loaded.
					MetadataObject configMetaObj = null;
					String ItemId = session != null ? session.getMtsCode(): null;
					if (ItemId == null)
						ItemId = requestContext.mts;

					if (ItemId == null) {
						throw new GenericException("AMPERR_210");
					}

					configMetaObj = findContent(conn, ItemId, "extra_sys_config", 102);
					if (configMetaObj == null) {
						ExtraConfigRecord extra_config_obj = new ExtraConfigRecord();
						extra_config_obj.uid = CommonUtil.newUid();
						extra_config_obj.parentUid = CommonUtil.newUid();
						extra_config_obj.projectId = ItemId;  
						extra_config_obj.setAttribute(1, ItemId);

						// Update session if config item yet not created on repository
						if (session != null && session.mtsMode) {
							session.mtsOverride = ItemId;
						}
						
						if (session != null) {
							saveContent(conn, session, extra_config_obj.uid,
									extra_config_obj.uid, 102, "extra_sys_config", 
									null, extra_config_obj, null, 7, true, session.userId, session.userId, false, 0);
							configMetaObj = findContent(conn, ItemId, "extra_sys_config", 102);
						}
					}

					if (userSession != null) {
						if (userSession.mtsMode) {
							userSession.mtsOverride = ItemId;
						}
						configObj = loadObject(conn, userSession, configMetaObj, 3);
					}					
				} else if (itemPath.startsWith("/SYS_Config/chart_dsgn")) {
					// The chart design root is located through the session's mts code with type
					// code 1. It is created on first use as a ConnectionSettings of type 1 whose
					// projectId is a fresh uid.
					MetadataObject chartExtObj = findContent(conn, session.getMtsCode(),
							"chart_dsgn", 1);
					if (chartExtObj == null) {
						ConnectionSettings chartConfigObj = new ConnectionSettings();
						chartConfigObj.uid = CommonUtil.newUid();
						chartConfigObj.projectId = CommonUtil.newUid();
						chartConfigObj.type = 1;
						
						saveContent(conn, session, chartConfigObj.uid, chartConfigObj.uid, 1, "chart_dsgn", null,
								chartConfigObj, null, 7, true,
								session.userId, session.userId, false, 0);

						chartExtObj = findContent(conn,
								session.getMtsCode(), "chart_dsgn",
								1);
					}

					// Only the exact path lists the root's direct children of type 28,
					// non-recursively and populated. Any longer path under chart_dsgn returns an
					// empty list. Either way result.data is set, which skips the configObj check
					// further down.
					if (itemPath.equals("/SYS_Config/chart_dsgn")) {
						result.data = listChildItems(conn, chartExtObj,
								new int[] { 28 }, false, true);
					} else {
						result.data = new ArrayList<>();
					}
				} else if (itemPath.startsWith("/SYS_Config/systemconfig")) {
										
					// Same find-or-create pattern with type code 104. Because the test is
					// startsWith, every path below systemconfig resolves to the same record. The
					// new record keeps its ids in contentId and revisionId and the project id in
					// database.
					MetadataObject configMetaObj = null;
					String ItemId = session != null ? session.getMtsCode(): null;
					if (ItemId == null)
						ItemId = requestContext.mts;

					if (ItemId == null) {
						throw new GenericException("AMPERR_210");
					}

					configMetaObj = findContent(conn, ItemId, "systemconfig", 104);
					if (configMetaObj == null) {
						ParameterHolder systemconfig_obj = (ParameterHolder) loadContent(conn, session.getMtsCode(), itemPath, true, false);
						systemconfig_obj.contentId = CommonUtil.newUid();
						systemconfig_obj.revisionId = CommonUtil.newUid();
						systemconfig_obj.database = ItemId;
						systemconfig_obj.setAttribute(1, ItemId);

						// Update session if config item yet not created on repository
						if (session != null && session.mtsMode) {
							session.mtsOverride = ItemId;
						}
						
						if (session != null) {
							saveContent(conn, session, systemconfig_obj.contentId,
									systemconfig_obj.contentId, 104, "systemconfig", null, systemconfig_obj, 
									null, 7, true, session.userId, session.userId, false, 0);
							configMetaObj = findContent(conn, ItemId, "systemconfig", 104);
						}
					}

					if (userSession != null) {
						if (userSession.mtsMode) {
							userSession.mtsOverride = ItemId;
						}
						configObj = loadObject(conn, userSession, configMetaObj, 3);						
					}
				} else {
					// Any other /SYS_Config path is read straight from content by path, without
					// creating anything.
					configObj = loadContent(conn, session.getMtsCode(), itemPath, true, false);
				}
								
				// result.data is already set only by the chart_dsgn branch. In every other case a
				// null configObj becomes error 320.
				if (result.data == null) {
					if (configObj == null) {
						// Item not found or you don't have permission to access the item.
						result = errorResult(320, null, null);
					} else {
						result.data = configObj;	
					}					
				}
			} else if (docPath != null) {
				// Get reference repository location from the session
				String indexBase = session.repositoryBase;
				
				// Documents are read by path and never created. A null load replaces the result
				// with error 320.
				Object docObj = loadContent(conn, session.getMtsCode(), docPath, true, false);
				result.data = docObj;
				if (docObj == null) {
					// 320 : Item not found or you don't have permission to access the item. 
					result =  errorResult(320, null, null);
				} 
			} else if(securityExport == true) {
				Map<String, String> options = requestContext.options;
				// Security and features exports only write to a file. Without options containing
				// output=file they fail with AMPERR_321 before anything is queried. This check
				// also guarantees that requestContext.options is non-null inside the export
				// methods.
				if (options == null || options.containsKey("output") == false || options.get("output").equals("file") == false) {
					throw new GenericException("AMPERR_321");
				}
								
				result = exportSecurity(conn, session); // Export security data of active project
			} else if(featuresExport == true) {
				Map<String, String> options = requestContext.options;
				if (options == null || options.containsKey("output") == false || options.get("output").equals("file") == false) {
					throw new GenericException("AMPERR_321");
				}
								
				result = exportFeatures(conn, session); // Export features data of active project
			}  else if (requestContext.item != null) {
				Map<?, ?> reqInfo = requestContext.item;
				String address = (String)reqInfo.get("address");	
				String nodeTypeParam = (String)reqInfo.get("type");
				String isNewItem = (String)reqInfo.get("isnewitem");
				String reqHierarchyLevel = (String)reqInfo.get("revision");
				int hierarchyLevel = -1;
				
				if(reqHierarchyLevel != null && reqHierarchyLevel.isEmpty() == false) {
					hierarchyLevel = CommonUtil.toInt(reqHierarchyLevel);
				}

				if(reqInfo.containsKey("depth")) {
					// The depth string must be numeric. A missing key keeps 0, which lists only
					// the direct children of the item.
					depth = Integer.parseInt((String)reqInfo.get("depth"));
				}
				
				boolean bundleRequested = false;
				
				if(address == null){
					address = (String)reqInfo.get("uid");
				}
				
				// In mts mode only addresses contained in session.allowedMts may be requested.
				// Every other path in this branch that reaches the folder, root or export code is
				// refused in mts mode as well.
				if (session.mtsMode && session.allowedMts.contains(address) == false) {
					throw new GenericException("Security error! You are not authorized for the request!");
				}

				MetadataObject itemInfo = null;
				Map<String, String> options = requestContext.options;
				// Set when option is "diagnostics". The default case may later clear it for items
				// that carry objInfo.
				boolean diagnostics = options != null && "diagnostics".equals(options.get("option")); 
				
				// Exporting requires session.hasDuty() or the duty with the literal id shown.
				// Otherwise error 308 is returned and nothing is written.
				if(options != null && options.containsKey("output") == true && options.get("output").equals("file")) {					
					// Export the requested items to a file
					if (session.mtsMode) {
						throw new GenericException("Security error! You are not authorized for the request!");
					}
					
					if(session.hasDuty() == false && session.hasDutyId("0125a1a8-01d413a0") == false){
						result = errorResult(308, null, null);
					} else {	
					    // With requestContext.items present, their "uid" values are exported in
					    // request order. Otherwise only the single address is exported.
					    List<String> uidPaths = new ArrayList<String>(); // Get array of items uid paths 
					    if(requestContext.items != null) {
					    	int i = 0, c = requestContext.items.size();					    
					    	while(i < c) {
					    		uidPaths.add(requestContext.items.get(i).get("uid"));
					    		i++;
					    	}
					    } else {
					    	uidPaths.add(address);
					    }

					    // For the root address, every workspace is added to the export
						if (address.equals("/") == true) {
					    	try {
					    		List<MetadataObject> workspaces = listChildren(conn, session, (String) null, true);
					    		if (workspaces.isEmpty() == false) {
					    			int i = 0, c = workspaces.size();
					    			while(i < c) {
					    				uidPaths.add(workspaces.get(i).itemUid);
					    				i++;
					    			}
					    		} else {
					    			result = errorResult(308, null, null);
					    		}
					    	} catch(Exception ex) {
								result = errorResult(308, null, null);	
					    	}
						}
						
						if(result.error == null){
							// On success the returned data is the luid/filename map that
							// exportMeta builds.
							result = this.exportMeta(conn, uidPaths, session);
						}						
					}
				} else if (address.equals("/") == true) {
					
					if (session.mtsMode) {
						throw new GenericException("Security error! You are not authorized for the request!");
					}
					
					// With option "recursive", types {1} and depth 0 are passed, so listWorkspaces
					// expands every top-level child whose type is 1 and equal to TYPE_FOLDER, and
					// expandChildren then follows matching folders without a depth limit. Without
					// it, folders are expanded depth levels deep.
					if(options != null && "recursive".equals(options.get("option"))){
						result = listWorkspaces(conn, session, null, new int[]{1}, 0, options);
					} else {
						result = listWorkspaces(conn, session, null, null, depth, options);
					}
				} else if(address.equals("~/") == false && address.equals("!/") == false){
					// A single resolved element falls through to the address lookups below. Two or
					// more are all loaded, and the metaType switch is skipped through
					// bundleRequested.
					if (itemsInfoBundle != null && itemsInfoBundle.size() > 1) {
						bundleRequested = true;
						if (session.mtsMode) {
							throw new GenericException("Security error! You are not authorized for the request!");
						}
						
						// Detail level 0 by default, 1 for option "recover", 3 for option
						// "internal". The same mapping is used in the default case of the switch
						// below.
						int detailLevel = 0; // Load attributes section

						if (options != null && "recover".equals(options.get("option"))) {
							detailLevel = 1;
						} else if (options != null && "internal".equals(options.get("option"))) {
							detailLevel = 3;
						}

						List<ConnectionSettings> bundle = new ArrayList<ConnectionSettings>();

						int i = 0, c = itemsInfoBundle.size();
						while (i < c) {
							ConnectionSettings beanObj = loadObject(conn, session,
									itemsInfoBundle.get(i), detailLevel);
							bundle.add(beanObj);
							i++;
						}

						// The data is the list of loaded contents in request order, not the
						// metadata objects.
						result.data = bundle;		

					} else if(nodeTypeParam != null && nodeTypeParam.isEmpty() == false){
						// Get node type code from client side 
						itemInfo = address.startsWith("/") ? findMetadata(conn, session, address, MetadataObject.getTypeCode(nodeTypeParam)) : findMetadata(conn, session, address, true);
					} else {
						itemInfo = findMetadata(conn, session, address, true);
					}
				} else {
					// User root ("~/") or group root ("!/")
					if (session.mtsMode) {
						throw new GenericException("Security error! You are not authorized for the request!");
					}
					
					MetadataObject parentData = null;
					// The user's root folder is keyed by userId and named "~" + userId. On first
					// use it is created, saved with 5 as the tenth argument, fetched again, and
					// full access is granted to that user.
					if (address.equals("~/") == true){
						parentData = findMetadata(conn, session, session.userId, false);
						if(parentData == null){
							String folderName = "~" + session.userId; // Name must be "~" + ownerId
							ConnectionSettings folderObj = new ConnectionSettings();
							folderObj.name = folderName;
							folderObj.type = 1;
							saveContent(conn, session, session.userId, session.userId, 1, folderName, "",
									folderObj, "", 5, true, session.userId, session.userId, false, 0);
							parentData = findMetadata(conn, session, session.userId, false);
							this.grantAccess(conn, session, parentData.itemUid, session.userId, true, true); 
						}						
					} else if (address.equals("!/") == true){
						// The group root needs a group on the session, otherwise the request fails
						// with AMPERR_222. It is created the same way as the user root, keyed by
						// groupId, named "!" + groupId, saved with 6, and granted to the group.
						if (session.groupId == null){
							throw new GenericException("AMPERR_222"); // Group is not available! 
						}
						
						parentData = findMetadata(conn, session, session.groupId, false);
						if(parentData == null){
							String folderName = "!" + session.groupId; // Name must be "!" + groupId
							ConnectionSettings folderObj = new ConnectionSettings();
							folderObj.name = folderName;
							folderObj.type = 1;
							saveContent(conn, session, session.groupId, session.groupId, 1, folderName, "",
									folderObj, "", 6, true, session.userId, session.userId, false, 0);
							parentData = findMetadata(conn, session, session.groupId, false);
							this.grantAccess(conn, session, parentData.itemUid, session.groupId, true, true); 
						}						
					}
					
					// Any cached access is cleared before loadAccess, so a folder that was just
					// granted is listed with the new rights and not with rights cached earlier.
					parentData.clearAccessCache();
					parentData.loadAccess(conn, server, session);
					result = listChildrenResult(conn, session, parentData, depth, options);
				}
				
				// In the "~/" and "!/" branches itemInfo stays null, so the revision is only
				// applied to items resolved by address.
				if(itemInfo != null && hierarchyLevel > -1){	
					
					if (session.mtsMode) {
						throw new GenericException("Security error! You are not authorized for the request!");
					}
					
					itemInfo.hierarchyLevel = hierarchyLevel;
				}
				
				// A bundle already put its data into result, so the per-type handling below only
				// runs for single items.
				if (bundleRequested == false) {
					if (itemInfo != null) {						
						switch (itemInfo.metaType) {
						case 1:
							// For type 1, option "content" (matched case-sensitively here) returns
							// the item with its level 0 content filled in. Any other option
							// returns the item with its children expanded depth levels deep.
							if(requestContext.options != null && requestContext.options.containsKey("option") == true && requestContext.options.get("option").equals("content") == true){
								ConnectionSettings gc_obj = loadObject(conn, session, itemInfo, 0);
								itemInfo.fillContent(conn, session, this, gc_obj);
								result.data = itemInfo;
							} else {
								result = listChildrenResult(conn, session, itemInfo, depth, options);
							}
							break;
						case 3:
						case 7:
						case 8:
						case 36:
						case 39:
						case 70: {
							boolean handled = false;
							if (requestContext.options != null) {
								String option = requestContext.options.get("option");
								// Here the option is matched ignoring case. "content" and
								// "diagnostics" both fill in level 0 content, without running the
								// diagnostic checks of the default case. "metrics" returns a plain
								// list of children instead of the item.
								if (option != null && (option.equalsIgnoreCase("content") || option.equalsIgnoreCase("diagnostics"))) {
									handled = true;
									ConnectionSettings content = loadObject(conn, session, itemInfo, 0);
									itemInfo.fillContent(conn, session, this, content);
									result.data = itemInfo;
								} else if (option != null && option.equalsIgnoreCase("metrics")) {
									handled = true;
									result.data = listChildren(conn, session, itemInfo, false);
								}
							}
							if (handled == false) {
								result = listChildrenResult(conn, session, itemInfo, depth, options);
							}
							break;
						}
						case 50:
							
							// Type 50 returns the level 3 content object itself, not the metadata
							// item.
							result.data = loadObject(conn, session, itemInfo, 3);
				
							break;
						case 66:
						case 81:
							result = listChildrenResult(conn, session, itemInfo, depth, options);
							break;
						default:
							int detailLevel = 0;	
							if(options != null && "recover".equals(options.get("option"))){
								detailLevel = 1;
							} else if(options != null && "internal".equals(options.get("option"))){
								detailLevel = 3;
							}
							
							// Items that carry objInfo never run diagnostics, even when it was
							// requested.
							if(itemInfo.objInfo != null ){
								diagnostics = false;
							}
																					
							itemInfo.loadAccess(conn, server, session);
							// An item whose visible flag is "F" is refused with error 300. Type 83
							// items are exempt from this check.
							if (itemInfo.getAccess(session).getVisibleFlag()
									.equals("F")
									&& itemInfo.metaType != 83) {

								result = errorResult(300,
										"Authority error", null);
								
							} else if (options != null &&
									(("T".equals(options.get("subfolder"))) 
												|| "folder".equals(options.get("option")))) {
									
								// A link that reaches this folder listing is followed through its
								// raw uid. When the target is type 15, the children are the items
								// named by the refs of that ModelTable's columns, in column order.
								// A ref that is not found still adds a null child.
								if (itemInfo.metaType == MetadataObject.TYPE_LINK) {
									MetadataObject _itmObj = findMetadata(conn, userSession,
											itemInfo.getRawUid(), true);
	
									if (_itmObj.metaType == 15) {

										result = new ActionResult();
										ModelTable obj = (ModelTable) loadObject(conn, userSession, 
												_itmObj, 3);
										itemInfo.children = new ArrayList<>();
										MetadataObject itm = null;
										int i = 0, s = obj.columns.size();
										while (i < s) {
											itm = findMetadata(conn, userSession, 
													obj.columns.get(i).ref, true);
											itemInfo.children.add(itm);
											i++;
										}
										result.data = itemInfo;

									} else {
										result = listChildrenResult(
												conn, session,
												_itmObj, depth, options);
									}
								} else {
									
									result = listChildrenResult(conn,
											session, itemInfo, depth, options);
								}
							} else {

								// The item is returned with its content filled at the chosen
								// detail level. A null load leaves the item without content.
								result.data = itemInfo;

								ConnectionSettings beanObj = loadObject(conn,
										session, itemInfo, detailLevel);
								if (beanObj != null) {
									itemInfo.fillContent(conn,	session, this, beanObj);
								}
							}
								
							// Outside diagnostics, reference paths of type 12 reports are resolved
							// only when the session has a non-empty repositoryBase. The
							// diagnostics path below resolves them without this check.
							if (diagnostics == false && itemInfo.metaType == 12 && session.repositoryBase != null && session.repositoryBase.isEmpty() == false) {
								this.resolveReportPaths(conn, session, ((ReportDefinition)itemInfo.getContent()));
							}
								
							if (diagnostics == true) {
								try {
									ConnectionSettings beanObj = itemInfo.getContent();
									// A type 100 item is checked as the type of its link target.
									int effectiveMetaType = itemInfo.metaType == 100 ? itemInfo.resolveLinkTarget(conn, session, this).metaType : itemInfo.metaType;
										
									switch (effectiveMetaType) {
									case 12: {									
										// Links are refreshed before paths are resolved, because
										// resolveAnalysisPaths works from the refName values that
										// refreshAnalysisLinks has just renewed.
										this.refreshReportLinks(conn, session, ((ReportDefinition)beanObj));
										this.resolveReportPaths(conn, session, ((ReportDefinition)beanObj));
									}
										break;
									case 11:
									case 17:
									case 22:
									case 23:									
										this.checkColumnLinks(conn, session, itemInfo, ((ColumnInfo2) beanObj), null);
										break;
									case 61:
									case 62:
										this.checkGlossaryLinks(conn, session, itemInfo, beanObj);								
										break;
									case 83:									
										this.loadExportContent(session, itemInfo, (ExportBundle)beanObj);
										break;									
									// This case is only reached through a type 100 item whose
									// target is type 7, because an item of type 7 itself is
									// handled by the earlier case.
									case 7:	
										this.checkModelTableLinks(conn, session, itemInfo, ((DataRef) beanObj).modelTable);
									}
										
								} catch(Exception ex) {
									// Diagnostic failures are only logged, so the item is still
									// returned.
									logger.error("Error while diagnostics items", ex);
								}
							}
							break;
						}
					} else {
						// An unknown address is echoed back as a new-item map only when a type was
						// given, the address contains "-", and isnewitem is "T". For example, uid
						// "a-1" with type "x" returns {uid:"a-1", type:"x"}.
						if(nodeTypeParam != null && nodeTypeParam.isEmpty() == false && address.indexOf("-") > -1 && "T".equals(isNewItem)) {
							Map<String, String> newItemInfo = new HashMap<String, String>();
							newItemInfo.put("uid", address);
							newItemInfo.put("type", nodeTypeParam);
							result.data = newItemInfo;
						} else {
							// 320 : Item not found or you don't have permission to
							// access the item.
							if (result.error == null && result.data == null) {
								// Error 320 is set only when no branch produced a result, so the
								// "~/", "!/" and bundle results are kept.
								result = errorResult(320, null, null);	
							}
						}
					}
				}
			}												
		} catch (Exception e) {
			// Releases the connection here and sets conn to null, so the release in finally
			// receives null and does not release it a second time. Returning from catch still runs
			// finally.
			server.connectionManager.releaseConnection("IGCBASE", conn);
			conn = null;			
			logger.error("Error on getting content", e);
			return errorResult(900, e.getMessage(), e);
		} finally {
			// Released with the inherited releaseMode, which the export methods set to 2 before
			// they return.
			server.connectionManager.releaseConnection("IGCBASE", conn, releaseMode);		
		}
		
		return result;
	} // getContent 
	
	/**
	 * Logs a column whose table can't be found by its ref.
	 */
	private void checkColumnLinks(Connection conn, UserSession session, MetadataObject ownerEntity, ColumnInfo2 column, List<String> errorList) throws GenericException {
		// Logs one line per column whose table ref no longer resolves. It changes nothing and
		// returns nothing.
		IndexInfo table = column.getTable();
		if (table != null && table.ref != null && findMetadata(conn, session, table.ref, false) == null) {
			logger.error("diagnostics failed with following issues : {}\n\t{} not found", ownerEntity.name, table.ref);
		}
	}

	/**
	 * Logs the fields of a measure group whose item can't be found by uid.
	 */
	private void checkGlossaryLinks(Connection conn, UserSession session, MetadataObject ownerEntity, ConnectionSettings content) throws GenericException {
		// Walks the direct children of the content, skipping any child whose uid is null. Each uid
		// that no longer resolves is logged.
		if (content.children != null) {
			for (FieldLinkRecord field : content.children) {
				if (field.uid != null && findMetadata(conn, session, field.uid, false) == null) {
					logger.error("diagnostics failed with following issues : {}\n\t{} not found", ownerEntity.name, field.uid);
				}
			}
		}
	}

	/**
	 * Refreshes the table and column paths of a model table and logs the links that can't be resolved.
	 *  
	 * @param conn database connection
	 * @param session user session
	 * @param ownerEntity metadata object owning the model table
	 * @param tblObj model table content
	 * @throws GenericException
	 */
	private void checkModelTableLinks(Connection conn, UserSession session, MetadataObject ownerEntity, ModelTable tblObj) throws GenericException {
		// Errors are gathered here and logged together at the end, with the owner's name first.
		List<String> errorList = new ArrayList<String>();
		Set<String> completedObjList = new HashSet<String>();
		
		Map<String, String> verifiedItemMoveInfo = new HashMap<String, String>();
		List<Object> columns = new ArrayList<Object>();
		
		String newMoveSpecification = null; 
		
		// Maps an old parent folder path to the new parent folder path found for the first table
		// that moved out of it. Later tables from the same folder reuse that mapping instead of
		// resolving their own node path.
		Map<String, String> dup = new HashMap<String, String>();
		int i = 0, c = tblObj.columns.size();
		while (i < c) {
			String sourceItemId = tblObj.columns.get(i).ref;
			
			String sourceItemName = tblObj.columns.get(i).name;
			int sourceItemType = tblObj.columns.get(i).type;
			MetadataObject linkTarget = findMetadata(conn, session,  
					sourceItemId, false);
			
			String tablePath = tblObj.columns.get(i).path;
			// A stored path, when present, takes priority. A table with no path takes the current
			// node path of its target.
			if (linkTarget != null && (tablePath == null || (tablePath != null && tablePath.isEmpty()))) {
				tablePath = linkTarget.resolveNodePath(conn).path;
			}
						
			String parentPath = tablePath.substring(0, tablePath.lastIndexOf("/"));

			newMoveSpecification = null;
			
			if (linkTarget != null) {

				// Refs are overwritten with the target's current uid and name. The relation check
				// below then compares against these refreshed refs.
				completedObjList.add(linkTarget.itemUid + "#" + sourceItemType);

				// refresh to the column information on the fly
				tblObj.columns.get(i).ref = linkTarget.itemUid;
				tblObj.columns.get(i).name = linkTarget.name;
				
				// Example: table "/A/B/T1" now lives at "/C/T1". The parent path is "/A/B", the
				// new path "/C/T1" differs from the old one, so it is stored and dup maps "/A/B"
				// to "/C". A later table "/A/B/T2" whose target is named "T2" then gets "/C/T2"
				// directly.
				if (dup.containsKey(parentPath)) {
					String sourcePath = dup.get(parentPath);
					newMoveSpecification = sourcePath + "/" + linkTarget.name;
					tblObj.columns.get(i).path = newMoveSpecification;
					
				} else {
					newMoveSpecification = linkTarget.resolveNodePath(conn).path;
					// When the path has not changed, no mapping is recorded, so sibling tables
					// still resolve their own node paths.
					if (newMoveSpecification.equals(tablePath) == false) {
						tblObj.columns.get(i).path = newMoveSpecification;
						dup.put(parentPath, newMoveSpecification.substring(0, newMoveSpecification.lastIndexOf("/")));
					}	
				}

				// Each sub-column's path is rebuilt as the table path plus "/" plus its name. In
				// the example above, column "id" of T1 becomes "/C/T1/id".
				int  j = 0, jc = tblObj.columns.get(i).columns.size();
				while(j < jc) {					
					String col_name = tblObj.columns.get(i).columns.get(j).name;
					tblObj.columns.get(i).columns.get(j).path = newMoveSpecification + "/" + col_name;
					j++;
				}
				
				columns.add(tblObj.columns.get(i));
				verifiedItemMoveInfo.put(tblObj.columns.get(i).ref, newMoveSpecification);

			} else {
				// The link is broken, table not found by UID
				completedObjList.add(sourceItemId + "#" + sourceItemType);
				errorList.add(sourceItemName + " not found");
			}
			
			i++;
		}
		
		String sourceItemId, targetItemId;
		i = 0; c = tblObj.relations.size();
		while(i < c) {
			// the relations name their tables by ref
			sourceItemId = tblObj.relations.get(i).source;
			// Relations name their tables by ref, so a relation is established only when both ends
			// match a table that resolved in the loop above.
			if (verifiedItemMoveInfo.containsKey(sourceItemId) == false) {				
				errorList.add("source link not established " + sourceItemId);
			}

			targetItemId = tblObj.relations.get(i).target;
			if (verifiedItemMoveInfo.containsKey(targetItemId) == false) {				
				errorList.add("target link not established " + targetItemId);
			}
			
			i++;
		}
		
		// A header line with the owner's name is followed by one indented line per problem.
		if (errorList.isEmpty() == false) {
			logger.error("diagnostics failed with following issues : {}", ownerEntity.name);
			i = 0;
			c = errorList.size();
			while(i < c) {
				logger.error("\t{}", errorList.get(i));
				i++;
			}
		}
	}
	
	
	/**
	 * Resolves the reference paths of all analyses of a report.
	 * 
	 * @param conn database connection
	 * @param session user session
	 * @param bundle report content
	 * @throws GenericException
	 */
	private void resolveReportPaths(Connection conn, UserSession session, ReportDefinition bundle) throws GenericException {
				
		// Each analysis is resolved in list order. The analyses list must be non-null here, unlike
		// in refreshReportLinks, which checks for null.
		int i = 0, c = bundle.getAnalyses().size();
		while(i < c) {			
			this.resolveAnalysisPaths(conn, session, bundle.getAnalyses().get(i));
			i++;
		}
		
		if (bundle.getSubItems() != null) {
			for (String key : bundle.getSubItems().keySet()) {
				SubItem obj = (SubItem)bundle.getSubItems().get(key);
			}
		}
	}
	
	/**
	 * Sets the reference path of every field that names a referenced item.
	 * 
	 * @param conn
	 * @param session
	 * @param a_rpt
	 * @throws GenericException
	 */
	private void resolveAnalysisPaths(Connection conn, UserSession session,  
			AnalysisPlan a_rpt) throws GenericException {
	
		// Covers six field lists, including queryItems. The refresh pass in refreshAnalysisLinks
		// covers the first five only.
		List<List<?>> column_bundles = new ArrayList<List<?>>();							
		column_bundles.add(a_rpt.getRows());
		column_bundles.add(a_rpt.getCols());
		column_bundles.add(a_rpt.getMeasures());
		column_bundles.add(a_rpt.getDetailView());
		column_bundles.add(a_rpt.getC1());
		column_bundles.add(a_rpt.queryItems);
		
		int i = 0, c = column_bundles.size();
		while(i < c) {
			List<?> columns = column_bundles.get(i);
			if (columns != null) {
				int j = 0, jc = columns.size();
				while(j < jc) {
					// Get refered item name
					String refName = ((FieldLinkRecord)columns.get(j)).refName;					
					if (refName != null && refName.isEmpty() == false) {
						// The path is resolved from the field's refName within the session's
						// project and repositoryBase. A null or empty answer keeps the refPath the
						// field already had.
						String refPath = igcServer.resolveReferencePath(conn, this, session.getMtsCode(), session.repositoryBase, refName);
						if (refPath != null && refPath.isEmpty() == false) {
							((FieldLinkRecord)columns.get(j)).refPath = refPath; 
						}						
					}
					j++;
				}
			}
			i++;
		}
		
		// Verify sub items		
		this.checkFilter(conn, true, session, a_rpt.getFilter());
		this.checkFilter(conn, true, session, a_rpt.getHavingFilter());
	}
	
	/**
	 * Walks a filter condition tree.
	 * 
	 * @param conn
	 * @param isUpdate
	 * @param userSession
	 * @param condition
	 */
	private void checkFilter(Connection conn, boolean isUpdate, UserSession userSession, FilterCondition condition) {
		// Walks the tree depth-first through group nodes only. Leaf condition nodes are visited
		// but nothing is done to them.
		if (condition == null) {
			return;
		} else {
			if (condition.nodeType == FilterCondition.TYPE_GROUP) {
				
				List<?> items = condition.getChildren();
				if (items != null) {
					int i = 0, c = items.size();
					while(i < c) {
						this.checkFilter(conn, isUpdate, userSession, (FilterCondition) items.get(i));
						i++;
					}
				}
				
			} else if (condition.nodeType == FilterCondition.TYPE_CONDITION) {
				
			}
		}
	}
	
	/**
	 * Validates the selected chart data and refreshes the references of all analyses of a report.
	 * 
	 * @param conn
	 * @param userSession
	 * @param bundle
	 * @throws GenericException 
	 */
	private void refreshReportLinks(Connection conn, UserSession userSession, ReportDefinition bundle) throws GenericException {
		
		// Holds the refUid of every chart data entry and is used to check that the selected chart
		// still exists.
		Set<String> verifiedChartData = new HashSet<String>();
		
		List<?> addtional_data = bundle.getChartData();
		if (addtional_data != null) {
			for (int x = 0; x < addtional_data.size(); x++) {
				verifiedChartData.add(((FieldLinkRecord)addtional_data.get(x)).refUid);
			}
		}
		
		// Example: chart data refs "a" and "b" with selectedChart "z" give selectedChart "a". With
		// no chart data the selection becomes null. An empty or null selection is left as it is.
		if (bundle.selectedChart != null && bundle.selectedChart.isEmpty() == false) {
			if (verifiedChartData.contains(bundle.selectedChart) == false) {
				bundle.selectedChart = null;
				if (bundle.getChartData() != null && bundle.getChartData().isEmpty() == false) {
					bundle.selectedChart = bundle.getChartData().get(0).refUid;
				}
			}
		}		
		
		if(bundle.getAnalyses() != null ){
			int i = 0, c = bundle.getAnalyses().size();
			while(i < c) {			
				this.refreshAnalysisLinks(conn, userSession, bundle.getAnalyses().get(i));
				i++;
			}
		}
	}
	
	/**
	 * Refreshes name, path and type of every field referencing an item by uid.
	 * 
	 * @param conn
	 * @param userSession
	 * @param a_rpt
	 * @throws GenericException 
	 */
	private void refreshAnalysisLinks(Connection conn, UserSession userSession,  
			AnalysisPlan a_rpt) throws GenericException {
	
		MetadataObject item = null;
		
		List<List<?>> column_bundles = new ArrayList<List<?>>();							
		column_bundles.add(a_rpt.getRows());
		column_bundles.add(a_rpt.getCols());
		column_bundles.add(a_rpt.getMeasures());
		column_bundles.add(a_rpt.getDetailView());
		column_bundles.add(a_rpt.getC1());
		
		int i = 0, c = column_bundles.size();
		while(i < c) {
			List<?> columns = column_bundles.get(i);
			if (columns != null) {
				int j = 0, jc = columns.size();
				while(j < jc) {
					// Get refered table or item group uid
					String itemUid = ((FieldLinkRecord)columns.get(j)).refUid;					
					if (itemUid != null && itemUid.isEmpty() == false) {
						item = findMetadata(conn, userSession, itemUid, false);
						if (item != null) {
							((FieldLinkRecord)columns.get(j)).refName = item.name;
							((FieldLinkRecord)columns.get(j)).refFullPath = item.resolveNodePath(conn).path;
							((FieldLinkRecord)columns.get(j)).refType = MetadataObject.getTypeName(item.metaType);
						}
					}
					j++;
				}
			}
			i++;
		}
		
		// Verify sub items		
		this.checkFilter(conn, false, userSession, a_rpt.getFilter());
		this.checkFilter(conn, false, userSession, a_rpt.getHavingFilter());
	}
		
	/**
	 * Loads the exported rows stored for the user into the data sources of the bundle.
	 * 
	 * @param session
	 * @param dataModelObject
	 * @param auditItmContent
	 * @throws GenericException
	 */		
	private void loadExportContent(UserSession session, MetadataObject dataModelObject, 
			ExportBundle auditItmContent) throws GenericException {
		
		ReportContext documentContext = null;
		
		// Each context of the bundle is handled on its own, and a missing or unreadable file for
		// one context does not stop the others.
		int i = 0, l = auditItmContent.contexts.size();
		while(i < l) {
			String k = auditItmContent.contexts.get(i).contextId;		
			
			documentContext = this.getReportContext(k, 0);
			if (documentContext.content != null) {				
				DataSource2 ds = documentContext.dataSource;
				// Only the first entry of the data source is checked and filled.
				if (((DataSourceEntry)ds.getEntries().get(0)).getExportFile() != null) {
					// Example: internalId "u1" and context "c9" give the file name temp folder +
					// "t_u1_c9".
					String fn = server.paths.getTempFolder() + "t_" + session.internalId + "_" + k;
					File f = new File(fn);
					if (f.exists() && f.canRead()) {

						try(FileInputStream in = new FileInputStream(f); 
							InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
							BufferedReader buff = new BufferedReader(reader)) {
	
							String line = null;
							List<Object> content= new ArrayList<Object>();						
							// Each line becomes one row through DataLoader.parseLine. The list
							// replaces the entry's rows only after the whole file has been read,
							// so a failure while reading leaves the old rows in place.
							while ((line = buff.readLine()) != null) {
								content.add(DataLoader.parseLine(line));
							}
								
							((DataSourceEntry)ds.getEntries().get(0)).setRows(content);
								
						} catch (Exception ex) {
							
							logger.error("error on update export content", ex);
						}
					}
				}
			}			
			i++;
		}
	}
	
	/**
	 * Exports groups, roles and users of the active project to a backup file.
	 * 
	 * @param conn
	 * @param session
	 * @return
	 * @throws GenericException
	 */
	private ActionResult exportSecurity(Connection conn, UserSession session) throws GenericException {
		
		String timeStamp = CommonUtil.formatNow("yyyyMMddHHmmss"); 
	    
	    // Without a duty on the session the export fails with AMPERR_250 before any query runs.
	    if(session.hasDuty() == false){
			throw new GenericException("AMPERR_250");
		}

	    ActionResult result = null;
	    result = new ActionResult(); 
	    
	    String luid = CommonUtil.newUid();
	    String sql = null;
	    String mid = null;

		List<Object> users = new ArrayList<Object>();
		
		// Each category is written only when its option is exactly "T". Groups, roles and users
		// are appended to the same output list in that order.
		boolean bUsers =  this.requestContext.options.containsKey("opt_sec_users") == true && this.requestContext.options.get("opt_sec_users").equals("T") == true;
		boolean bDepts = this.requestContext.options.containsKey("opt_sec_depts") == true && this.requestContext.options.get("opt_sec_depts").equals("T") == true;
		boolean bRoles = this.requestContext.options.containsKey("opt_sec_roles") == true && this.requestContext.options.get("opt_sec_roles").equals("T") == true;
			
		// Query groups
		sql = "SELECT gid, dname, active, mdate, pid, node, mid, description, dtype, privilege, lacc, cacc, dept_id, ssomod, ssodsr FROM igcdepts";
		sql += " WHERE mts=?";
		sql += " ORDER BY mdate";
		 
		// Groups are kept by gid even when the groups option is off, because user paths and group
		// paths are built from them.
		Map<String, GroupDetail> groups = new HashMap<String, GroupDetail>();
		try(PreparedStatement pstmt = conn.prepareStatement(sql)) {
			
			pstmt.setString(1, userSession.getMtsCode());
			
			try (ResultSet rs = pstmt.executeQuery()) {
				// Loop through the result set
				GroupDetail g = null;
				while (rs.next()) {
					g = new GroupDetail();
					
					g.gid = rs.getString("gid");
					g.name = rs.getString("dname");
					g.active = rs.getInt("active");
					g.mdate = rs.getLong("mdate");
					g.path = rs.getString("node");
					g.modifierId = rs.getString("mid");
					g.parentUid = rs.getString("pid");
					g.description = rs.getString("description");
					g.deptType = rs.getString("dtype");
					g.privilege = rs.getString("privilege");
					g.listAccess = rs.getInt("lacc");
					g.createAccess = rs.getInt("cacc");
					g.deptId = rs.getString("dept_id");
					g.deptId = g.deptId == null ? "" : g.deptId;
					g.ssoMod = rs.getString("ssomod");
					g.ssoDescriptor = rs.getString("ssodsr");
					g.typeCode = 99;
					
					if (bDepts == true) {
						users.add(g);
					}
					
					groups.put(g.gid, g);
				}
				rs.close();
			} catch (final SQLException e) { 
				throw e;
			}
		}  catch (final SQLException e) {
			throw new GenericException(e);
		}
		
		String auxGroupName;

		// Build up dept paths from the node hierarchy
		for (String key : groups.keySet()) {
			GroupDetail g = groups.get(key);
			// Example: groups "g1" named Sales and "g2" named EMEA, with node "NODE@G1@G2". The
			// segments are lower-cased before lookup, so the path becomes "/UserGroup/Sales/EMEA".
			// A segment with no matching group aborts the whole export, and nodes not starting
			// with "NODE" keep their raw value.
			String[] deptHierarchy = g.path.split("@");

			if (deptHierarchy.length > 0 && deptHierarchy[0].equals("NODE") == true) {
				auxGroupName = "/UserGroup";

				int i = 1;
				while (i < deptHierarchy.length) {
					if (groups.containsKey(deptHierarchy[i].toLowerCase()) == false) {
						throw new GenericException(deptHierarchy[i] + " group information not found!");
					}

					auxGroupName += "/" + groups.get(deptHierarchy[i].toLowerCase()).name;
					i++;
				}

				g.path = auxGroupName;
			}
		}

		String dutiesScript = "";
		dutiesScript += "SELECT ";
		dutiesScript += "igcduty.sid AS sid, igcduty.dname AS dname, igcduty.pstatus AS pstatus, igcduty.dutytype AS dutytype, igcduty.ssomod AS dutyssomod, igcduty.description ";
		// Predefined duties of type 'A' are read for every project. They are kept for linking
		// users but never written as roles.
		dutiesScript += " FROM igcduty WHERE (igcduty.mts=? OR igcduty.dutytype='A')";

		dutiesScript += " ORDER BY igcduty.dutytype, igcduty.dname ASC";

		List<DutyRecord> duties = new ArrayList<DutyRecord>();
		Map<String, DutyRecord> colDuties = new HashMap<String, DutyRecord>();
		
		try (PreparedStatement pstmt = conn.prepareStatement(dutiesScript)) {

			pstmt.setString(1, userSession.getMtsCode());

			try (ResultSet rs = pstmt.executeQuery()) {
				String dt = null;
				DutyRecord duty = null;
				String dutyName = "";

				// Loop through the result set
				while (rs.next()) {
					dt = rs.getString("dutytype");
					dutyName = "";
					if (dt.equals("A")) {
						dutyName = "PreDefined";
					} else if (dt.equals("G")) {
						dutyName = "Group";
					} else if (dt.equals("C")) {
						dutyName = "Custom";
					} else if (dt.equals("U")) {
						dutyName = "User";
					}

					duty = new DutyRecord();
					duty.sid = rs.getString("sid");
					duty.name = rs.getString("dname");
					duty.dutyType = dt;
					duty.status = rs.getString("pstatus");
					duty.typeLabel = dutyName;
					duty.typeCode = 103;
					duty.ssoMod = rs.getString("dutyssomod");
					duty.path = "/Auth/" + duty.name;
					
					if (dt.equals("A") == false && bRoles == true) {
						users.add(duty);
					}					
					
					colDuties.put(duty.sid, duty);
					duties.add(duty);
				}
				rs.close();
			} catch (final SQLException e) {
				throw e;
			}
		} catch (final SQLException e) {
			throw new GenericException(e);
		}
		
		// Privileges are loaded for every duty read, whether or not roles are being written.
		AuthorizationAdminService.loadDutyPrivileges(conn, duties);

		// Load user data
		sql = "SELECT mts AS mts, iuid AS iuid, gid AS gid, userid AS userid, uname AS username, upasswd AS upasswd, pid AS pid, node AS node, dfrm AS dfrm, dtz, a1, ssomod, ssodsr, email AS email, active AS active, mdate AS mdate, ssomod AS u_ssomod, description AS description ";
		sql += " FROM igcusers ";
		sql += " WHERE mts=?";

		sql += " ORDER BY userid";

		Map<String, SyncUser> colUser = new HashMap<String, SyncUser>();
		SyncUser itmStreams = null;
		try(PreparedStatement pstmt = conn.prepareStatement(sql)) {
			
			pstmt.setString(1, session.getMtsCode());
			
			try (ResultSet rs = pstmt.executeQuery()) {
				// Loop through the result set
				
				while (rs.next()) {
					itmStreams = new SyncUser();

					itmStreams.iuid = rs.getString("iuid");
					itmStreams.groupId = rs.getString("gid");
					itmStreams.pid = rs.getString("pid");
					itmStreams.userId = rs.getString("userid");
					itmStreams.name = rs.getString("username");
					itmStreams.password = rs.getString("upasswd");
					itmStreams.mdate = rs.getLong("mdate");
					itmStreams.path = rs.getString("node");						
					itmStreams.email = rs.getString("email");
					itmStreams.active = rs.getInt("active");
					itmStreams.ssoMod = rs.getString("u_ssomod");
					itmStreams.typeCode = 98;
					itmStreams.dateFormat = rs.getString("dfrm");
					itmStreams.timeZoneId = rs.getString("dtz");
					itmStreams.templateName = rs.getString("a1");
					itmStreams.ssoMod = rs.getString("ssomod");
					itmStreams.ssoDescriptor = rs.getString("ssodsr");
					itmStreams.description = rs.getString("description");
					// The stored node is replaced by "/User/" + userId. Users are keyed by iuid
					// for the duty links below.
					itmStreams.path = "/User/" + itmStreams.userId;
					itmStreams.duties = new ArrayList<>();
					
					colUser.put(itmStreams.iuid, itmStreams);
					
					if (bUsers == true) {
						users.add(itmStreams);
					}
				}	    								
				rs.close();
			} catch (final SQLException e) { 
				throw e;
			}
		}  catch (final SQLException e) {
			throw new GenericException(e);
		}
				
		sql = "SELECT mts, iuid, sid FROM igcuserduty WHERE mts=?";
		try(PreparedStatement pstmt = conn.prepareStatement(sql)) {
			
			pstmt.setString(1, session.getMtsCode());
			
			try (ResultSet rs = pstmt.executeQuery()) {
				// Loop through the result set
				String iuid = null;
				String sid = null;
				while (rs.next()) {
					iuid =rs.getString("iuid");
					sid = rs.getString("sid");
					
					// A link is kept only when both its user and its duty were read above. The
					// users already placed in the output list are the same objects, so duties
					// added here still appear in the file, which is written afterwards.
					if (colUser.containsKey(iuid) && colDuties.containsKey(sid)) {
						((List) colUser.get(iuid).duties).add(colDuties.get(sid));
					}
				}	    								
				rs.close();
			} catch (final SQLException e) { 
				throw e;
			}
		}  catch (final SQLException e) {
			throw new GenericException(e);
		}

		// The file is stored under the export folder with the bare luid as its name. The readable
		// name "security_<timestamp>.bku" is kept only in the igclexp row.
		File fd = new File(server.paths.getExportFolder() + luid);
		
		String fileName = "security_" + timeStamp + ".bku";
		
		JsonFactory jFactory=new JsonFactory();
		JsonGenerator jGenerator = null;
		try(FileOutputStream fos = new FileOutputStream(fd);
			OutputStream out = fos;
				JsonGenerator generator = jFactory.createGenerator(out, JsonEncoding.UTF8)) {
			
			jGenerator = generator;
			jGenerator.useDefaultPrettyPrinter();					
			
			jGenerator.writeStartObject();
			jGenerator.writeFieldName("export_security");
			
			jGenerator.writeStartArray();
			int i = 0, c = users.size();
			while(i < c) {
				// Each record is serialized with the shared object mapper into the open
				// "export_security" array.
				igcServer.objectMapper.writeValue(jGenerator, users.get(i));
				i++;
			}							
			
			jGenerator.writeEndArray();
			jGenerator.writeEndObject();
			
		} catch(Exception e) {
			throw new GenericException(e);
		} 

		// Records the export for the current user with status 0 and extension "dmp". The luid ties
		// this row to the file on disk. In this method mid is null.
		String sql_ = "INSERT INTO igclexp (iuid, mid, mdate, luid, lname, pstatus, fext) VALUES (";
		sql_ += "?, ?,";
		sql_ += "?,";
		sql_ += "?,";
		sql_ += "?,";
		sql_ += "?, ?)";
		
		try(PreparedStatement itemstmt = conn.prepareStatement(sql_)) {
			
			itemstmt.setString(1, session.internalId);
			itemstmt.setString(2, mid);
			itemstmt.setLong(3, CommonUtil.currentTime());
			itemstmt.setString(4, luid);
			itemstmt.setString(5, fileName);
			itemstmt.setInt(6, 0);
			itemstmt.setString(7, "dmp");
			itemstmt.executeUpdate();
		} catch(SQLException err) {
			throw new GenericException(err);
		}
	    
		// Tells the release in execute's finally block which mode to use after a file export.
		releaseMode = 2;
		
		// The client receives only the luid and the readable file name, never a path.
		Map<String, String> fileInfo = new HashMap<String, String>();
		fileInfo.put("luid", luid);
		fileInfo.put("filename", fileName);
		
		result.data = fileInfo;
		
		return result;
	}
	
	/**
	 * Exports the feature items of the active project to a backup file.
	 * 
	 * @param conn
	 * @param session
	 * @return
	 * @throws GenericException
	 */
	private ActionResult exportFeatures(Connection conn, UserSession session) throws GenericException {
		
		String timeStamp = CommonUtil.formatNow("yyyyMMddHHmmss"); 
	    
	    if(session.hasDuty() == false){
			throw new GenericException("AMPERR_250");
		}

	    ActionResult result = null;
	    result = new ActionResult(); 
	    
	    String luid = CommonUtil.newUid();
	    String mid = null;

		List<Object> users = new ArrayList<Object>();
		
		boolean bUsers =  this.requestContext.options.containsKey("opt_sec_users") == true && this.requestContext.options.get("opt_sec_users").equals("T") == true;
		boolean bDepts = this.requestContext.options.containsKey("opt_sec_depts") == true && this.requestContext.options.get("opt_sec_depts").equals("T") == true;
		boolean bRoles = this.requestContext.options.containsKey("opt_sec_roles") == true && this.requestContext.options.get("opt_sec_roles").equals("T") == true;
		
		// Reads the same duty set as exportSecurity, keyed by sid, to match features against
		// duties below.
		String dutiesScript = "";
		dutiesScript += "SELECT ";
		dutiesScript += "igcduty.sid AS sid, igcduty.dname AS dname, igcduty.pstatus AS pstatus, igcduty.dutytype AS dutytype, igcduty.ssomod AS dutyssomod, igcduty.description ";
		dutiesScript += " FROM igcduty WHERE (igcduty.mts=? OR igcduty.dutytype='A')";

		dutiesScript += " ORDER BY igcduty.dutytype, igcduty.dname ASC";

		List<DutyRecord> duties = new ArrayList<DutyRecord>();
		Map<String, DutyRecord> colDuties = new HashMap<String, DutyRecord>();
		
		try (PreparedStatement pstmt = conn.prepareStatement(dutiesScript)) {

			pstmt.setString(1, userSession.getMtsCode());

			try (ResultSet rs = pstmt.executeQuery()) {
				String dt = null;
				DutyRecord duty = null;
				String dutyName = "";

				// Loop through the result set
				while (rs.next()) {
					dt = rs.getString("dutytype");
					dutyName = "";
					if (dt.equals("A")) {
						dutyName = "PreDefined";
					} else if (dt.equals("G")) {
						dutyName = "Group";
					} else if (dt.equals("C")) {
						dutyName = "Custom";
					} else if (dt.equals("U")) {
						dutyName = "User";
					}

					duty = new DutyRecord();
					duty.sid = rs.getString("sid");
					duty.name = rs.getString("dname");
					duty.dutyType = dt;
					duty.status = rs.getString("pstatus");
					duty.typeLabel = dutyName;
					duty.typeCode = 103;
					duty.ssoMod = rs.getString("dutyssomod");
					duty.path = "/Auth/" + duty.name;
					
					if (dt.equals("A") == false && bRoles == true) {
						users.add(duty);
					}					
					
					colDuties.put(duty.sid, duty);
					duties.add(duty);
				}
				rs.close();
			} catch (final SQLException e) {
				throw e;
			}
		} catch (final SQLException e) {
			throw new GenericException(e);
		}
		
		AuthorizationAdminService.loadDutyPrivileges(conn, duties);

		File fd = new File(server.paths.getExportFolder() + luid);
		
		String fileName = "features_" + timeStamp + ".bku";
		
		JsonFactory jFactory=new JsonFactory();
		JsonGenerator jGenerator = null;

		try(FileOutputStream fos = new FileOutputStream(fd);
			OutputStream out = fos;
			JsonGenerator generator = jFactory.createGenerator(out, JsonEncoding.UTF8)) {
				
			jGenerator = generator;
			jGenerator.useDefaultPrettyPrinter();					

			MetadataObject mdo = null;
						
			jGenerator.writeStartObject();
			
			jGenerator.writeFieldName("export_features");
			jGenerator.writeStartArray();

			// The "features" item of type 1 is written first, followed by matching descendants up
			// to seven levels below it. When no such item exists, an empty array is still written
			// and recorded.
			mdo = findContent(conn, userSession.getMtsCode(), "features", 1);
			Set<String> verifiedData = new HashSet<String>();
			
			if (mdo != null) {
				this.exportItem(conn, jGenerator, mdo, false, 
					false, false, null);
				
				List<?> items = listDescendants(conn, userSession, mdo, true, 7);								
				int i = 0, c = items.size();
				while (i < c) {							
					MetadataObject item = (MetadataObject) items.get(i);
					String itemUid = item.itemUid;
					String itemName = item.name;
					// Only features whose name matches a role are exported, together with that role
					if (verifiedData.contains(itemUid) == false && colDuties.containsKey(itemName)) {
						DutyRecord dr = colDuties.get(itemName);
						this.exportItem(conn, jGenerator, item, false, 
								false, false, dr);
					}	
					
					i++;
				}
			}

			jGenerator.writeEndArray();
			jGenerator.writeEndObject();
			
		} catch(Exception ex) {
			throw new GenericException(ex);
		}
		
		String sql_ = "INSERT INTO igclexp (iuid, mid, mdate, luid, lname, pstatus, fext) VALUES (";
		sql_ += "?, ?,";
		sql_ += "?,";
		sql_ += "?,";
		sql_ += "?,";
		sql_ += "?, ?)";
		
		try(PreparedStatement itemstmt = conn.prepareStatement(sql_)) {
			
			itemstmt.setString(1, session.internalId);
			itemstmt.setString(2, mid);
			itemstmt.setLong(3, CommonUtil.currentTime());
			itemstmt.setString(4, luid);
			itemstmt.setString(5, fileName);
			itemstmt.setInt(6, 0);
			itemstmt.setString(7, "dmp");
			itemstmt.executeUpdate();
		} catch(SQLException err) {
			throw new GenericException(err);
		}

		releaseMode = 2;
		
		Map<String, String> fileInfo = new HashMap<String, String>();
		fileInfo.put("luid", luid);
		fileInfo.put("filename", fileName);
		
		result.data = fileInfo;
		
		return result;
	}
	
	/**
	 * Exports the given items with their dependencies and relations to a backup file.
	 * 
	 * @param conn
	 * @param items
	 * @param userSession
	 * @return
	 * @throws GenericException
	 */
	private ActionResult exportMeta(Connection conn, List<String> items, UserSession userSession) throws GenericException {

		String timeStamp = CommonUtil.formatNow("yyyyMMddHHmmss");

		// export dialog level checkboxes
		boolean includeDependants = this.requestContext.options.containsKey("opt_dependants") == true && this.requestContext.options.get("opt_dependants").equals("T") == true;
		boolean includeSecurity = this.requestContext.options.containsKey("opt_security") == true && this.requestContext.options.get("opt_security").equals("T") == true;
		boolean includeOwner = this.requestContext.options.containsKey("opt_owner_info") == true && this.requestContext.options.get("opt_owner_info").equals("T") == true;

		MetadataObject rootObj = null;
		
		ActionResult result = null;
		result = new ActionResult();

		String luid = CommonUtil.newUid();
		
		File fd = new File(server.paths.getExportFolder() + luid);
		Set<String> collectedCoveredObjs = new HashSet<String>();
		
		// The first uid names the file and becomes mid in the igclexp row. When it is not found,
		// error 320 is returned before the file is opened.
		rootObj = findMetadata(conn, userSession, items.get(0), false);
		if (rootObj == null) {
			// 320, Item not found or you don't have permission to access the item.
			return errorResult(320, null, null);
		}
		String mid = rootObj.itemUid;		
		
		// Example: root named "Sales" gives "Sales_<yyyyMMddHHmmss>.bku".
		String fileName = rootObj.name + "_" + timeStamp + ".bku";		
		
		JsonFactory jFactory = new JsonFactory();
		JsonGenerator jGenerator = null;
		try (FileOutputStream fos = new FileOutputStream(fd);
				OutputStream out = fos;
				JsonGenerator generator = jFactory.createGenerator(out, JsonEncoding.UTF8)) {
				
			jGenerator = generator;			
			jGenerator.useDefaultPrettyPrinter();					
						
			jGenerator.writeStartObject();
			
			jGenerator.writeFieldName("export_meta");
			jGenerator.writeStartArray();
										
			// Iterate each item and add its dependencies before the item itself 
			int i = 0, c = items.size();
			while (i < c) {
				
				String itemUid = items.get(i);

				// Each item's ancestor folders are written before the item, then its related
				// items. An item already covered as a folder or relation of an earlier item is
				// skipped, along with its own relation pass.
				if (collectedCoveredObjs.contains(itemUid) == false) {
					
					MetadataObject itemObj = findMetadata(conn, userSession, itemUid, false);
										
					if (itemObj == null) {
						// 320, Item not found or you don't have permission to access the item.
						result = errorResult(320, null, null);	
						break;
					}
					
					List<?> dependencies = listDependencies(conn, userSession, itemObj);
						
					int j = 0, jc = dependencies.size();
					while(j < jc) {
						// Example: items A and B in folder F. Exporting A writes F, then A, then
						// A's relations. For B only B and its relations are written, because F is
						// already in the covered set.
						if (collectedCoveredObjs.contains(((MetadataObject) dependencies.get(j)).itemUid) == false ) {
							this.exportItem(conn, jGenerator, (MetadataObject) dependencies.get(j), includeDependants, 
									includeSecurity, includeOwner, null);
							
							collectedCoveredObjs.add(((MetadataObject) dependencies.get(j)).itemUid);
						}
						j++;
					}
						
					// Collect main object itself
					if (collectedCoveredObjs.contains(itemUid) == false) {
						this.exportItem(conn, jGenerator, itemObj, includeDependants, 
								includeSecurity, includeOwner, null) ;
						collectedCoveredObjs.add(itemUid);
					}
						
					this.exportRelations(conn, jGenerator, itemObj, collectedCoveredObjs, 
						includeDependants, includeSecurity, includeOwner);						
				}
				i++;
			}
			
			jGenerator.writeEndArray();
			jGenerator.writeEndObject();
		} catch(Exception ex) {
			throw new GenericException(ex);
		}

		String sql = "INSERT INTO igclexp (iuid, mid, mdate, luid, lname, pstatus, fext) VALUES (";
		sql += "?, ?,";
		sql += "?,";
		sql += "?,";
		sql += "?,";
		sql += "?, ?)";
		
		try(PreparedStatement itemstmt = conn.prepareStatement(sql)) {
			
			itemstmt.setString(1, userSession.internalId);
			itemstmt.setString(2, mid);
			itemstmt.setLong(3, CommonUtil.currentTime());
			itemstmt.setString(4, luid);
			itemstmt.setString(5, fileName);
			itemstmt.setInt(6, 0);
			itemstmt.setString(7, "dmp");
			itemstmt.executeUpdate();
		} catch(SQLException err) {
			throw new GenericException(err);
		}

		releaseMode = 2;
		
		Map<String, String> fileInfo = new HashMap<String, String>();
		fileInfo.put("luid", luid);
		fileInfo.put("filename", fileName);
		
		result.data = fileInfo;
				
		return result;
	}
	
	/**
	 * Recursively exports the related items of an item that are not exported yet.
	 *  
	 * @param conn
	 * @param jGenerator
	 * @param mdo
	 * @param collectedCoveredObjs
	 * @param includeDependants
	 * @param includeSecurity
	 * @param includeOwner
	 * @throws GenericException 
	 */
	private void exportRelations(Connection conn, JsonGenerator jGenerator, MetadataObject mdo, Set<String> collectedCoveredObjs,
			boolean includeDependants, boolean includeSecurity, boolean includeOwner) throws GenericException {
		// Relations are the item's children, listed with content populated.
		List<?> relations = listChildren(conn,
				userSession, mdo, true);
		
		MetadataObject mm;
		
		// A type 3 item whose attrb1 holds a uid gets that item written before its children. The
		// item named there is written but its own relations are not followed.
		if (mdo.metaType == 3) {
			String bag = mdo.attributes.get("attrb1");
			if (bag != null && bag.isEmpty() == false && collectedCoveredObjs.contains(bag) == false) {
				mm = findMetadata(conn, userSession, bag, false);
				if (mm != null) {
					this.exportItem(conn, jGenerator, mm, includeDependants, 
							includeSecurity, includeOwner, null);
					collectedCoveredObjs.add(mm.itemUid);
				}
			}
		}
		
		if (relations != null && relations.isEmpty() == false) {
			int k = 0, kc = relations.size();
			while(k < kc) {
				// Children are written depth-first. Adding each uid to the covered set before
				// recursing stops a cycle from being written twice.
				if (collectedCoveredObjs.contains(((MetadataObject) relations.get(k)).itemUid) == false) {
					this.exportItem(conn, jGenerator, (MetadataObject) relations.get(k), includeDependants, 
							includeSecurity, includeOwner, null);
					
					collectedCoveredObjs.add(((MetadataObject) relations.get(k)).itemUid);
					this.exportRelations(conn, jGenerator, (MetadataObject) relations.get(k), collectedCoveredObjs,  includeDependants, includeSecurity, includeOwner);
				}	
				k++;
			}
		}
	}
	
	/**
	 * Writes the content of an item, optionally with its role authorities, to the generator.
	 * 
	 * @param conn
	 * @param jacksonGenerator
	 * @param mdo
	 * @param includeDependents
	 * @param includeSecurity
	 * @param includeOwner
	 * @param roleInfo
	 * @throws GenericException
	 */
	private void exportItem(Connection conn, JsonGenerator jacksonGenerator, MetadataObject mdo, boolean includeDependents, 
			boolean includeSecurity, boolean includeOwner, DutyRecord roleInfo) throws GenericException {

		ConnectionSettings beanObject = null;
		// Content is always loaded at detail level 3 with the handler's own userSession.
		beanObject = loadObject(conn, userSession, mdo, 3);

		mdo.fillContent(conn, userSession, this, beanObject);
		
		// Only type 108 content receives roleInfo, which is null except in the features export.
		if (mdo.metaType == 108) {
			((PermissionSet)beanObject).setRole(roleInfo);
		}
	
		// Content of type 38 has maskSecrets applied before it is serialized.
		if (beanObject.type == 38) {
			((ConfigSource)beanObject).maskSecrets();
		}

		// Attaches one ItemSummary per active duty (pstatus 1) that has an object authorization
		// row for this item in the current project. DISTINCT collapses repeated rows. Missing
		// rights columns are reported as 'F'.
		if (includeSecurity == true) {
			beanObject.permissions = new ArrayList<>();
			
    	    String sql_select = "igcduty.sid AS sid, igcduty.dname AS dname, igcduty.pstatus AS pstatus, igcduty.dutytype AS dutytype";
						
    	    //read Rights
		    sql_select += ", CASE WHEN igcobjectauth.writable IS NULL THEN 'F' ELSE 'T' END AS readable, CASE WHEN igcobjectauth.writable IS NULL THEN 'F' ELSE igcobjectauth.writable END AS writable, ";
	
    		//write Rights
    		sql_select += " CASE WHEN igcobjectauth.c_manage IS NULL THEN 'F' ELSE igcobjectauth.c_manage END AS c_manage ";

		    String sql = " SELECT DISTINCT " + sql_select + " FROM igcduty ";
		    
		    //verify object auth is exists
			sql += " INNER JOIN igcobjectauth ON igcobjectauth.sid=igcduty.sid ";
			sql += " AND igcobjectauth.iuid=? ";
			sql += " AND igcobjectauth.mts=?";
			
			sql += " WHERE igcduty.pstatus=?";	

			List<Object> params = new ArrayList<Object>();
			params.add(mdo.itemUid);
			params.add(userSession.getMtsCode());
			params.add(Integer.valueOf(1));

			try(PreparedStatement pstmt = conn.prepareStatement(sql)) {		
				
				SqlUtil.bindParams(pstmt, params, 0);
	
				try (ResultSet rs = pstmt.executeQuery()) {
	
					while (rs.next()) {
						ItemSummary descriptors = new ItemSummary(rs, true);
						beanObject.permissions.add(descriptors);
					}
						
					rs.close();
				} catch (Exception ex) { throw ex; }
			}  catch (final SQLException e) {			
				throw new GenericException(e);
			}
		} 
			
		try {
			// Serializes into whatever structure the caller has open, which here is always the
			// export array.
			igcServer.objectMapper.writeValue(jacksonGenerator, beanObject);
		} catch (Exception e) {
			throw new GenericException(e);
		} 
	}
	
	/**
	 * Lists the top level items the user can access, followed by the subscribed items.
	 * 
	 * @param conn
	 * @param session
	 * @param refPath
	 * @param retrieveBag
	 * @return
	 * @throws GenericException
	 */
	protected List<MetadataObject> listChildren(Connection conn, UserSession session, String refPath, boolean retrieveBag) throws GenericException {
		
		List<MetadataObject> resultList = new ArrayList<MetadataObject>();
		
		try {
			
			String sql_query = "";
			
			// Top-level items are those with no parent or whose parent is themselves.
			String whereScriptSeg = " AND (igcms.pid IS NULL OR igcms.pid=igcms.iuid) ";
			List<Object> sql_params = new ArrayList<Object>();
			
			// Users with a duty or the listed duty id see every active top-level item of the
			// project with full rights 'T'. Other users see only items authorized for one of their
			// duties.
			if(session.hasDuty() == true || session.hasDutyId("0125a1a8-01d413a0") == true){
				sql_query = "SELECT igcms.pid AS pid, igcms.iuid AS iuid, igcms.mctype AS mctype,  igcms.cname,  igcms.mdate AS mdate, "; 
				sql_query += "'T' AS writable, 'T' AS c_manage, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.objinfo, igcms.pstatus, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq ";
				sql_query += " FROM igcms ";
				
				sql_query += " WHERE pstatus=? AND igcms.mts=? ";
				
				sql_params.add(Integer.valueOf(1));
				
				sql_query += whereScriptSeg;
				
				sql_params.add(userSession.getMtsCode());
			} else {
				sql_query = "SELECT igcms.pid AS pid, igcms.iuid AS iuid, igcms.mctype AS mctype,  igcms.cname,  igcms.mdate AS mdate, "; 
				// The GROUP BY merges one row per authorizing duty. Example: one duty with
				// writable 'T' and another with 'F' give SUM 1, so writable is 'T'.
				sql_query += " CASE WHEN SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END)>0 THEN 'T' ELSE 'F' END AS writable, ";
				sql_query += " CASE WHEN SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END)>0 THEN 'T' ELSE 'F' END AS c_manage, ";
				sql_query += " igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise AS mrevise, igcms.objinfo AS objinfo, igcms.pstatus AS pstatus, ";
				sql_query += " igcms.attrb1 AS attrb1, igcms.attrb2 AS attrb2, igcms.attrb3 AS attrb3, igcms.attrb4 AS attrb4, igcms.attrb5 AS attrb5, igcms.is_sub AS is_sub, igcms.sortseq AS sortseq ";
				sql_query += " FROM igcms ";
				sql_query += " INNER JOIN igcobjectauth ON igcms.iuid=igcobjectauth.iuid ";
				sql_query += " INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid ";
				
				sql_query += " WHERE igcms.pstatus=? AND igcms.mts=? ";

				sql_params.add(Integer.valueOf(1));
				sql_params.add(userSession.getMtsCode());

				sql_query += " AND igcuserduty.iuid=?";
				sql_params.add(session.userId);
							
				sql_query += whereScriptSeg;
				
				sql_query += " GROUP BY igcms.pid, igcms.iuid, igcms.mctype, igcms.cname, igcms.mdate, igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.objinfo, igcms.pstatus, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq ";						
			}
			
			try(PreparedStatement retrieveMetaInfoStmt = conn.prepareStatement(sql_query)) {		
				
				SqlUtil.bindParams(retrieveMetaInfoStmt, sql_params, 0);

				try (ResultSet retrieveMetaInfoRs = retrieveMetaInfoStmt.executeQuery()) {
					
					while (retrieveMetaInfoRs.next()) {
						MetadataObject nounCopy = new MetadataObject(conn, this, session, userSession.getMtsCode(), retrieveMetaInfoRs);
						resultList.add(nounCopy);
					} // Iterate result set
						
					retrieveMetaInfoRs.close();
				} catch (Exception dataFormatException) {
					throw dataFormatException;
				}
			} catch (Exception ex) {
				throw new GenericException(ex);
			}
								
			// Only the repository items are sorted. Subscribed items are appended after them in
			// the order findSubscribedItems returns them.
			MetadataObject.sortChildren(resultList);
			
			// Append the subscribed items
			resultList.addAll(AuthorizationHandler.findSubscribedItems(conn, session, this, -1));
			
		} catch(Exception e) {
			throw new GenericException(e);
		}
			
		return resultList;
	}
		
	/**
	 * Builds the workspace root with its children, expanded as requested.
	 * 
	 * @param conn
	 * @param session
	 * @param refPath
	 * @param auth item types to expand, or null
	 * @param depth
	 * @param options
	 * @return
	 */
	protected ActionResult listWorkspaces(Connection conn, UserSession session, 
			String refPath, int[] auth, int depth, 
			Map<String, String> options) {

		ActionResult result = new ActionResult();
		try {
			
			String iux = "/";
			if (iux.isEmpty() == true) {
				iux = "/";
			}

			// The root is built in memory with uid "/", name "Workspace" and type 1. It is not
			// read from the repository.
			MetadataObject topFolderObject = new MetadataObject();	
			topFolderObject.itemUid = "/";
			topFolderObject.name = "Workspace";
			topFolderObject.projectId = "/";
			topFolderObject.metaType = 1;			

			result.data = topFolderObject;

			int objectChildrenCount = 0;
			MetadataObject childObject = null;
			List<MetadataObject> children_list = listChildren(conn, session, refPath, false);
			int i = 0, c = children_list.size();
			while(i < c) {
				childObject = children_list.get(i);
							
				// Every top-level child is added in every mode. The modes differ only in which
				// folders are expanded.
				if (auth != null) {
					// If expand tree													
					
					if (topFolderObject.children == null) {
						topFolderObject.children = new ArrayList<>();
					}
					topFolderObject.children.add(childObject);
					
					boolean expandChild = false;
					int a = 0, al = auth.length;
					while(a < al) {
						// A child is expanded only when its type is both listed in auth and equal
						// to TYPE_FOLDER. Because types are passed on, expandChildren then follows
						// matching folders at every level, and the depth of 0 has no effect.
						if (auth[a] == childObject.metaType && childObject.metaType == MetadataObject.TYPE_FOLDER) {
							expandChild = true;									
							break;
						} 
						a++;
					}
					
					if (expandChild == true) {
						this.expandChildren(conn, null, session, childObject, 
								auth, true, 
								0, null);
					}
				} else {
					if (depth > 0) {
						
						if (topFolderObject.children == null) {
							topFolderObject.children = new ArrayList<>();
						}
						topFolderObject.children.add(childObject);
						
						if (childObject.metaType == MetadataObject.TYPE_FOLDER) {
							// Without types, depth 1 expands each top-level folder's children
							// only, since expandChildren receives depth - 1 = 0.
							this.expandChildren(conn, null, session, childObject, 
									auth, 
									true, (depth-1), 
									null);
						}
						
					} else {
						if (topFolderObject.children == null) {
							topFolderObject.children = new ArrayList<>();
						}
						topFolderObject.children.add(childObject);			
					}
				}
									
				objectChildrenCount++;
				i++;
			}
			
			logger.info(">> workspaces : {}", objectChildrenCount);
		} catch(Exception ex) {
			logger.error("Error while get content {}", ex.getMessage(), ex);
			// Errors become an error 900 result instead of an exception, so execute still releases
			// the connection normally.
			result = errorResult(900, ex.getMessage(), ex);
		}
		
		return result;
	}

	/**
	 * The item with its children, its folders expanded down to depth more levels.
	 */
	protected ActionResult listChildrenResult(Connection conn, UserSession session, MetadataObject parent, int depth,
			Map<String, String> options) throws GenericException {
		ActionResult result = new ActionResult();
		// Depth 0 still fills the parent's direct children. Each further unit of depth goes one
		// folder level deeper.
		this.expandChildren(conn, null, session, parent, null, true, depth, options);
		result.data = parent;
		return result;
	}

	/**
	 * Fills the children of an item and expands its folders: those of the types given, else
	 * down to depth more levels.
	 */
	protected void expandChildren(Connection conn, String refPath, UserSession session, MetadataObject parent,
			int[] types, boolean populate, int depth, Map<String, String> options) throws GenericException {
		parent.children = listChildren(conn, session, parent, populate);
		for (MetadataObject child : parent.children) {
			// With types given, recursion ignores depth and follows every folder whose type is
			// listed. Without types, it stops at depth 0. Example: depth 2 lists children,
			// grandchildren and great-grandchildren below folders.
			if (child.metaType == MetadataObject.TYPE_FOLDER && types != null && Arrays.stream(types).anyMatch(t -> t == child.metaType)) {
				this.expandChildren(conn, refPath, session, child, types, populate, 0, options);
			} else if (child.metaType == MetadataObject.TYPE_FOLDER && types == null && depth > 0) {
				this.expandChildren(conn, refPath, session, child, null, populate, depth - 1, options);
			}
		}
	}

	/**
	 * The children of an item of the types given, with those of its subfolders when recursive.
	 */
	protected List<MetadataObject> listChildItems(Connection conn, MetadataObject parent, int[] types, boolean recursive,
			boolean populate) throws GenericException {
		List<MetadataObject> items = new ArrayList<MetadataObject>();
		for (MetadataObject child : listChildren(conn, userSession, parent, populate)) {
			// Children are matched against types one by one. When recursive, every folder is
			// descended into whether or not its own type matches, and its matches follow right
			// after it.
			if (Arrays.stream(types).anyMatch(t -> t == child.metaType)) {
				items.add(child);
			}
			if (recursive && child.metaType == MetadataObject.TYPE_FOLDER) {
				items.addAll(listChildItems(conn, child, types, true, populate));
			}
		}
		return items;
	}

	/**
	 * The items below an item, down to depth levels.
	 */
	protected List<MetadataObject> listDescendants(Connection conn, UserSession session, MetadataObject parent,
			boolean populate, int depth) throws GenericException {
		List<MetadataObject> items = new ArrayList<MetadataObject>();
		for (MetadataObject child : listChildren(conn, session, parent, populate)) {
			items.add(child);
			// Depth 1 returns only children, and depth 7 returns seven levels. Items appear in
			// pre-order, each followed by its own descendants.
			if (depth > 1) {
				items.addAll(listDescendants(conn, session, child, populate, depth - 1));
			}
		}
		return items;
	}

	/**
	 * What an item needs to stand in a repository: the folders above it, the top one first
	 * (its node, "NODE@uid1@uid2@...@uid").
	 */
	protected List<MetadataObject> listDependencies(Connection conn, UserSession session, MetadataObject item)
			throws GenericException {
		List<MetadataObject> folders = new ArrayList<MetadataObject>();
		// A null node yields no folders.
		String[] uids = item.node != null ? item.node.split("@") : new String[0];
		// Skips the leading "NODE" and the last segment, which is the item's own uid. Example:
		// "NODE@a@b@x" gives folders a and b. "NODE@x" gives none, and folders that are not found
		// are left out.
		for (int i = 1; i < uids.length - 1; i++) {
			MetadataObject folder = findMetadata(conn, session, uids[i], false);
			if (folder != null) {
				folders.add(folder);
			}
		}
		return folders;
	}
}
