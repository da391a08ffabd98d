/*
 * Merges controller entries from a schedule_config.json file placed in updates/ or
 * updates/mod_visual/ under the configured root into the ScheduleConfig record stored at
 * /SYS_Config/schedule_config. applyUpdates handles the two folders in that order, so a mod_visual
 * file is merged on top of the result of the updates/ file. Each merge loads the stored config,
 * replaces controllers with matching script names in place, appends new ones, and skips any whose
 * script name starts with "t". It then stores the config back and deletes the file. The two merge
 * methods share the same logic and differ only in the folder they read.
 */
package com.quatalor.dbpatch;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ControllerSpec;
import com.quatalor.model.ScheduleConfig;
import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extra B patch for checking and applying updates to the updates/
 * and updates/mod_visual/ folders for schedule_config.json changes.
 * Merges controller configurations from updates into the schedule config module.
 */
public class DbPatchExtraB extends PatchVersionControl {

    /** Logger instance */
    private static final Logger logger = LoggerFactory.getLogger(DbPatchExtraB.class);

    /** Folder path for updates */
    private String folder = null;

    /**
     * Constructor for DbPatchExtraB.
     *
     * @param server             the IGC server instance
     * @param updateMasterFolder the updates master folder path
     */
    public DbPatchExtraB(igcServer server, String updateMasterFolder) {
        super(server);
        // Adding a trailing slash lets later code append "updates" directly; e.g. "/opt/app"
        // becomes "/opt/app/", and the folder read is "/opt/app/updates".
        this.folder = updateMasterFolder;
        if (!this.folder.endsWith("/")) {
            this.folder += "/";
        }
    }

    /**
     * Scan updates folder and merge schedule config changes.
     *
     * @param connection the DB connection
     * @param dbType the DB type
     * @throws GenericException on error
     */
    public void applyUpdates(Connection connection, int dbType) throws GenericException {
        logger.info("checking updates folder for changes");
        // Order matters: both methods write the same stored record, so a mod_visual entry
        // overrides an updates/ entry with the same script name.
        mergeConfigFromUpdates(connection, dbType);
        mergeConfigFromModVisual(connection, dbType);
    }

    /**
     * Merge schedule_config.json from the updates/ folder
     * into /SYS_Config/schedule_config and delete the file afterwards.
     *
     * @param connection the DB connection
     * @param dbType the DB type
     * @throws GenericException on error
     */
    private void mergeConfigFromUpdates(Connection connection, int dbType) throws GenericException {
        String path = this.folder + "updates";
        File updatesFolder = new File(path);
        // If the folder is missing or unreadable, canRead is false and nothing is merged from it.
        if (updatesFolder != null && updatesFolder.canRead()) {
        	for(File f: updatesFolder.listFiles()) {
        		if(!f.isDirectory()) {
        			File fl = f;
        			// Only a readable regular file named exactly schedule_config.json triggers a
        			// merge; other files and subfolders are ignored.
        			if(fl.canRead() && fl.getName().equals("schedule_config.json")) {
        				ScheduleConfig oscf;
        		        path = "/SYS_Config/schedule_config";
        		        // The stored record is loaded and cast to ScheduleConfig. Its controllers
        		        // list is then changed in place and written back below.
        		        oscf = (ScheduleConfig) loadRecordByName(connection, path);
        		        // Maps stored script names to controllers, used only to choose between
        		        // replace and append. If the stored list repeats a name, the later entry
        		        // wins in the map.
        		        Map<String, ControllerSpec> oscfMap = new HashMap<>();
        		        int sz = oscf.controllers.size();
        		        for(int inx = 0; inx < sz; inx++) {
        		            oscfMap.put(oscf.controllers.get(inx).scriptName, oscf.controllers.get(inx));
        		        }
        		        try {
        		            // The file is parsed with the server's shared ObjectMapper. A parse
        		            // failure is wrapped in GenericException, and the file is then neither
        		            // stored nor deleted.
        		            JsonNode node = igcServer.objectMapper.readTree(fl);
        		            ScheduleConfig nscf = igcServer.objectMapper.treeToValue(node, ScheduleConfig.class);
        		            if (nscf != null && nscf.controllers != null) {
        		                sz = nscf.controllers.size();
        		                for (int inx = 0; inx < sz; inx++) {
        		                    int oids = -1;
        		                    ControllerSpec cspec = nscf.controllers.get(inx);
        		                    // controllers whose script name starts with "t" are skipped
        		                    if(!cspec.scriptName.startsWith("t")) {
        			                    if (oscfMap.containsKey(cspec.scriptName)) {
        			                        // Replace keeps the controller's position: the first
        			                        // stored entry with the same script name is removed at
        			                        // index ddx, and the new spec is inserted at that
        			                        // index. For example, stored [a, b, c] with a new b
        			                        // stays in the order [a, b', c].
        			                        int size2 = oscf.controllers.size();
        			                        for(int ddx = 0; ddx < size2; ddx++) {
        			                            if(oscf.controllers.get(ddx).scriptName.equals(cspec.scriptName)) {
        			                                // remove and insert later
        			                                oids = ddx;
        			                                oscf.controllers.remove(ddx);
        			                                break;
        			                            }
        			                        }
        			                        if(oids > -1) {
        			                            oscf.controllers.add(oids, cspec);
        			                            logger.info("{} updated successfully!", cspec.scriptName);
        			                        } else logger.error("old instance does not removed");
        			                    } else {
        			                        // New names also go into the map, so a later entry
        			                        // with the same name in this file takes the replace
        			                        // path instead of being appended twice.
        			                        oscfMap.put(cspec.scriptName, cspec);
        			                        oscf.controllers.add(cspec);
        			                        logger.info("{} added successfully!", cspec.scriptName);
        			                    }
        		                    }
        		                }
        		            }

        		            logger.info("updating schedule config module");
        		            // The config is stored even when the file held no usable controllers.
        		            // The file is then deleted so the next check does not merge it again.
        		            storeRecordByName(connection, path, oscf);

        		            f.delete();

        		        } catch (Exception ex) {
        		            throw new GenericException(ex);
        		        }
        			}
        		}
        	}
        }
    }

