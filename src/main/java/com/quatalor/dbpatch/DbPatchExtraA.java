/*
 * Imports locale dictionary changes from .rcs files in the locales/ folder under the configured
 * root into DictionaryModel records stored under /SYS_Config/locale/. applyUpdates scans the
 * folder, sorts the files by name ignoring case, and marks as stored every file whose key matches
 * a LOCALE row in igcserver. It then applies each remaining file in that order and inserts a
 * LOCALE row for it. Dictionaries are loaded once per resource name and cached in resourceMap and
 * newResources, so several files edit the same model. Each model marked dirty is written back only
 * after all files are processed.
 */
package com.quatalor.dbpatch;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.DictionaryModel;
import com.quatalor.model.LocaleFile;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.OSUtil;
import com.quatalor.utility.CommonUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extra A patch for scanning and applying locale resource file updates
 * from the configured locales folder.
 */
public class DbPatchExtraA extends PatchVersionControl {

    /** Logger instance */
    private static final Logger logger = LoggerFactory.getLogger(DbPatchExtraA.class);

    /** Folder path containing locale resource files */
    private String localesFolder = null;

    /** List of locale files found in the folder */
    private List<LocaleFile> localeFiles = null;

    /** Map of locale files indexed by key */
    private Map<String, LocaleFile> localeFileMap = null;

    /** Map of dictionary models indexed by resource name */
    private Map<String, DictionaryModel> resourceMap = null;

    /** List of loaded dictionary resources */
    private List<DictionaryModel> newResources = null;

    /**
     * Constructor for DbPatchExtraA.
     *
     * @param server           the IGC server instance
     * @param localeMasterFolder the locales master folder path
     */
    public DbPatchExtraA(igcServer server, String localeMasterFolder) {
        super(server);
        this.localesFolder = localeMasterFolder;
        if (!this.localesFolder.endsWith("/")) {
            this.localesFolder += "/";
        }
        // Both caches start empty for each instance. resourceMap lets several locale files share
        // one DictionaryModel, and newResources keeps the models in load order for the final store
        // loop.
        resourceMap = new HashMap<>();
        newResources = new ArrayList<>();
    }

