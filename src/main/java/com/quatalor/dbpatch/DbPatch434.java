/*
 * Rebuilds four metadata tables so that each gains a non-null 17-character kuid column. For three
 * of the tables, a fixed set of columns is read into memory, the table is truncated, the column is
 * added, and the saved rows are written back with a new CommonUtil.newUid value in kuid. applyPatch
 * calls updateMetaTables, which calls rebuildMetaTable once per table in a fixed order.
 * saveFixAndVersion records version 4.34 only after all four rebuilds return. Any failure is
 * logged and rethrown as GenericException, and the version is then not saved.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Patch version 4.3.4 - Rebuilds the igcaccls, igcfab, igclu and igcacclog tables
 * adding the kuid key column.
 */
public class DbPatch434 extends PatchVersionControl {

    /** Logger instance */
    private static final Logger logger = LoggerFactory.getLogger(DbPatch434.class);

    /** The version number this patch supports */
    public static final double version = 4.34;

    /** The target version this patch upgrades to */
    public static final double targetVersion = 4.34;

    /** Description of this patch */
    public static final String description = "** Apply patch for fixing 4.3.4 on metadata key columns";

    /**
     * Constructor for DbPatch434.
     *
     * @param server the igcServer instance
     */
    public DbPatch434(igcServer server) {
        super(server);
    }

    /**
     * Applies the fix for 4.3.4: rebuilds metadata tables with KUID key column.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     * @throws GenericException if an error occurs during patching
     */
    public void applyPatch(Connection connection, int dbType, String schema) throws GenericException {
        logger.info(description);
        try {
            // The version is saved only after every table rebuild returns. An exception from
            // either step skips the save and is rethrown, so the caller sees the failure, unlike
            // the sibling patches that only log it.
            updateMetaTables(connection, dbType, schema);
            this.saveFixAndVersion(connection, version);
        } catch (Exception ex) {
            logger.error("error on fix content", ex);
            throw new GenericException(ex);
        }
    }

    /**
     * Rebuilds metadata tables with new KUID primary/key column.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     * @throws GenericException if an error occurs during table updates
     */
    private void updateMetaTables(Connection connection, int dbType, String schema) throws GenericException {
        // Only the listed columns appear in the backup SELECT and the restore INSERT; any other
        // column of the table is neither read nor written back.
        this.rebuildMetaTable(connection, dbType, "igcaccls", "kuid", new String[]{"tuid", "suid", "mdate", "lstat", "lloc"});
        this.rebuildMetaTable(connection, dbType, "igcfab", "kuid", new String[]{"mts", "iuid", "pid", "mdate", "fatype"});
        this.rebuildMetaTable(connection, dbType, "igclu", "kuid", new String[]{"mts", "iuid", "pstatus", "mdate", "mid"});
        // Passing null skips both the backup and the restore, so igcacclog is truncated and gains
        // the kuid column, and none of its previous rows are reinserted.
        this.rebuildMetaTable(connection, dbType, "igcacclog", "kuid", null);
    }

    /**
     * Rebuilds a metadata table with a new key column.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param table the table name
     * @param key the key column name
     * @param columns the list of columns to backup
     * @throws GenericException if an error occurs during table rebuild
     */
    private void rebuildMetaTable(Connection connection, int dbType, String table, String key, String[] columns) throws GenericException {
        // Stays null when no columns are given; the restore step checks this to decide whether to
        // reinsert anything.
        List<List<Object>> items  = null;
        logger.info("update meta table {}", table);
        try {
            String query;
            // A table that already has the key column was rebuilt by an earlier run and is left as is.
            if (hasColumn(connection, table, key)) {
                logger.info("key column {} already present on {}", key, table);
                return;
            }
            if (columns != null) {
                items  = new ArrayList<>();

                // Builds a comma-separated select list; for example, {tuid, suid} would give
                // "SELECT tuid,suid FROM igcaccls".
                query     = "SELECT ";
                for (int inx = 0; inx < columns.length; inx++) {
                    query += (inx > 0 ? "," : "") + columns[inx];
                }
                query += " FROM " + table;

                try (PreparedStatement pstm = connection.prepareStatement(query)) {
                    ResultSet res = pstm.executeQuery();
                    while (res.next()) {
                        List<Object> pdata = new ArrayList<>();
                        for (int inx = 0; inx < columns.length; inx++) {
                            // JDBC indexes start at 1, so the value at list position inx belongs
                            // to columns[inx]. Later that same position is bound to the inx-th
                            // insert placeholder.
                            pdata.add(res.getObject(inx + 1));
                        }
                        items.add(pdata);
                    }
                    res.close();
                } catch (SQLException ex) {
                    throw new GenericException(ex);
                }

                logger.info("data backup : {}", items.size());
            }

            // The truncate runs before the ALTER, so the NOT NULL kuid column is added to an empty
            // table where no existing row is left without a value for it.
            query = "TRUNCATE TABLE " + table;
            try (PreparedStatement pstm = connection.prepareStatement(query)) {
                pstm.execute();
            } catch (SQLException ex) {
                throw new GenericException(ex);
            }

            query = "ALTER TABLE " + table + " ADD " + key + " #CHAR#(17) NOT NULL";
            // The #CHAR# token is resolved by SqlBuilder for dbType before the statement is
            // prepared.
            query = SqlBuilder.create(dbType, query).build();
            try (PreparedStatement pstm = connection.prepareStatement(query)) {
                pstm.execute();
            } catch (SQLException ex) {
                throw new GenericException(ex);
            }

            if (items  != null && columns != null) {
                // The insert repeats the backup column order and appends the key last, e.g.
                // "INSERT INTO igcfab(mts,iuid,pid,mdate,fatype,kuid) VALUES(?,?,?,?,?,?)" for
                // five columns.
                query = "INSERT INTO " + table + "(";
                for (int inx = 0; inx < columns.length; inx++) {
                    query += (inx > 0 ? "," : "") + columns[inx];
                }
                query += "," + key + ") VALUES(";

                for (int inx = 0; inx < columns.length; inx++) {
                    query += (inx > 0 ? "," : "") + "?";
                }
                query += ",?)";

                try (PreparedStatement pstm = connection.prepareStatement(query)) {
                    int size = items.size();
                    for (int inx = 0; inx < size; inx++) {
                        // Appending the new key to the saved row makes it the last bound value,
                        // which matches the trailing key column. Each row gets its own value from
                        // CommonUtil.newUid, whose 17 characters fit the CHAR(17) key.
                        items.get(inx).add(CommonUtil.newUid());
                        SqlUtil.bindParams(pstm, items.get(inx), 0);
                        pstm.addBatch();
                    }
                    // All rows are sent in one batch; if the backup found no rows, the batch is
                    // empty and nothing is inserted.
                    pstm.executeBatch();
                } catch (SQLException ex) {
                    throw new GenericException(ex);
                }

                logger.info("data restored with key column");

            }

        } catch (Exception ex) {
            // The GenericExceptions thrown above also land here and are wrapped once more before
            // being rethrown.
            logger.error("error on update meta content!", ex);
            throw new GenericException(ex);
        }
    }

    private boolean hasColumn(Connection connection, String table, String key) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        for (String name : new String[]{table, table.toUpperCase()}) {
            try (ResultSet res = meta.getColumns(connection.getCatalog(), connection.getSchema(), name, null)) {
                while (res.next()) {
                    if (key.equalsIgnoreCase(res.getString("COLUMN_NAME"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