    /**
     * Merge schedule_config.json from updates/mod_visual/ folder.
     *
     * @param connection the DB connection
     * @param dbType the DB type
     * @throws GenericException on error
     */
    private void mergeConfigFromModVisual(Connection connection, int dbType) throws GenericException {
        // Same merge as mergeConfigFromUpdates but reading updates/mod_visual under the root. It
        // runs second, so it starts from the record the first merge may have just stored.
        String path = this.folder + "updates/mod_visual";
        File modVisualFolder = new File(path);
        if (modVisualFolder != null && modVisualFolder.canRead()) {
        	for(File f: modVisualFolder.listFiles()) {
        		if(!f.isDirectory()) {
        			File fl = f;
        			if(fl.canRead() && fl.getName().equals("schedule_config.json")) {
        				ScheduleConfig oscf;
        		        path = "/SYS_Config/schedule_config";
        		        // The record is reloaded from storage here rather than reused, so changes
        		        // written by the updates/ merge in the same check are included.
        		        oscf = (ScheduleConfig) loadRecordByName(connection, path);
        		        Map<String, ControllerSpec> oscfMap = new HashMap<>();
        		        int sz = oscf.controllers.size();
        		        for(int inx = 0; inx < sz; inx++) {
        		            oscfMap.put(oscf.controllers.get(inx).scriptName, oscf.controllers.get(inx));
        		        }
        		        try {
        		            JsonNode node = igcServer.objectMapper.readTree(fl);
        		            ScheduleConfig nscf = igcServer.objectMapper.treeToValue(node, ScheduleConfig.class);
        		            if (nscf != null && nscf.controllers != null) {
        		                sz = nscf.controllers.size();
        		                for (int inx = 0; inx < sz; inx++) {
        		                    int oids = -1;
        		                    ControllerSpec cspec = nscf.controllers.get(inx);
        		                    // controllers whose script name starts with "t" are skipped
        		                    if(!cspec.scriptName.startsWith("t")) {
        			                    if (oscfMap.containsKey(cspec.scriptName)) {
        			                        int size2 = oscf.controllers.size();
        			                        for(int ddx = 0; ddx < size2; ddx++) {
        			                            if(oscf.controllers.get(ddx).scriptName.equals(cspec.scriptName)) {
        			                                // remove and insert later
        			                                oids = ddx;
        			                                oscf.controllers.remove(ddx);
        			                                break;
        			                            }
        			                        }
        			                        if(oids > -1) {
	        			                        oscf.controllers.add(oids, cspec);
	        			                        logger.info("{} updated successfully!", cspec.scriptName);
        			                        } else logger.error("old instance does not removed");
        			                    } else {
        			                        oscfMap.put(cspec.scriptName, cspec);
        			                        // Unmatched controllers are appended at the end of the
        			                        // stored list, after all existing entries.
        			                        oscf.controllers.add(cspec);
        			                        logger.info("{} added successfully!", cspec.scriptName);
        			                    }
        		                    }
        		                }
        		            }

        		            logger.info("updating schedule config module");
        		            storeRecordByName(connection, path, oscf);

        		            // Deleting the file only after a successful store keeps a failed
        		            // merge's file in place for the next check.
        		            f.delete();

        		        } catch (Exception ex) {
        		            throw new GenericException(ex);
        		        }
        			}
        		}
        	}
        }
    }
}