    /**
     * Scan and apply locale resource files to the database.
     *
     * @param connection the DB connection
     * @param dbType the DB type
     * @throws GenericException on error
     */
    public void applyUpdates(Connection connection, int dbType) throws GenericException {
        // done becomes false only when loadLocaleFile returns false. That stops the insert loop
        // and skips storing the dictionaries.
        boolean done = true;
        this.scanLocaleFiles();
        if (localeFiles != null && !localeFiles.isEmpty()) {
            logger.debug("update resource files");

            // Sorting fixes the order of edits, so when two files touch the same entry, the file
            // whose name sorts later is applied last.
            Collections.sort(localeFiles, new LocaleNameComparator());

            String query;

            query = "SELECT pname, content, mdate FROM igcserver WHERE pname=?";
            try (PreparedStatement pstm = connection.prepareStatement(query)) {
                pstm.setString(1, "LOCALE");
                ResultSet res = pstm.executeQuery();
                while (res.next()) {
                    String content = res.getString("content");
                    // Each LOCALE row's content is looked up as a file key; a matching file is
                    // flagged stored and not applied again. Rows whose key has no file in the
                    // folder are ignored.
                    if (localeFileMap.containsKey(content)) {
                        localeFileMap.get(content).setStored(true);
                    }
                }
                res.close();
            } catch (SQLException ex) {
                throw new GenericException(ex);
            }

            query = "INSERT INTO igcserver(pname, content, mdate) values (?, ?, ?)";
            try (PreparedStatement pstm = connection.prepareStatement(query)) {
                int size = localeFiles.size();
                for (int inx = 0; inx < size; inx++) {
                    // Each file is applied before its LOCALE row is inserted. The row records the
                    // file's content value and the current time in milliseconds.
                    if (!localeFiles.get(inx).isStored()) {
                        if (loadLocaleFile(connection, localeFiles.get(inx))) {
                            if (!localeFiles.get(inx).isStored()) continue;
                            pstm.setString(1, "LOCALE");
                            pstm.setString(2, localeFiles.get(inx).content);
                            pstm.setLong(3, CommonUtil.currentMillis());
                            pstm.executeUpdate();
                        } else {
                            done = false;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                throw new GenericException(ex);
            }

            // Set once the insert loop finishes without an exception, whether or not done is still
            // true.
            fixApplied = true;
            if (done) {
                int size = newResources.size();
                DictionaryModel dmodel;
                for (int inx = 0; inx < size; inx++) {
                    dmodel = newResources.get(inx);
                    // Only models whose dirty flag is set are written back, each to the recordPath
                    // assigned in loadLocaleResource.
                    if (dmodel.dirty) {
                        this.storeRecordByName(connection, dmodel.recordPath, dmodel);
                    }
                }
            }
        }
    }

    /**
     * Scan the locales folder for .rcs resource files.
     */
    private void scanLocaleFiles() {
        String path;
        path = this.localesFolder + "locales";
        File cfgFolder = new File(path);
        // If the folder is missing or unreadable, localeFiles stays null and applyUpdates does
        // nothing.
        if (cfgFolder != null && cfgFolder.canRead()) {
            localeFiles = new ArrayList<>();
            localeFileMap = new HashMap<>();
            for (File f : cfgFolder.listFiles()) {
                if (!f.isDirectory()) {
                    File fl = f;
                    if (fl.canRead() && fl.getName().endsWith(".rcs")) {
                        LocaleFile locf = new LocaleFile(fl);
                        // Files are de-duplicated by key: the first valid file with a given key in
                        // listing order is kept, and later ones are dropped before sorting.
                        if (locf.isValid() && !localeFileMap.containsKey(locf.getKey())) {
                            localeFiles.add(locf);
                            localeFileMap.put(locf.getKey(), locf);
                        }
                    }
                }
            }
        }
    }

    /**
     * Load and apply a single locale file to its dictionary resource.
     *
     * @param connection the DB connection
     * @param file       the locale file to load
     * @return true if loaded successfully
     * @throws GenericException on error
     */
    private boolean loadLocaleFile(Connection connection, LocaleFile file) throws GenericException {
        // The file is flagged stored before parsing, so the insert loop treats it as handled from
        // this point on.
        file.setStored(true);
        String text    = OSUtil.readFile(file.getPath());
        String[] lines = text.split("\n");
        String[] caols = null;
        DictionaryModel dmodel = resourceMap.get(file.getResourceName());
        // A resource not yet cached is loaded from the database and cached under the file's
        // resource name.
        if (dmodel == null) dmodel = loadLocaleResource(connection, file.getResourceName());
        if (dmodel == null) {
            logger.warn("Locale resource {} not found, skipping {}", file.getResourceName(), file.fileName);
            file.setStored(false);
            return true;
        }

        for(int inx = 0; inx < lines.length; inx++) {
            String line = lines[inx];
            // Empty lines and lines starting with ";" or "#" are skipped. Entries are
            // ";"-separated: "A;x;y" or "M;x;y" goes to applyEntry, "D;x" goes to removeEntry, and
            // any other shape is ignored. Java's split drops trailing empty fields, so "A;x;" has
            // two fields and is ignored.
            if (line != null && !line.isEmpty() && !line.startsWith(";") && !line.startsWith("#")) {
                caols = line.split(";");
                if(caols.length > 0) {
                    if (caols.length == 3 && (caols[0].equals("A") || caols[0].equals("M"))) {

                        dmodel.applyEntry(caols, file);

                    } else if (caols.length == 2 && caols[0].equals("D")) {

                        dmodel.removeEntry(caols[1]);

                    }
                }
            }
        }

        return true;
    }

    /**
     * Load a dictionary resource model from the database by resource name.
     *
     * @param connection the DB connection
     * @param resourceName the name of the dictionary resource
     * @return the loaded DictionaryModel or null
     * @throws GenericException on error
     */
    private DictionaryModel loadLocaleResource(Connection connection, String resourceName) throws GenericException {
        DictionaryModel dmodel;
        String path;

        path = "/SYS_Config/locale/" + resourceName;
        // Returns null when no record is found. Only found models get recordPath set and enter
        // both caches, so a missing resource is looked up again for every file that names it.
        dmodel = (DictionaryModel) loadRecordByName(connection, path);
        if (dmodel != null) {
            dmodel.recordPath = path;
            resourceMap.put(resourceName, dmodel);
            newResources.add(dmodel);
        }

        return dmodel;
    }

    /**
     * Comparator for sorting locale files by file name case-insensitively.
     */
    public class LocaleNameComparator implements Comparator<LocaleFile> {

        @Override
        public int compare(LocaleFile lf, LocaleFile lf2) {
            // Compares fileName ignoring case, so "b.rcs" sorts after "A.rcs".
            return String.CASE_INSENSITIVE_ORDER.compare(lf.fileName, lf2.fileName);
        }
    }
}
